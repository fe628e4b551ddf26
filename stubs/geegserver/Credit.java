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
            return new JSONObject().put("credit", call.user.credit).put("product_list", products).put("has_more", false)
                    .put("premium_until", call.user.premiumUntil > 0 ? Store.dateTime(call.user.premiumUntil) : "");
        });

        // Premium from now, or from the end of the premium still running.
        server.command("credit/buy-service", call -> {
            if (!"premium1".equals(call.str("service_to_buy"))) throw new ApiError("Unknown service: " + call.str("service_to_buy"));
            charge(call.user, Store.PRICE_PREMIUM);
            long now = store.now();
            call.user.premiumUntil = Math.max(now, call.user.premiumUntil) + Store.PREMIUM_DAYS * 24 * 3600 * 1000;
            return new JSONObject().put("credit", call.user.credit).put("premium_until", Store.dateTime(call.user.premiumUntil));
        });

        // payment_type, credit_to_fill (one product's amount), payment_receipt: the payment is
        // recorded and the credit raised by the amount.
        server.command("credit/fill-credit", call -> {
            int amount = call.num("credit_to_fill", 0);
            boolean known = false;
            for (Object[] p : PRODUCTS) known |= p[4].equals(amount);
            if (!known) throw new ApiError("Unknown credit amount: " + amount);
            call.user.credit += amount;
            store.payments.add(new JSONObject().put("user_id", call.user.id).put("payment_type", call.str("payment_type"))
                    .put("payment_receipt", call.str("payment_receipt")).put("credit_to_fill", amount)
                    .put("time", Store.dateTime(store.now())));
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
