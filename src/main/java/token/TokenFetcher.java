package token;

import android.content.Context;

import auth.ConfigManager;
import listener.StringCallback;

/**
 * The push token the server sends requests to: the one the push service stored on its last
 * onNewToken. Before the first one arrives, a worker thread waits for it and reports it from
 * there, so a caller may block its own thread until then.
 */
public class TokenFetcher {
    private static final long POLL_MS = 100;
    private final ConfigManager configManager;

    public TokenFetcher(Context context) {
        configManager = new ConfigManager(context.getApplicationContext());
    }

    public void fetch(final StringCallback callback) {
        String token = configManager.getFcmToken();
        if (!token.isEmpty()) {
            callback.onResult(token);
            return;
        }
        Thread waiter = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (configManager.getFcmToken().isEmpty()) {
                        Thread.sleep(POLL_MS);
                    }
                    callback.onResult(configManager.getFcmToken());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }, "TokenFetcher");
        waiter.setDaemon(true);
        waiter.start();
    }
}
