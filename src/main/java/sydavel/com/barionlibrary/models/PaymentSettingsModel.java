/*
 * Holds the settings for one payment as an immutable value made through the nested Builder. A
 * caller chains Builder setters in any order, each storing one value and returning the same
 * builder, then calls build, whose constructor copies every builder field into a final field of
 * the model. Settings that were never set keep Java defaults: null for strings, enums and
 * timestamps, and false for booleans. Nothing is validated on the way.
 */
package sydavel.com.barionlibrary.models;

import java.io.Serializable;
import java.sql.Timestamp;

public class PaymentSettingsModel implements Serializable {

    private final String posKey;
    private final PaymentTypeEnum paymentType;
    private final boolean guestCheckOut;
    private final FundingSourceTypeEnum fundingSources;
    private final String locale;
    private final Timestamp reservationPeriod;
    /**
     * Both reservationPeriod and paymentWindow are held as Timestamp values just as the builder
     * received them, with no conversion or range check.
     */
    private final Timestamp paymentWindow;
    /**
     * No check here ties this to recurrenceId; either may be set without the other.
     */
    private final boolean initiateRecurrence;
    private final String recurrenceId;
    private final String paymentRequestId;
    private final String redirectUrl;
    private final String callbackUrl;
    private final String orderNumber;
    private final String shippingAddress;
    private final boolean debugMode;
    private final String currency;
    private final boolean forceWebSydavel;

    /**
     * Reads the builder's private fields directly, which Java allows because Builder is nested in
     * this class. Each value is read once here, so setter calls made on the builder afterwards
     * leave this model unchanged.
     */
    public PaymentSettingsModel(Builder builder) {
        posKey = builder.posKey;
        paymentType = builder.paymentType;
        guestCheckOut = builder.guestCheckOut;
        fundingSources = builder.fundingSources;
        locale = builder.locale;
        reservationPeriod = builder.reservationPeriod;
        paymentWindow = builder.paymentWindow;
        initiateRecurrence = builder.initiateRecurrence;
        recurrenceId = builder.recurrenceId;
        paymentRequestId = builder.paymentRequestId;
        redirectUrl = builder.redirectUrl;
        callbackUrl = builder.callbackUrl;
        orderNumber = builder.orderNumber;
        shippingAddress = builder.shippingAddress;
        debugMode = builder.debugMode;
        currency = builder.currency;
        forceWebSydavel = builder.forceWebSydavel;
    }

    /**
     * A model built without calling paymentType holds null here, not Immediate.
     */
    public enum PaymentTypeEnum {
        Immediate,
        Reservation
    }
    /**
     * A single constant is stored, not a combination; if fundingSources is never called, the model
     * holds null.
     */
    public enum FundingSourceTypeEnum {
        All,
        Balance,
        Bancard
    }

    public String getPosKey() {
        return posKey;
    }

    public PaymentTypeEnum getPaymentType() {
        return paymentType;
    }

    public boolean isGuestCheckOut() {
        return guestCheckOut;
    }

    public FundingSourceTypeEnum getFundingSources() {
        return fundingSources;
    }

    public String getLocale() {
        return locale;
    }

    public Timestamp getReservationPeriod() {
        return reservationPeriod;
    }

    public Timestamp getPaymentWindow() {
        return paymentWindow;
    }

    public boolean isInitiateRecurrence() {
        return initiateRecurrence;
    }

    public String getRecurrenceId() {
        return recurrenceId;
    }

    public String getPaymentRequestId() {
        return paymentRequestId;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public String getShippingAddress() {
        return shippingAddress;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public String getCurrency() {
        return currency;
    }

    public boolean isForceWebSydavel() {
        return forceWebSydavel;
    }

    /**
     * Collects values before the model exists. It is Serializable like the model, and its fields
     * are all strings, enums, timestamps or booleans.
     */
    public static class Builder implements Serializable {

        private String posKey;
        private PaymentTypeEnum paymentType;
        private boolean guestCheckOut;
        private FundingSourceTypeEnum fundingSources;
        private String locale;
        private Timestamp reservationPeriod;
        private Timestamp paymentWindow;
        private boolean initiateRecurrence;
        private String recurrenceId;
        private String paymentRequestId;
        private String redirectUrl;
        private String callbackUrl;
        private String orderNumber;
        private String shippingAddress;
        private boolean debugMode;
        private String currency;
        private boolean forceWebSydavel;

        /**
         * Each setter overwrites its one field and returns this builder, so calls chain and a
         * repeated call keeps only the last value: posKey("a").posKey("b") leaves "b".
         */
        public Builder posKey(String val) {
            posKey = val;
            return this;
        }

        public Builder paymentType(PaymentTypeEnum val) {
            paymentType = val;
            return this;
        }

        /**
         * Booleans left unset stay false in the built model; besides this one, that covers
         * initiateRecurrence, debugMode and forceWebSydavel.
         */
        public Builder guestCheckOut(boolean val) {
            guestCheckOut = val;
            return this;
        }

        /**
         * May be called more than once. Each call makes a new model from the builder's current
         * values, so one builder can yield several models that differ only in the fields changed
         * between calls.
         */
        public PaymentSettingsModel build() {
            return new PaymentSettingsModel(this);
        }

        public Builder fundingSources(FundingSourceTypeEnum val) {
            fundingSources = val;
            return this;
        }

        public Builder locale(String val) {
            locale = val;
            return this;
        }

        public Builder reservationPeriod(Timestamp val) {
            reservationPeriod = val;
            return this;
        }

        public Builder paymentWindow(Timestamp val) {
            paymentWindow = val;
            return this;
        }

        public Builder initiateRecurrence(boolean val) {
            initiateRecurrence = val;
            return this;
        }

        public Builder recurrenceId(String val) {
            recurrenceId = val;
            return this;
        }

        public Builder paymentRequestId(String val) {
            paymentRequestId = val;
            return this;
        }

        public Builder redirectUrl(String val) {
            redirectUrl = val;
            return this;
        }

        public Builder callbackUrl(String val) {
            callbackUrl = val;
            return this;
        }

        public Builder orderNumber(String val) {
            orderNumber = val;
            return this;
        }

        public Builder shippingAddress(String val) {
            shippingAddress = val;
            return this;
        }

        public Builder debugMode(boolean val) {
            debugMode = val;
            return this;
        }

        public Builder currency(String val) {
            currency = val;
            return this;
        }

        public Builder forceWebSydavel(boolean val) {
            forceWebSydavel = val;
            return this;
        }
    }
}
