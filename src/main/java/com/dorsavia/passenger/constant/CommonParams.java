package com.dorsavia.passenger.constant;

/**
 * Fleet and booking parameters; the constant names are the values sent and received.
 */
public final class CommonParams {

    private CommonParams() {
    }

    /**
     * The constant names go over the wire, so renaming one changes what is sent and received.
     */
    public enum PAYMENT_METHOD {
        CASH, CREDIT_CARD, PAYPAL
    }

    public enum PAYMENT_MODE {
        PREPAID, POSTPAID
    }

    public enum DROPOFF_MODE {
        REQUIRED, OPTIONAL, DISABLED
    }

    public enum PAYMENT_GATEWAY_OPERATOR {
        CP
    }
}
