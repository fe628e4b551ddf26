// Stands in for the app's own API server (which cannot be had here): choosers, logos, job ads,
// question lists and their questions.
package geegserver;

import geegserver.ApiServer.ApiError;
import geegserver.ApiServer.Call;
import geegserver.ApiServer.Part;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Ads {

    static void register(ApiServer server) {
        Store store = server.store;

        // ---- choosers: each list is short and sent whole ----

        server.command("choosers/worktimes", call -> table("worktime_list", Seed.WORKTIMES, "name"));

        server.command("choosers/languages", call -> {
            JSONArray list = new JSONArray();
            for (String[] row : Seed.LANGUAGES) {
                list.put(new JSONObject().put("id", row[0]).put("language_code", row[1]).put("language_name", row[2])
                        .put("flag_main", row == Seed.LANGUAGES[0]));
            }
            return new JSONObject().put("language_list", list);
        });

        server.command("choosers/countries", call -> table("country_list", Seed.COUNTRIES, "text_value"));

        // The shared logos and the caller's own, newest first.
        server.command("choosers/logos", call -> {
            JSONArray list = new JSONArray();
            List<Store.Logo> logos = new ArrayList<>(store.logos.values());
            logos.sort(Comparator.comparingLong((Store.Logo l) -> l.created).reversed());
            for (Store.Logo logo : logos) {
                if (logo.owner == 0 || logo.owner == call.user.id) list.put(logoJson(logo));
            }
            return new JSONObject().put("logo_list", list);
        });

        server.command("logo-get-upload-url", call -> new JSONObject().put("upload_url", server.uploadUrl("logo", call.user)));

        // ---- the advertiser's ads ----

        // The caller's own ads and those whose candidates were shared with the caller's e-mail.
        server.command("advertisement/list-advertiser", call -> {
            List<Store.Ad> own = new ArrayList<>();
            for (Store.Ad ad : store.ads.values()) {
                if (Candidates.canSee(store, ad, call.user) && !ad.deleted) own.add(ad);
            }
            return adPage(store, call, own);
        });

        server.command("ad-new", call -> {
            Store.Ad ad = new Store.Ad();
            readAd(store, call, ad);
            ad.serial = store.nextId();
            ad.id = String.valueOf(1000000 + ad.serial);
            ad.owner = call.user.id;
            ad.created = store.now();
            store.ads.put(ad.id, ad);
            return new JSONObject().put("ad_id", ad.id);
        });

        server.command("ad-get-edit", call -> {
            Store.Ad ad = ownAd(store, call);
            return new JSONObject().put("ad_id", ad.id).put("position", ad.position).put("worktime_id", ad.worktimeId)
                    .put("worktime", ad.worktime).put("address", ad.address).put("address_postalcode", ad.postalCode)
                    .put("address_city", ad.city).put("address_state_or_province", ad.state)
                    .put("address_country_id", ad.countryId).put("address_country", ad.country)
                    .put("company_name", ad.company).put("logo_id", ad.logoId).put("logo_url", ad.logoUrl)
                    .put("description", ad.description).put("expiration", ad.expiration.toString())
                    .put("flag_priority", prioritized(ad)).put("end_of_priority", prioritized(ad) ? ad.priorityEnd.toString() : "")
                    .put("ql_id", ad.qlId).put("ql_name", store.questionLists.get(ad.qlId).name);
        });

        server.command("ad-save", call -> {
            readAd(store, call, ownAd(store, call));
            return null;
        });

        server.command("ad-delete", call -> {
            ownAd(store, call).deleted = true;
            return null;
        });

        // ---- the job seeker's ads ----

        // Open ads of every advertiser that match search_parameters {search_terms, cities,
        // country_id} and that the caller has not hidden, newest first.
        server.command("advertisement/list-jobseeker", call -> {
            JSONObject search = call.body.optJSONObject("search_parameters");
            if (search == null) search = new JSONObject();
            List<String> terms = words(search.optString("search_terms"), "[\\s,]+");
            List<String> cities = words(search.optString("cities"), "\\s*,\\s*");
            String countryId = search.optString("country_id", "");
            List<Store.Ad> found = new ArrayList<>();
            for (Store.Ad ad : store.ads.values()) {
                if (!open(ad) || call.user.hiddenAds.containsKey(ad.id) || call.user.favorites.containsKey(ad.id)) continue;
                if (!countryId.isEmpty() && !countryId.equals(ad.countryId)) continue;
                if (!cities.isEmpty() && !cities.contains(lower(ad.city))) continue;
                String text = lower(ad.position + " " + ad.description + " " + ad.company + " " + ad.city);
                if (terms.stream().allMatch(text::contains)) found.add(ad);
            }
            return adPage(store, call, found);
        });

        server.command("advertisement/get-details", call -> adJson(store, ad(store, call.str("ad_id")), call.user));

        server.command("advertisement/set-favorite", call -> {
            Store.Ad ad = ad(store, call.str("ad_id"));
            if ("set".equals(call.str("flag"))) call.user.favorites.putIfAbsent(ad.id, store.now());
            else call.user.favorites.remove(ad.id);
            return null;
        });

        server.command("advertisement/set-delete", call -> {
            Store.Ad ad = ad(store, call.str("ad_id"));
            if ("set".equals(call.str("flag"))) call.user.hiddenAds.putIfAbsent(ad.id, store.now());
            else call.user.hiddenAds.remove(ad.id);
            return null;
        });

        server.command("advertisement/list-favorites", call -> timedAdPage(store, call, call.user.favorites, "last_added_timestamp"));

        server.command("advertisement/list-deleted", call -> timedAdPage(store, call, call.user.hiddenAds, "last_deleted_timestamp"));

        // ---- question lists ----

        // The caller's lists in one language, newest first; first_timestamp is the
        // creation_timestamp of the last list of the previous page.
        server.command("choosers/questionlists", call -> {
            String language = call.str("language_code");
            Long cursor = Store.parseTime(call.str("first_timestamp"));
            List<Store.QuestionList> lists = new ArrayList<>();
            for (Store.QuestionList ql : store.questionLists.values()) {
                if (ql.owner == call.user.id && ql.language.equals(language)) lists.add(ql);
            }
            lists.sort(Comparator.comparingLong((Store.QuestionList ql) -> ql.created).reversed());
            JSONObject reply = new JSONObject();
            JSONArray array = new JSONArray();
            for (Store.QuestionList ql : ApiServer.page(call, lists, cursor == null ? null : ql -> ql.created < cursor, reply)) {
                array.put(questionListJson(store, ql));
            }
            return reply.put("ql_list", array);
        });

        server.command("questionlist-new", call -> {
            String name = call.need("ql_name", "Please give the name of the question list.");
            String language = call.str("language_code");
            Credit.charge(call.user, Store.PRICE_QUESTIONLIST);
            Store.QuestionList ql = new Store.QuestionList();
            ql.id = String.valueOf(store.nextId());
            ql.name = name;
            ql.language = language;
            ql.owner = call.user.id;
            ql.created = store.now();
            store.questionLists.put(ql.id, ql);
            return questionListJson(store, ql);
        });

        server.command("choosers/questions", call -> {
            Store.QuestionList ql = ownList(store, call.user, call.str("ql_id"));
            JSONArray array = new JSONArray();
            for (Store.Question q : questionsOf(store, ql.id)) array.put(questionJson(q));
            return new JSONObject().put("q_list", array);
        });

        // A new question of ql_id: question, answer_length_allowed_sec (both sent on saving too). Its video comes with
        // question-video-upload-get-url.
        server.command("question-new", call -> {
            Store.QuestionList ql = ownList(store, call.user, call.str("ql_id"));
            Store.Question q = new Store.Question();
            q.id = String.valueOf(store.nextId());
            q.qlId = ql.id;
            q.created = store.now();
            readQuestion(call, q);
            store.questions.put(q.id, q);
            return questionJson(q);
        });

        server.command("question-save", call -> {
            Store.Question q = ownQuestion(store, call.user, call.str("question_id"));
            readQuestion(call, q);
            return questionJson(q);
        });

        server.command("question-delete", call -> {
            Store.Question q = ownQuestion(store, call.user, call.str("question_id"));
            server.deleteFile(q.videoUrl);
            server.deleteFile(q.thumbUrl);
            store.questions.remove(q.id);
            return null;
        });

        server.command("question-video-upload-get-url", call ->
                new JSONObject().put("upload_url", server.uploadUrl("question", call.user)));

        server.command("question-video-delete", call -> {
            Store.Question q = ownQuestion(store, call.user, call.str("question_id"));
            server.deleteFile(q.videoUrl);
            server.deleteFile(q.thumbUrl);
            q.videoUrl = null;
            q.thumbUrl = null;
            return null;
        });
    }

    /** A chooser table of id and name rows, the name under nameKey. */
    private static JSONObject table(String listKey, String[][] rows, String nameKey) throws JSONException {
        JSONArray list = new JSONArray();
        for (String[] row : rows) list.put(new JSONObject().put("id", row[0]).put(nameKey, row[1]));
        return new JSONObject().put(listKey, list);
    }

    // ---- uploads ----

    /** Part "logo" (logo.jpg). */
    static JSONObject uploadLogo(ApiServer server, Store.User user, Map<String, Part> parts) {
        Part image = parts.get("logo");
        Store.Logo logo = new Store.Logo();
        logo.id = String.valueOf(server.store.nextId());
        logo.owner = user.id;
        logo.url = server.storeFile(image.data, "image/jpeg", ".jpg");
        logo.created = server.store.now();
        server.store.logos.put(logo.id, logo);
        return null;
    }

    /** Field question_id, parts "video" (mp4) and "thumbnail" (jpg); replies with the question. */
    static JSONObject uploadQuestionVideo(ApiServer server, Store.User user, Map<String, Part> parts) throws JSONException {
        Store.Question q = ownQuestion(server.store, user, ApiServer.text(parts.get("question_id")));
        Part video = parts.get("video");
        server.deleteFile(q.videoUrl);
        server.deleteFile(q.thumbUrl);
        q.videoUrl = server.storeFile(video.data, "video/mp4", ".mp4");
        Part thumbnail = parts.get("thumbnail");
        q.thumbUrl = thumbnail == null ? null : server.storeFile(thumbnail.data, "image/jpeg", ".jpg");
        return questionJson(q);
    }

    // ---- ads ----

    /** The fields of ad-new and ad-save; a prioritized ad is charged once, until it expires. */
    private static void readAd(Store store, Call call, Store.Ad ad) {
        String position = call.need("position", "Please give the job title.");
        String worktime = Seed.find(Seed.WORKTIMES, call.str("worktime_id"));
        if (worktime == null) throw new ApiError("Please choose the work time.");
        String city = call.need("address_city", "Please give the city of the work place.");
        String country = Seed.find(Seed.COUNTRIES, call.str("address_country_id"));
        if (country == null) throw new ApiError("Please choose the country of the work place.");
        String description = call.need("description", "Please describe the job.");
        LocalDate expiration = LocalDate.parse(call.need("expiration", "Please choose the validity date."));
        Store.QuestionList ql = ownList(store, call.user, call.str("ql_id"));
        String remark = remark(store, ql);
        if (!remark.isEmpty()) throw new ApiError("This question list cannot be chosen yet. " + remark);
        boolean newPriority = call.flag("flag_priority") && !prioritized(ad);
        if (newPriority) Credit.charge(call.user, Store.PRICE_PRIORITY);

        ad.position = position;
        ad.worktimeId = call.str("worktime_id");
        ad.worktime = worktime;
        ad.address = call.str("address");
        ad.postalCode = call.str("address_postalcode");
        ad.city = city;
        ad.state = call.str("address_state_or_province");
        ad.countryId = call.str("address_country_id");
        ad.country = country;
        ad.company = call.str("company_name");
        ad.logoId = call.str("logo_id");
        ad.logoUrl = call.str("logo_url");
        ad.description = description;
        ad.expiration = expiration;
        ad.qlId = ql.id;
        if (newPriority) {
            ad.priority = true;
            ad.priorityEnd = expiration;
        }
    }

    static boolean prioritized(Store.Ad ad) {
        return ad.priority && ad.priorityEnd != null && !ad.priorityEnd.isBefore(Store.today());
    }

    /** Not taken down (deleting an account takes its ads down) and not expired. */
    static boolean open(Store.Ad ad) {
        return !ad.deleted && !ad.expiration.isBefore(Store.today());
    }

    static Store.Ad ad(Store store, String id) {
        Store.Ad ad = store.ads.get(id);
        if (ad == null) throw new ApiError("This job ad does not exist.");
        return ad;
    }

    private static Store.Ad ownAd(Store store, Call call) {
        Store.Ad ad = ad(store, call.str("ad_id"));
        if (ad.owner != call.user.id) throw new ApiError("This job ad is not yours.");
        return ad;
    }

    static String address(Store.Ad ad) {
        List<String> parts = new ArrayList<>();
        for (String part : Arrays.asList(ad.address, join(ad.postalCode, ad.city), ad.state, ad.country)) {
            if (part != null && !part.isEmpty()) parts.add(part);
        }
        return String.join(", ", parts);
    }

    static String advertiser(Store store, Store.Ad ad) {
        if (ad.company != null) return ad.company;
        Store.User owner = store.users.get(ad.owner);
        return owner == null ? "" : owner.name();
    }

    static String picture(Store store, Store.Ad ad) {
        return ad.logoUrl != null ? ad.logoUrl : store.noLogoUrl;
    }

    /** models/Advertisement; the candidate counts only for the ad's advertiser and those it was shared with. */
    static JSONObject adJson(Store store, Store.Ad ad, Store.User viewer) throws JSONException {
        JSONObject json = new JSONObject().put("ad_id", ad.id).put("ad_serial", ad.serial).put("ad_title", ad.position)
                .put("position", ad.position).put("advertiser", advertiser(store, ad)).put("address", address(ad))
                .put("worktime", ad.worktime).put("ad_pict_url", picture(store, ad)).put("description", ad.description)
                .put("expiration", Store.dateAsDateTime(ad.expiration)).put("creation_timestamp", Store.dateTime(ad.created))
                .put("flag_priority", prioritized(ad)).put("favorite", viewer.favorites.containsKey(ad.id))
                .put("questionlist_answered", Applications.answeredAll(store, viewer, ad.qlId));
        if (viewer.favorites.containsKey(ad.id)) json.put("added_timestamp", Store.dateTimeMs(viewer.favorites.get(ad.id)));
        if (viewer.hiddenAds.containsKey(ad.id)) json.put("deleted_timestamp", Store.dateTimeMs(viewer.hiddenAds.get(ad.id)));
        if (Candidates.canSee(store, ad, viewer)) {
            int total = 0, notEvaluated = 0;
            for (Store.Application app : Candidates.visible(store, ad, viewer)) {
                total++;
                if (!app.evaluations.containsKey(viewer.id)) notEvaluated++;
            }
            json.put("total_candidates", total).put("not_validated_candidates", notEvaluated);
        }
        return json;
    }

    /** Newest first by ad_serial; the cursor is the ad_serial of the previous page's last ad. */
    private static JSONObject adPage(Store store, Call call, List<Store.Ad> ads) throws JSONException {
        ads.sort(Comparator.comparingInt((Store.Ad a) -> a.serial).reversed());
        int cursor = call.num("last_ad_serial", Integer.MAX_VALUE);
        JSONObject reply = new JSONObject();
        JSONArray array = new JSONArray();
        for (Store.Ad ad : ApiServer.page(call, ads, a -> a.serial < cursor, reply)) array.put(adJson(store, ad, call.user));
        return reply.put("ad_list", array);
    }

    /** Favorites or hidden ads, latest first by the time they were added. */
    private static JSONObject timedAdPage(Store store, Call call, Map<String, Long> times, String cursorKey) throws JSONException {
        List<Store.Ad> ads = new ArrayList<>();
        for (String id : times.keySet()) {
            Store.Ad ad = store.ads.get(id);
            if (!ad.deleted) ads.add(ad);
        }
        ads.sort(Comparator.comparingLong((Store.Ad a) -> times.get(a.id)).reversed());
        Long cursor = Store.parseTime(call.str(cursorKey));
        JSONObject reply = new JSONObject();
        JSONArray array = new JSONArray();
        for (Store.Ad ad : ApiServer.page(call, ads, cursor == null ? null : a -> times.get(a.id) < cursor, reply)) {
            array.put(adJson(store, ad, call.user));
        }
        return reply.put("ad_list", array);
    }

    // ---- question lists and questions ----

    static Store.QuestionList ownList(Store store, Store.User user, String id) {
        Store.QuestionList ql = store.questionLists.get(id);
        if (ql == null || ql.owner != user.id) throw new ApiError("Please choose one of your question lists.");
        return ql;
    }

    private static Store.Question ownQuestion(Store store, Store.User user, String id) {
        Store.Question q = store.questions.get(id);
        if (q == null) throw new ApiError("This question does not exist.");
        ownList(store, user, q.qlId);
        return q;
    }

    private static void readQuestion(Call call, Store.Question q) {
        q.text = call.need("question", "Please give the question.");
        q.maxSec = call.num("answer_length_allowed_sec", 0);
    }

    /** The questions of a list, oldest first. */
    static List<Store.Question> questionsOf(Store store, String qlId) {
        List<Store.Question> list = new ArrayList<>();
        for (Store.Question q : store.questions.values()) {
            if (q.qlId.equals(qlId)) list.add(q);
        }
        list.sort(Comparator.comparingLong(q -> q.created));
        return list;
    }

    /** Why the list cannot be used for an ad yet, or "" when it can. */
    private static String remark(Store store, Store.QuestionList ql) {
        List<Store.Question> questions = questionsOf(store, ql.id);
        if (questions.isEmpty()) return "It has no questions yet.";
        for (Store.Question q : questions) {
            if (q.videoUrl == null) return "Every question needs its video.";
        }
        return "";
    }

    /** QuestionList.loadJSONFromGetQuestionLists */
    private static JSONObject questionListJson(Store store, Store.QuestionList ql) throws JSONException {
        String remark = remark(store, ql);
        return new JSONObject().put("ql_id", ql.id).put("name", ql.name).put("creation_timestamp", Store.dateTimeMs(ql.created))
                .put("editable", true).put("remark", remark).put("can_choose", remark.isEmpty());
    }

    /** models/QuestionListQuestion */
    private static JSONObject questionJson(Store.Question q) throws JSONException {
        return new JSONObject().put("question_id", q.id).put("question", q.text).put("answer_length_allowed_sec", q.maxSec)
                .put("question_video_url", q.videoUrl).put("question_thumbnail_url", q.thumbUrl)
                .put("creation_timestamp", Store.dateTime(q.created));
    }

    private static JSONObject logoJson(Store.Logo logo) throws JSONException {
        return new JSONObject().put("logo_id", logo.id).put("logo_url", logo.url).put("creation_timestamp", Store.dateTimeMs(logo.created));
    }

    // ---- text ----

    private static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT).trim();
    }

    private static List<String> words(String s, String separator) {
        List<String> words = new ArrayList<>();
        for (String w : lower(s).split(separator)) {
            if (!w.isEmpty()) words.add(w);
        }
        return words;
    }

    private static String join(String a, String b) {
        return ((a == null ? "" : a) + " " + (b == null ? "" : b)).trim();
    }
}
