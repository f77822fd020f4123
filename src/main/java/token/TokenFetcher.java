package token;

import android.content.Context;

import auth.ConfigManager;
import listener.StringCallback;

/**
 * The push token the server sends requests to: the one the push service stored on its last
 * onNewToken ("" before the first one arrives).
 */
public class TokenFetcher {
    private final ConfigManager configManager;

    public TokenFetcher(Context context) {
        configManager = new ConfigManager(context.getApplicationContext());
    }

    public void fetch(StringCallback callback) {
        String token = configManager.getFcmToken();
        callback.onResult(token == null ? "" : token);
    }
}
