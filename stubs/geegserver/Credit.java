// Stands in for the app's own API server (which cannot be had here): credit, its products and the
// premium service.
package geegserver;

import geegserver.ApiServer.ApiError;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A new account starts with Store.START_CREDIT. Prices are those the app's screens show: a
 * prioritized ad 100, a question list 400, the premium service ("premium1", 30 days) 100.
 */
class Credit {

    /** sku, price, currency_code, product_title, credit_to_fill (models/CreditOption). */
    static final Object[][] PRODUCTS = {
            {"credit_500", "5.00", "EUR", "500 credits", 500},
            {"credit_1000", "9.00", "EUR", "1000 credits", 1000},
            {"credit_3000", "25.00", "EUR", "3000 credits", 3000},
    };

    static void register(ApiServer server) {
        Store store = server.store;

        server.command("credit/get-credit-info", call -> {
            JSONArray products = new JSONArray();
            for (Object[] p : PRODUCTS) {
                products.put(new JSONObject().put("sku", p[0]).put("price", p[1]).put("currency_code", p[2])
                        .put("product_title", p[3]).put("credit_to_fill", p[4]));
            }
            return new JSONObject().put("credit", call.user.credit).put("product_list", products)
                    .put("premium_until", call.user.premiumUntilText());
        });

        // service_to_buy is always "premium1": premium from now, or from the end of the premium
        // still running.
        server.command("credit/buy-service", call -> {
            charge(call.user, Store.PRICE_PREMIUM);
            call.user.premiumUntil = Math.max(store.now(), call.user.premiumUntil) + Store.PREMIUM_DAYS * 24 * 3600 * 1000;
            return null;
        });

        // credit_to_fill, one product's amount, paid (payment_type, payment_receipt) in the app.
        server.command("credit/fill-credit", call -> {
            call.user.credit += call.num("credit_to_fill", 0);
            return new JSONObject().put("credit", call.user.credit);
        });
    }

    /** Takes the price from the user's credit, or refuses when the credit is too little. */
    static void charge(Store.User user, int price) {
        if (user.credit < price) {
            throw new ApiError("Your credit (" + user.credit + ") is not enough: this costs " + price + ". Please top up your balance.");
        }
        user.credit -= price;
    }
}
