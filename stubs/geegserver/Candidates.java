// Stands in for the app's own API server (which cannot be had here): the advertiser's view of the
// applications (candidates), their evaluation and sharing.
package geegserver;

import geegserver.ApiServer.ApiError;
import geegserver.ApiServer.Call;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * index_no counts an ad's applications from 0; as in the app (CandidateListActivity), the first
 * three (index_no 0-2) can be evaluated and noted without the premium service. The candidates are
 * seen by the ad's owner and by each account whose e-mail the owner shared them with (the latest
 * share naming it): a recipient sees the candidates whose owner's sign is among the shared ones
 * (sharing_type; "not_evaluated" for none) and, with can_show_evaluation, the others' evaluations.
 * Each of them has an own sign and note; only the owner deletes, messages and shares.
 */
class Candidates {

    static final int FREE_CANDIDATES = 3;

    static void register(ApiServer server) {
        Store store = server.store;

        // ad_id, search_parameter (the caller's own signs to show: "not_evaluated", "ok", "x",
        // "maybe"; all when missing), oldest application first, last_candidate_id the previous
        // page's last. can_share only for the owner.
        server.command("candidate-list", call -> {
            Store.Ad ad = Ads.ad(store, call.str("ad_id"));
            if (!canSee(store, ad, call.user)) throw new ApiError("This job ad is not yours.");
            JSONArray shown = call.body.optJSONArray("search_parameter");
            List<String> signs = new ArrayList<>();
            for (int i = 0; shown != null && i < shown.length(); i++) signs.add(shown.getString(i));
            List<Store.Application> apps = new ArrayList<>();
            for (Store.Application app : visible(store, ad, call.user)) {
                String sign = app.evaluations.getOrDefault(call.user.id, "not_evaluated");
                if (shown == null || signs.contains(sign)) apps.add(app);
            }
            int cursor = call.num("last_candidate_id", 0);
            JSONObject reply = new JSONObject();
            JSONArray array = new JSONArray();
            for (Store.Application app : ApiServer.page(call, apps, a -> a.id > cursor, reply)) {
                array.put(candidateJson(store, app, call.user));
            }
            return reply.put("candidate_list", array).put("can_share", ad.owner == call.user.id)
                    .put("premium_is_active", call.user.premium(store.now()));
        });

        // For those who see the candidate and for the applicant: the candidate and answer_list.
        server.command("candidate-get", call -> {
            Store.Application app = application(store, call);
            Store.Ad ad = store.ads.get(app.adId);
            if (!visible(store, ad, call.user).contains(app) && app.user != call.user.id) {
                throw new ApiError("This application is not yours.");
            }
            JSONArray answers = new JSONArray();
            for (String id : app.answers) {
                Store.Answer answer = store.answers.get(id);
                if (answer == null) continue;
                Store.Question q = store.questions.get(answer.questionId);
                answers.put(new JSONObject().put("answer_id", answer.id).put("answer_poster_url", answer.posterUrl)
                        .put("answer_video_url", answer.videoUrl).put("question_id", answer.questionId)
                        .put("question", q == null ? null : q.text).put("record_timestamp", Store.dateTime(answer.created))
                        .put("length_in_sec", answer.seconds));
            }
            return candidateJson(store, app, call.user).put("answer_list", answers);
        });

        server.command("application/delete", call -> {
            ownApplication(store, call).deletedByAdvertiser = true;
            return null;
        });

        server.command("candidate-evaluation", call -> {
            premiumApplication(store, call).evaluations.put(call.user.id, call.str("evaluation"));
            return null;
        });

        // An empty note removes the caller's note.
        server.command("candidate-comment", call -> {
            Store.Application app = premiumApplication(store, call);
            String comment = call.str("comment");
            if (comment == null) app.comments.remove(call.user.id);
            else app.comments.put(call.user.id, comment);
            return null;
        });

        // ad_id, sharing_data [{email, can_show_evaluation}], sharing_type (the signs shared):
        // recorded and mailed to each address. Needs the premium service, as the app asks.
        server.command("candidate-share", call -> {
            Store.Ad ad = Ads.ad(store, call.str("ad_id"));
            if (ad.owner != call.user.id) throw new ApiError("This job ad is not yours.");
            if (!call.user.premium(store.now())) throw new ApiError("Sharing candidates needs the premium service.");
            JSONArray recipients = call.body.getJSONArray("sharing_data");
            JSONArray types = call.body.optJSONArray("sharing_type");
            for (int i = 0; i < recipients.length(); i++) {
                Store.Share share = new Store.Share();
                share.adId = ad.id;
                share.email = recipients.getJSONObject(i).getString("email");
                share.canShowEvaluation = recipients.getJSONObject(i).optBoolean("can_show_evaluation");
                if (types != null) {
                    share.signs = new ArrayList<>();
                    for (int j = 0; j < types.length(); j++) share.signs.add(types.getString(j));
                }
                store.shares.add(share);
                store.outbox.add(new JSONObject().put("to", share.email));
            }
            return new JSONObject().put("message", "The candidates have been shared with " + recipients.length()
                    + (recipients.length() == 1 ? " address." : " addresses."));
        });
    }

