package util;

import android.content.Context;

import com.quavevia.module.common.ErrorDetails;

/**
 * Text for an error code: the app's string "error_CODE" when it has one, else the module's text
 * for server and module codes.
 */
public class ErrorMessages {
    private ErrorMessages() {
    }

    public static String getMessage(int code, Context context) {
        int id = context.getResources().getIdentifier("error_" + code, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : ErrorDetails.getErrorString(code);
    }
}
