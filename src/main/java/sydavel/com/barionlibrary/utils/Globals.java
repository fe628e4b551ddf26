/*
 * Holds the payment endpoint addresses and a shared debug flag, plus static getters that pick the
 * test or live address from a boolean. getInstance creates one shared object on its first call and
 * returns that object afterwards. Its debugMode field stays false until setMode is called. The
 * static getters never read that field, so callers must pass the flag in themselves, for example
 * the value from isDebugMode().
 */
package sydavel.com.barionlibrary.utils;

public class Globals
{
    private static Globals instance = null;

    private boolean debugMode;

    /**
     * =============================================================================================
     * CONSTANTS
     * =============================================================================================
     */
    public static final String TEST_PAYMENT_START_URL = "https://api.test.sydavel.com/v2/Payment/Start/";
    public static final String PAYMENT_START_URL = "https://api.sydavel.com/v2/Payment/Start/";
    public static final String DEMO_PAYMENT_START_URL = "https://api.demo.sydavel.com/v2/Payment/Start/";

    public static final String TEST_PAYMENT_STATE_URL = "https://api.test.sydavel.com/v2/Payment/GetPaymentState";
    public static final String PAYMENT_STATE_URL = "https://api.sydavel.com/v2/Payment/GetPaymentState";
    public static final String DEMO_PAYMENT_STATE_URL = "https://api.demo.sydavel.com/v2/Payment/GetPaymentState";

    public static final String TEST_WEB_URL = "https://secure.test.sydavel.com/Pay?id=";
    public static final String WEB_URL = "https://secure.sydavel.com/Pay?id=";
    public static final String DEMO_WEB_URL = "https://secure.demo.sydavel.com/Pay?id=";

    public static final int PAYMENT_REQUEST_CODE = 112;

    /**
     * Protected rather than private, so subclasses and classes in this package can still build
     * instances besides the shared one.
     */
    protected Globals()
    {
        //Singleton: use getInstance()
    }

    public static Globals getInstance()
    {
        if (instance == null)
        {
            instance = new Globals();
        }

        return instance;
    }

    public void setMode(boolean debugMode)
    {
        this.debugMode = debugMode;
    }

    public boolean isDebugMode()
    {
        return debugMode;
    }

    /**
     * true selects the test payment-start address and false the live one.
     */
    public static String getPaymentStartUrl(boolean debugMode)
    {
        return (debugMode)
                ? TEST_PAYMENT_START_URL
                : PAYMENT_START_URL;
    }

    /**
     * Same choice as above, for the payment-state address.
     */
    public static String getPaymentStateUrl(boolean debugMode)
    {
        return (debugMode)
                ? TEST_PAYMENT_STATE_URL
                : PAYMENT_STATE_URL;
    }

    /**
     * Same choice for the web page address, which ends in "id=" so that an identifier can be
     * appended.
     */
    public static String getWebUrl(boolean debugMode)
    {
        return (debugMode)
                ? TEST_WEB_URL
                : WEB_URL;
    }
}
