/*
 * Immutable record of one transaction's id, payee, comment and amount. It is filled through the
 * nested Builder, whose build method passes itself to the constructor, which copies each value.
 * Fields the builder never set stay null, and total stays 0.
 */
package sydavel.com.barionlibrary.models;

import java.io.Serializable;

public class TransactionModel implements Serializable {

    private final String posTransactionId;
    private final String payee;
    private final String comment;
    /**
     * Kept as a float, so an amount such as 0.1 is held as the nearest float value rather than
     * exactly.
     */
    private final float total;

    public TransactionModel(Builder builder) {
        this.posTransactionId = builder.posTransactionId;
        this.payee = builder.payee;
        this.comment = builder.comment;
        this.total = builder.total;
    }

    public String getPosTransactionId() {
        return this.posTransactionId;
    }

    public String getPayee() {
        return this.payee;
    }

    public String getComment() {
        return this.comment;
    }

    public float getTotal() {
        return this.total;
    }

    public static class Builder {

        private String posTransactionId;
        private String payee;
        private String comment;
        private float total;

        public Builder posTransactionId(String val) {
            posTransactionId = val;
            return this;
        }

        public Builder payee(String val) {
            payee = val;
            return this;
        }

        public Builder comment(String val) {
            comment = val;
            return this;
        }

        public Builder total(float val) {
            total = val;
            return this;
        }

        /**
         * Each call returns a new model; later setter calls do not change models already built.
         */
        public TransactionModel build() {
            return new TransactionModel(this);
        }
    }
}
