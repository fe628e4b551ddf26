package sydavel.com.barionlibrary.models;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A Sydavel bankkártya adatait tároló osztály
 * BankCard fromJsonObject metódusával készíthető el.
 */
public class BankCard implements Serializable {

    /**
     * A bankkártya maszkolt PAN-ja
     * pl: 1111********1111
     */
    private String maskedPan;

    /**
     * A bankkártya típusa
     * pl: MaestroVirtual
     */
    private String bankCardType;

    /**
     * A bankkartya érvényességi ideje (év)
     */
    private String validThruYear;

    /**
     * A bankkartya érvényességi ideje (hónap)
     */
    private String validThruMonth;


    /**
     * Osztály példányosítás
     */
    public BankCard() {
        // All fields stay null; only fromJsonObject guarantees non-null values.
        super();
    }

    /**
     * Osztály példányosítás
     *
     * @param maskedPan      a bankkártya maszkolt PAN-ja
     * @param bankCardType   a bankkártya típusa
     * @param validThruYear  a bankkartya érvényességi ideje (év)
     * @param validThruMonth a bankkartya érvényességi ideje (hónap)
     */
    public BankCard(String maskedPan,
                    String bankCardType,
                    String validThruYear,
                    String validThruMonth) {
        // Values are stored as given, so null is kept as null here.
        this.maskedPan = maskedPan;
        this.bankCardType = bankCardType;
        this.validThruYear = validThruYear;
        this.validThruMonth = validThruMonth;
    }

    /**
     * JSONObject alapján osztályt példányosít
     *
     * @param json - JSONObject-ként kapott BankCard objektum
     * @return BankCard - példányosított osztály
     */
    public static BankCard fromJsonObject(JSONObject json) {
        // The argument must not be null. optString yields an empty string for a missing key, so
        // every field of the result is non-null, and an absent card type reads as "" rather than
        // null.
        String tempMaskedPan = json.optString("MaskedPan");
        String tempBankCardType = json.optString("BankCardType");
        String tempValidThruYear = json.optString("ValidThruYear");
        String tempValidThruMonth = json.optString("ValidThruMonth");
        return new BankCard(tempMaskedPan, tempBankCardType, tempValidThruYear, tempValidThruMonth);
    }

    /**
     * @return the maskedPan
     */
    public String getMaskedPan() {
        return maskedPan;
    }

    /**
     * @return the bankCardType
     */
    public String getBankCardType() {
        return bankCardType;
    }

    /**
     * @return the validThruYear
     */
    public String getValidThruYear() {
        return validThruYear;
    }

    /**
     * @return the validThruMonth
     */
    public String getValidThruMonth() {
        return validThruMonth;
    }


}
