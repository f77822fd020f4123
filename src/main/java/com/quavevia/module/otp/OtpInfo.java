/*
 * A plain bean that holds one token's serial number, time interval, algorithm names, cipherOtpSeed
 * string and random data, with a getter and setter for each. Most string getters return an empty
 * string in place of null, but getOtpTimeGap and getRandomData can return null. hasSeed tells
 * whether a non-empty seed string is stored.
 */
package com.quavevia.module.otp;

public class OtpInfo {

    public OtpInfo() {

    }

    /**
     * Copies each argument into its field; otpSeed is stored as cipherOtpSeed and time as
     * otpTimeGap.
     */
    public OtpInfo(String serialNumber, Integer time, String signAlgo, String csvAlgo, String crAlgo, String otpSeed, String randomData, boolean encrypted) {
        otpSerialNumber = serialNumber;
        otpTimeGap = time;
        otpSignAlgo = signAlgo;
        otpCsvAlgo = csvAlgo;
        otpCrAlgo = crAlgo;
        this.cipherOtpSeed = otpSeed;
        this.randomData = randomData;
    }

    private String otpSerialNumber;
    private Integer otpTimeGap;  //interval
    private String otpSignAlgo;   //Sign Algorithm
    private String otpCsvAlgo;
    private String otpCrAlgo;     //CR Algorithm
    private String cipherOtpSeed;
    private String randomData;    //Random data

    public String getCipherOtpSeed () {
        if (cipherOtpSeed == null)
            return new String("");
        return cipherOtpSeed;
    }

    public String getOtpCrAlgo() {
        if (otpCrAlgo == null)
            return new String("");
        return otpCrAlgo;
    }

    public String getOtpCsvAlgo() {
        if (otpCsvAlgo == null)
            return new String("");
        return otpCsvAlgo;
    }

    public String getOtpSerialNumber() {
        if (otpSerialNumber == null)
            return new String("");
        return otpSerialNumber;
    }

    public String getOtpSignAlgo() {
        if (otpSignAlgo == null)
            return new String("");
        return otpSignAlgo;
    }

    public Integer getOtpTimeGap() {
        return otpTimeGap;
    }

    public String getRandomData() {
        return randomData;
    }

    /**
     * Returns false for both null and "", so callers can use this instead of comparing
     * getCipherOtpSeed with an empty string.
     */
    public boolean hasSeed() {
        if ((cipherOtpSeed == null) || (cipherOtpSeed.equals("")))
            return false;
        else
            return true;
    }

    public void setCipherOtpSeed(String otpSeed) {
        this.cipherOtpSeed = otpSeed;
    }

    public void setOtpCrAlgo(String crAlgo) {
        this.otpCrAlgo = crAlgo;
    }

    public void setOtpCsvAlgo(String csvAlgo) {
        this.otpCsvAlgo = csvAlgo;
    }

    public void setOtpSerialNumber(String serialNumber) {
        this.otpSerialNumber = serialNumber;
    }

    public void setOtpSignAlgo(String signAlgo) {
        this.otpSignAlgo = signAlgo;
    }

    public void setOtpTimeGap(Integer time) {
        this.otpTimeGap = time;
    }

    public void setRandomData(String randomData) {
        this.randomData = randomData;
    }
}
