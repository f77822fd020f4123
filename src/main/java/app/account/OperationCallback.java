package app.account;

/**
 * Completion callback for AccountManager operations. onError2 receives the numeric result code.
 */
public interface OperationCallback {
    void onSuccess();

    void onError2(Integer error);
}
