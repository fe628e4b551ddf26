package sydavel.com.barionlibrary.models;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A Sydavel tranzakcióhoz kapcsolódó fizetési információk
 * A legtöbb esetben hasznos adat nem áll rendelkezésre belőle.
 */
public class FundingInformation implements Serializable {

    /**
     * A tranzakcióhoz kapcsolódó authorizációs kód.
     * Jellemzően ez is helyettesítő kód, ami szintén nem alkalmas további mérlegelésre.
     */
    private String authorizationCode;

    /**
     * A bankkártya adatait tartalmazó BankCard objektum
     */
    private BankCard bankCard;

    /**
     * Példányosítás
     */
    public FundingInformation() {
        // Both fields stay null with this constructor.
        super();
    }

    /**
     * Példányosítás
     */
    public FundingInformation(String authorizationCode, BankCard bankCard) {
        this.authorizationCode = authorizationCode;
        this.bankCard = bankCard;
    }

    /**
     * JSONObject alapján példányosít
     * @param json - JSONObject-ként kapott FundingInformation objektum
     * @return FundingInformation - példányosított osztály
     */
    public static FundingInformation fromJsonObject(JSONObject json) {
        // A missing AuthorizationCode becomes "", not null.
        String tempAuthorizationCode = json.optString("AuthorizationCode");
        // optJSONObject gives null when BankCard is absent or not an object; the card is then null,
        // since BankCard.fromJsonObject reads from its argument without a null check.
        JSONObject tmpBankCard = json.optJSONObject("BankCard");
        BankCard tempBankCard = tmpBankCard == null ? null : BankCard.fromJsonObject(tmpBankCard);
        return new FundingInformation(tempAuthorizationCode, tempBankCard);
    }

    /**
     * @return the authorizationCode
     */
    public String getAuthorizationCode() {
        return authorizationCode;
    }

    /**
     * @return the bankCard
     */
    public BankCard getBankCard() {
        return bankCard;
    }
}
