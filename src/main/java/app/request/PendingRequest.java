/*
 * Plain holder for one pending request, filled by setters from a push or from stored JSON.
 * getSessionCode and getRequestId read the same field, as do setTimestamp and getRequestTime.
 */
package app.request;

/**
 * An authentication request delivered by push. Its request id is the push's session code, and its
 * request time the moment it was received.
 */
public class PendingRequest {
    private String message;
    private String accountId;
    private String accountName;
    private int type;
    private String sessionCode;
    private int notificationId;
    private long timestamp;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public int getType() {
        return type;
    }

    /**
     * Takes an Integer, so passing null throws NullPointerException on unboxing.
     */
    public void setType(Integer type) {
        this.type = type;
    }

    public String getSessionCode() {
        return sessionCode;
    }

    public void setSessionCode(String sessionCode) {
        this.sessionCode = sessionCode;
    }

    /**
     * AuthRequestStore matches and removes requests by this value.
     */
    public String getRequestId() {
        return sessionCode;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    public long getRequestTime() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
