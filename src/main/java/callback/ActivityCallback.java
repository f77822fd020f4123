package callback;

import model.AccountEntry;

/**
 * What the account card asks of its screen: a QR sign-in for the card's account.
 */
public interface ActivityCallback {
    void requestQrAuthentication(AccountEntry entry);
}
