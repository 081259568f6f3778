/*
 * Immutable holder of the five card fields exactly as the user typed them, all kept as raw strings
 * with no parsing, trimming or validation, so a month entered as "7" or "07" is passed on
 * unchanged.
 */
package com.dorsavia.passenger.model;

/**
 * The data of a new card as entered by the user (sent with the card creation request).
 */
public class CardCallback {
    private final String holderName;
    private final String number;
    private final String securityCode;
    private final String expirationMonth;
    private final String expirationYear;

    /**
     * Nothing is checked here: any argument may be null or empty, and the getters return it as
     * given.
     */
    public CardCallback(String holderName, String number, String securityCode, String expirationMonth,
                        String expirationYear) {
        this.holderName = holderName;
        this.number = number;
        this.securityCode = securityCode;
        this.expirationMonth = expirationMonth;
        this.expirationYear = expirationYear;
    }

    public String getHolderName() {
        return holderName;
    }

    public String getNumber() {
        return number;
    }

    public String getSecurityCode() {
        return securityCode;
    }

    public String getExpirationMonth() {
        return expirationMonth;
    }

    public String getExpirationYear() {
        return expirationYear;
    }
}
