/*
 * Collects public integer result codes and string constants for the payment flow; the class has no
 * behaviour of its own.
 */
package sydavel.com.barionlibrary.utils;

public class Sydavel
{
    /**
     * Separate from the integer result codes below and from Globals.PAYMENT_REQUEST_CODE.
     */
    public static final int REQUEST_CODE = 4269;

    /**
     * =============================================================================================
     * RESULT CODES
     * =============================================================================================
     */

    //No response came or process was canceled by user
    public static final int CANCELED_PROCESS = 998;
    public static final int NO_RESPONSE = 999;

    //Missing mandatory payment parameters
    public static final int MISSING_POSKEY = 1000;
    public static final int MISSING_PAYMENTTYPE = 1001;
    public static final int MISSING_RESERVATIONPERIOD = 1002;
    public static final int MISSING_FUNDINGSOURCES = 1003;
    public static final int MISSING_LOCALE = 1004;
    public static final int MISSING_POSTRANSACTIONID = 1005;
    public static final int MISSING_PAYEE = 1006;

    /**
     * The 2000 range covers fields missing from a product entry, while the 1000 range covers
     * payment-level fields.
     */
    public static final int MISSING_PRODUCT_LIST = 2000;
    public static final int MISSING_PRODUCT_NAME = 2001;
    public static final int MISSING_PRODUCT_DESCRIPTION = 2002;
    public static final int MISSING_PRODUCT_QUANTITY = 2003;
    public static final int MISSING_PRODUCT_UNIT = 2004;
    public static final int MISSING_PRODUCT_UNITPRICE = 2005;
    public static final int MISSING_PRODUCT_ITEMTOTAL = 2006;

    /**
     * A general code, outside both ranges, for missing required parameters.
     */
    public static final int MISSING_REQUIRED_PARAMETERS = 1111;

    /**
     * =============================================================================================
     * CONSTANTS
     * =============================================================================================
     */
    public static final String ERROR = "ERROR";
    /**
     * These string constants, like ERROR above, each hold their own name as their value.
     */
    public static final String PRODUCTS = "PRODUCTS";
    public static final String PAYMENT_SETTINGS = "PAYMENT_SETTINGS";
    public static final String TRANSACTION_SETTINGS = "TRANSACTION_SETTINGS";
    public static final String SYDAVEL_PAYMENT_STATE_RESPONSE = "SYDAVEL_PAYMENT_STATE_RESPONSE";

}
