package sydavel.com.barionlibrary.models;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One item of a Sydavel transaction.
 */
public class SydavelProduct implements Serializable {

    private String name;
    private String description;
    private float quantity;
    private String unit;
    private float unitPrice;
    private float itemTotal;
    private String sku;

    /**
     * @param name        a termék neve
     * @param description a termék leírása
     * @param quantity    mennyiség
     * @param unit        mennyiségi egység, pl. "db"
     * @param unitPrice   egységár
     * @param itemTotal   a tétel teljes ára
     * @param sku         cikkszám
     */
    public SydavelProduct(String name, String description, float quantity, String unit, float unitPrice, float itemTotal, String sku) {
        this.name = name;
        this.description = description;
        this.quantity = quantity;
        this.unit = unit;
        this.unitPrice = unitPrice;
        this.itemTotal = itemTotal;
        this.sku = sku;
    }

    /**
     * Null input gives null. Missing text fields become "", missing numbers 0.
     */
    public static SydavelProduct fromJsonObject(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        String tempName = jsonObject.optString("Name");
        String tempDescription = jsonObject.optString("Description");
        float tempQuantity = (float) jsonObject.optDouble("Quantity", 0);
        String tempUnit = jsonObject.optString("Unit");
        float tempUnitPrice = (float) jsonObject.optDouble("UnitPrice", 0);
        float tempItemTotal = (float) jsonObject.optDouble("ItemTotal", 0);
        String tempSku = jsonObject.optString("SKU");
        return new SydavelProduct(tempName, tempDescription, tempQuantity, tempUnit, tempUnitPrice, tempItemTotal, tempSku);
    }
}
