package model;

import android.os.Handler;
import android.os.Looper;

import com.quavevia.module.account.Account;
import com.quavevia.module.authentication.RequestInfo;
import com.quavevia.module.otp.OtpInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One account card's state: the account, its pending requests, the OTP mode last shown
 * (1 challenge-response, 2 sign, 3 time-based, 0 none) and the challenge it was made for.
 */
public class AccountEntry {
    private static final Pattern QUESTION = Pattern.compile("Q[ANH](\\d\\d)");

    private final Account account;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private List<RequestInfo> requests = new ArrayList<>();
    private int mode;
    private String challenge;
    private boolean pending;
    private boolean awaitingSign;

    public AccountEntry(Account account) {
        this.account = account;
    }

    public Account getAccount() {
        return account;
    }

    public List<RequestInfo> getRequests() {
        return requests;
    }

    public void setRequests(List<RequestInfo> requests) {
        this.requests = requests;
    }

    /** An entry whose card has shown an OTP redraws it when the card is bound again. */
    public boolean isActive() {
        return mode != 0;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /** The challenge (typed, or from a scanned QR request) the OTP is generated for. */
    public String getChallenge() {
        return challenge;
    }

    public void setChallenge(String challenge) {
        this.challenge = challenge;
    }

    /** A QR request's challenge: the card shows the challenge-response OTP for it. */
    public void setQrChallenge(String challenge) {
        this.challenge = challenge;
        mode = 1;
    }

    public Handler getHandler() {
        return handler;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public boolean isAwaitingSign() {
        return awaitingSign;
    }

    public void setAwaitingSign(boolean awaitingSign) {
        this.awaitingSign = awaitingSign;
    }

    /** The challenge length of the account's OCRA suite ("QN08" gives 8), 0 when it has none. */
    public int getChallengeLength() {
        OtpInfo otpInfo = account.getOtpInfo();
        Matcher m = otpInfo == null || otpInfo.getOtpCrAlgo() == null ? null : QUESTION.matcher(otpInfo.getOtpCrAlgo());
        return m != null && m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    /** True once an OTP is shown, whose expiry countdown then runs. */
    public boolean isTimerRunning() {
        return mode != 0;
    }

    /** Milliseconds into the current time step of the account's OTP. */
    public long getElapsedTime() {
        return System.currentTimeMillis() % (account.getOtpInfo().getOtpTimeGap() * 1000L);
    }
}
