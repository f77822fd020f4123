package logging;

import com.quavevia.module.log.Logger;

/**
 * The app's log call, written to the module's Logger (1 = error, 2 = warning, 3 = info, 4 = debug).
 */
public class AppLog {
    private AppLog() {
    }

    public static void log(int level, Class<?> cls, String message) {
        Logger.log(level, cls, message);
    }
}
