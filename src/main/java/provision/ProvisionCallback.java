package provision;

import app.callback.ResultCallback;

/**
 * The screens' name for ResultCallback: onFailure receives what onError reports.
 */
public interface ProvisionCallback extends ResultCallback {
    void onFailure(Integer code, String message);

    @Override
    default void onError(Integer code, String message) {
        onFailure(code, message);
    }
}
