// Stands in for the app's own API server (which cannot be had here): messages between an
// advertiser and the applicant of an application.
package geegserver;

import geegserver.ApiServer.ApiError;
import geegserver.ApiServer.Call;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each application has one conversation. Who calls decides the side: the ad's advertiser or the
 * applicant. Opening the conversation reads the other side's messages.
 */
class Messages {

    static void register(ApiServer server) {
        Store store = server.store;

        // flag "jobseeker" or "advertiser": is anything unread on that side?
        server.command("messages/check", call -> {
            boolean advertiser = "advertiser".equals(call.str("flag"));
            boolean unread = false;
            for (Store.Application app : store.applications.values()) {
                if (advertiser ? ownerOf(store, app) == call.user.id : app.user == call.user.id) {
                    unread |= unread(store, app, advertiser);
                }
            }
            return new JSONObject().put("new_message", unread);
        });

        server.command("messages/conversation-list-jobseeker", call -> conversations(store, call, false));

        server.command("messages/conversation-list-advertiser", call -> conversations(store, call, true));

        // application_id; first_timestamp, the first message of the previous page: the page_size
        // messages before it, oldest first.
        server.command("messages/list", call -> {
            Store.Application app = Candidates.application(store, call);
            boolean advertiser = side(store, app, call.user);
            List<Store.Message> all = of(store, app);
            for (Store.Message m : all) {
                if (m.fromAdvertiser != advertiser) m.read = true;
            }
            Long before = Store.parseTime(call.str("first_timestamp"));
            List<Store.Message> older = new ArrayList<>();
            for (Store.Message m : all) {
                if (before == null || m.time < before) older.add(m);
            }
            List<Store.Message> page = latest(call, older);
            return new JSONObject().put("message_list", json(page, call.user)).put("has_more", older.size() > page.size());
        });

        // application_id, message; replies with the latest page_size messages.
        server.command("messages/send", call -> {
            Store.Application app = Candidates.application(store, call);
            Store.Message m = new Store.Message();
            m.fromAdvertiser = side(store, app, call.user);
            m.text = call.need("message", "Please write the message.");
            m.id = store.nextId();
            m.sender = call.user.id;
            m.application = app.id;
            m.time = store.now();
            store.messages.add(m);
            return new JSONObject().put("message_list", json(latest(call, of(store, app)), call.user));
        });
    }

    /** The conversations of the caller on one side that have messages, latest first. */
    private static JSONObject conversations(Store store, Call call, boolean advertiser) throws JSONException {
        List<Store.Application> apps = new ArrayList<>();
        for (Store.Application app : store.applications.values()) {
            boolean mine = advertiser ? ownerOf(store, app) == call.user.id : app.user == call.user.id;
            if (mine && !of(store, app).isEmpty()) apps.add(app);
        }
        apps.sort(Comparator.comparingLong((Store.Application a) -> updated(store, a)).reversed());
        Long cursor = Store.parseTime(call.str("last_update_timestamp"));
        JSONObject reply = new JSONObject();
        JSONArray array = new JSONArray();
        for (Store.Application app : ApiServer.page(call, apps, cursor == null ? null : a -> updated(store, a) < cursor, reply)) {
            Store.Ad ad = store.ads.get(app.adId);
            JSONObject json = new JSONObject().put("application_id", String.valueOf(app.id)).put("position", ad.position)
                    .put("advertiser", Ads.advertiser(store, ad)).put("address", Ads.address(ad))
                    .put("ad_pict_url", Ads.picture(store, ad)).put("update_timestamp", Store.dateTimeMs(updated(store, app)))
                    .put("flag_new", unread(store, app, advertiser)).put("expiration", Store.dateAsDateTime(ad.expiration))
                    .put("creation_timestamp", Store.dateTime(ad.created));
            if (advertiser) json.put("first_name", app.form.opt("first_name")).put("last_name", app.form.opt("last_name"));
            array.put(json);
        }
        return reply.put("conversation_list", array);
    }

    /** The last page_size messages. */
    private static List<Store.Message> latest(Call call, List<Store.Message> messages) {
        return messages.subList(Math.max(0, messages.size() - Math.max(1, call.num("page_size", 40))), messages.size());
    }

    /** true for the ad's advertiser, false for the applicant. */
    private static boolean side(Store store, Store.Application app, Store.User user) {
        if (ownerOf(store, app) == user.id) return true;
        if (app.user == user.id) return false;
        throw new ApiError("This conversation is not yours.");
    }

    private static int ownerOf(Store store, Store.Application app) {
        return store.ads.get(app.adId).owner;
    }

    /** The application's messages, oldest first. */
    private static List<Store.Message> of(Store store, Store.Application app) {
        List<Store.Message> list = new ArrayList<>();
        for (Store.Message m : store.messages) {
            if (m.application == app.id) list.add(m);
        }
        return list;
    }

    private static long updated(Store store, Store.Application app) {
        List<Store.Message> list = of(store, app);
        return list.isEmpty() ? app.created : list.get(list.size() - 1).time;
    }

    private static boolean unread(Store store, Store.Application app, boolean advertiser) {
        for (Store.Message m : of(store, app)) {
            if (m.fromAdvertiser != advertiser && !m.read) return true;
        }
        return false;
    }

    /** models/Message */
    private static JSONArray json(List<Store.Message> messages, Store.User viewer) throws JSONException {
        JSONArray array = new JSONArray();
        for (Store.Message m : messages) {
            array.put(new JSONObject().put("message_id", String.valueOf(m.id)).put("message", m.text)
                    .put("is_my_message", m.sender == viewer.id).put("timestamp", Store.messageTime(m.time)));
        }
        return array;
    }
}
