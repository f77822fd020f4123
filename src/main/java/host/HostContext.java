package host;

import com.quavevia.module.account.Account;

/**
 * The screen that handles a tap on a card's request bar.
 */
public interface HostContext {
    void beginAuthentication(String requestId, Account account);
}
