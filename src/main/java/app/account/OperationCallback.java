package app.account;

/**
 * Completion callback for AccountManager operations. onError receives the numeric result code.
 */
public interface OperationCallback {
    void onSuccess();

    void onError(Integer error);
}
