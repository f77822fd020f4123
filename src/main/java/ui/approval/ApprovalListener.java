package ui.approval;

/**
 * Told when the user rejects the request shown in ApprovalRequestDialog.
 */
public interface ApprovalListener {
    void rejectRequest();
}