    /**
     * models/Candidate. The evaluations (signed ones, with their notes) the viewer may see: the
     * own one, and the others' for the owner and for a recipient allowed to see them; none for the
     * applicant. The viewer's own sign and note as my_evaluation and my_comment.
     */
    static JSONObject candidateJson(Store store, Store.Application app, Store.User viewer) throws JSONException {
        Store.Ad ad = store.ads.get(app.adId);
        Store.Share shared = ad.owner == viewer.id ? null : sharedWith(store, ad, viewer);
        boolean advertiser = ad.owner == viewer.id || shared != null;
        boolean seesOthers = ad.owner == viewer.id || (shared != null && shared.canShowEvaluation);
        JSONObject form = app.form;
        String address = form.optString("address", "");
        if (form.has("address2")) address = (address + ", " + form.optString("address2")).replaceAll("^, ", "");
        Store.Answer first = app.answers.isEmpty() ? null : store.answers.get(app.answers.get(0));
        JSONArray evaluations = new JSONArray();
        int ok = 0, x = 0, maybe = 0;
        for (Map.Entry<Integer, String> e : app.evaluations.entrySet()) {
            boolean own = e.getKey() == viewer.id;
            if (!advertiser || (!own && !seesOthers)) continue;
            Store.User evaluator = store.users.get(e.getKey());
            evaluations.put(new JSONObject().put("first_name", evaluator == null ? null : evaluator.firstName)
                    .put("last_name", evaluator == null ? null : evaluator.lastName).put("evaluation", e.getValue())
                    .put("comment", app.comments.get(e.getKey())).put("is_own", own));
            if (e.getValue().equals("ok")) ok++;
            if (e.getValue().equals("x")) x++;
            if (e.getValue().equals("maybe")) maybe++;
        }
        JSONObject json = new JSONObject().put("candidate_id", app.id).put("index_no", app.index)
                .put("application_id", String.valueOf(app.id)).put("address", address.isEmpty() ? null : address)
                .put("application_pict_url", first == null ? null : first.posterUrl).put("cv_url", app.cvUrl)
                .put("count_evaluation_ok", ok).put("count_evaluation_x", x).put("count_evaluation_maybe", maybe)
                .put("evaluation_list", evaluations);
        for (String key : Applications.FORM_KEYS) {
            if (!key.startsWith("address")) json.put(key, form.opt(key));
        }
        if (advertiser) json.put("my_evaluation", app.evaluations.get(viewer.id)).put("my_comment", app.comments.get(viewer.id));
        return json;
    }

    /** The latest share of the ad naming the user's e-mail, or null. */
    static Store.Share sharedWith(Store store, Store.Ad ad, Store.User user) {
        Store.Share found = null;
        for (Store.Share share : store.shares) {
            if (share.adId.equals(ad.id) && share.email.trim().equalsIgnoreCase(user.email)) found = share;
        }
        return found;
    }

    /** The owner, or an account the candidates were shared with. */
    static boolean canSee(Store store, Store.Ad ad, Store.User user) {
        return ad.owner == user.id || sharedWith(store, ad, user) != null;
    }

    /** The ad's candidates the user sees, in the order they came. */
    static List<Store.Application> visible(Store store, Store.Ad ad, Store.User user) {
        Store.Share shared = ad.owner == user.id ? null : sharedWith(store, ad, user);
        List<Store.Application> list = new ArrayList<>();
        if (ad.owner != user.id && shared == null) return list;
        for (Store.Application app : store.applications.values()) {
            if (!app.adId.equals(ad.id) || app.deletedByAdvertiser) continue;
            String ownerSign = app.evaluations.getOrDefault(ad.owner, "not_evaluated");
            if (shared == null || shared.signs == null || shared.signs.contains(ownerSign)) list.add(app);
        }
        return list;
    }

    static Store.Application application(Store store, Call call) {
        Store.Application app = store.applications.get(Integer.valueOf(call.need("application_id", "The application is missing.")));
        if (app == null) throw new ApiError("This application does not exist.");
        return app;
    }

    private static Store.Application ownApplication(Store store, Call call) {
        Store.Application app = application(store, call);
        if (store.ads.get(app.adId).owner != call.user.id || app.deletedByAdvertiser) {
            throw new ApiError("This candidate is not among yours.");
        }
        return app;
    }

    private static Store.Application premiumApplication(Store store, Call call) {
        Store.Application app = application(store, call);
        if (!visible(store, store.ads.get(app.adId), call.user).contains(app)) {
            throw new ApiError("This candidate is not among yours.");
        }
        if (app.index >= FREE_CANDIDATES && !call.user.premium(store.now())) {
            throw new ApiError("Beyond the first " + FREE_CANDIDATES + " candidates this needs the premium service.");
        }
        return app;
    }
}
