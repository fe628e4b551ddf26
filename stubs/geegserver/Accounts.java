// Stands in for the app's own API server (which cannot be had here): accounts, sessions, profiles
// and the remote log.
package geegserver;

import java.util.Iterator;
import java.util.UUID;

import geegserver.ApiServer.ApiError;

import org.json.JSONException;
import org.json.JSONObject;

class Accounts {

    static void register(ApiServer server) {
        Store store = server.store;

        // Form: first_name, last_name, email, psw. Facebook: the same names and e-mail with
        // fb_user_id instead of a password.
        server.open("user-registration", call -> {
            String email = call.need("email", "Please give your e-mail address.");
            String fbUserId = call.str("fb_user_id");
            String psw = call.str("psw");
            if (fbUserId == null && psw == null) throw new ApiError("Please give a password.");
            if (byEmail(store, email) != null) {
                throw new ApiError("An account with this e-mail address already exists. Please log in.");
            }
            if (fbUserId != null && byFacebook(store, fbUserId) != null) {
                throw new ApiError("This Facebook user is already registered. Please log in.");
            }
            Store.User user = new Store.User();
            user.id = store.nextId();
            user.email = email;
            user.psw = psw;
            user.firstName = call.need("first_name", "Please give your first name.");
            user.lastName = call.need("last_name", "Please give your last name.");
            user.fbUserId = fbUserId;
            store.users.put(user.id, user);
            return session(server, user);
        });

        server.open("user-login", call -> {
            String fbUserId = call.str("fb_user_id");
            Store.User user;
            if (fbUserId != null) {
                user = byFacebook(store, fbUserId);
                if (user == null) throw new ApiError("No account belongs to this Facebook user. Please register first.");
            } else {
                user = byEmail(store, call.need("email", "Please give your e-mail address."));
                if (user == null || user.psw == null || !user.psw.equals(call.str("psw"))) {
                    throw new ApiError("Wrong e-mail address or password.");
                }
            }
            return session(server, user);
        });

        // Sets a new password and mails it.
        server.open("forgot-psw", call -> {
            Store.User user = byEmail(store, call.need("email", "Please give your e-mail address."));
            if (user == null) throw new ApiError("No account belongs to this e-mail address.");
            user.psw = UUID.randomUUID().toString().substring(0, 10);
            store.outbox.add(new JSONObject().put("to", user.email).put("text", "Your new password: " + user.psw));
            return new JSONObject().put("message", "We have sent a new password to " + user.email + ".");
        });

        // The keys of models/UserProfile; premium_until is "" without premium.
        server.command("get-user-profile", call -> profile(call.user));

        // Only the keys sent change; e-mail and names cannot be emptied.
        server.command("set-user-profile", call -> {
            Store.User user = call.user;
            String email = call.str("email");
            if (email != null) {
                Store.User other = byEmail(store, email);
                if (other != null && other != user) throw new ApiError("Another account uses this e-mail address.");
                user.email = email;
            }
            if (call.str("first_name") != null) user.firstName = call.str("first_name");
            if (call.str("last_name") != null) user.lastName = call.str("last_name");
            if (call.body.has("phone")) user.phone = call.str("phone");
            if (call.body.has("invoice_name")) user.invoiceName = call.str("invoice_name");
            if (call.body.has("postal_code")) user.postalCode = call.str("postal_code");
            if (call.body.has("city")) user.city = call.str("city");
            if (call.body.has("address")) user.address = call.str("address");
            if (call.body.has("address2")) user.address2 = call.str("address2");
            if (call.body.has("state_or_province")) user.state = call.str("state_or_province");
            if (call.body.has("country")) user.country = call.str("country");
            return null;
        });

        server.command("change-psw", call -> {
            Store.User user = call.user;
            if (user.psw == null || !user.psw.equals(call.str("old_psw"))) throw new ApiError("The old password is wrong.");
            user.psw = call.need("new_psw", "Please give the new password.");
            return new JSONObject().put("message", "Your password has been changed.");
        });

        server.command("user-logout", call -> {
            store.sessions.remove(call.body.optString("session_id"));
            return null;
        });

        // Needs the password; the user's sessions end and the user's ads are taken down.
        server.command("delete-user", call -> {
            Store.User user = call.user;
            if (user.psw != null && !user.psw.equals(call.str("psw"))) throw new ApiError("Wrong password.");
            store.users.remove(user.id);
            store.sessions.values().removeIf(id -> id == user.id);
            for (Store.Ad ad : store.ads.values()) {
                if (ad.owner == user.id) ad.deleted = true;
            }
            return new JSONObject().put("message", "Your profile has been deleted.");
        });

        // GeegRemoteLogger: log_uuid, log_flag, log_text, log_meta, log_timestamp. Sent before
        // login too, so no session is needed; a log already received is not stored twice.
        server.open("log", call -> {
            String uuid = call.str("log_uuid");
            for (JSONObject log : store.logs) {
                if (uuid != null && uuid.equals(log.optString("log_uuid"))) return null;
            }
            JSONObject log = new JSONObject();
            for (Iterator<String> keys = call.body.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!key.equals("session_id")) log.put(key, call.body.get(key));
            }
            store.logs.add(log);
            return null;
        });
    }

    private static JSONObject session(ApiServer server, Store.User user) throws JSONException {
        return new JSONObject().put("username", user.name()).put("session_id", server.newSession(user))
                .put("geeg_id", String.valueOf(user.id));
    }

    private static JSONObject profile(Store.User user) throws JSONException {
        return new JSONObject().put("first_name", user.firstName).put("last_name", user.lastName)
                .put("email", user.email).put("phone", user.phone).put("invoice_name", user.invoiceName)
                .put("postal_code", user.postalCode).put("city", user.city).put("address", user.address)
                .put("address2", user.address2).put("state_or_province", user.state).put("country", user.country)
                .put("premium_until", user.premiumUntilText());
    }

    static Store.User byEmail(Store store, String email) {
        for (Store.User user : store.users.values()) {
            if (user.email.equalsIgnoreCase(email)) return user;
        }
        return null;
    }

    private static Store.User byFacebook(Store store, String fbUserId) {
        for (Store.User user : store.users.values()) {
            if (fbUserId.equals(user.fbUserId)) return user;
        }
        return null;
    }
}
