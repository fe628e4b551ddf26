// Stands in for the app's own API server (which cannot be had here): the job seeker's answers,
// applications and CVs.
package geegserver;

import geegserver.ApiServer.ApiError;
import geegserver.ApiServer.Call;
import geegserver.ApiServer.Part;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Applications {

    /** The applicant's fields of application/step-2, kept as sent. */
    static final String[] FORM_KEYS = {"first_name", "last_name", "email", "phone", "postal_code", "city", "address",
            "address2", "state_or_province", "country", "note", "linkedin_publicprofile", "linkedin_id", "fb_id"};

    static void register(ApiServer server) {
        Store store = server.store;

        // ---- answers ----

        server.command("get-a-commercial", call -> new JSONObject().put("commercial_url", store.commercialUrl));

        server.command("answer-get-upload-url", call -> new JSONObject().put("upload_url", server.uploadUrl("answer", call.user)));

        // Hidden from the caller's lists; applications already sent keep it.
        server.command("answer-delete", call -> {
            hide(store, call);
            return null;
        });

        // Gone with its files, unless an application already carries it: then it is only hidden.
        server.command("answer-permanent-delete", call -> {
            Store.Answer answer = hide(store, call);
            for (Store.Application app : store.applications.values()) {
                if (app.answers.contains(answer.id)) return null;
            }
            store.answers.remove(answer.id);
            server.deleteFile(answer.videoUrl);
            server.deleteFile(answer.posterUrl);
            return null;
        });

        // answer_id makes that answer the question's default; without it the question has none.
        server.command("answer-set-default", call -> {
            String questionId = call.need("question_id", "The question is missing.");
            if (call.str("answer_id") == null) {
                call.user.defaultAnswers.remove(questionId);
                return null;
            }
            call.user.defaultAnswers.put(questionId, ownAnswer(store, call).id);
            return null;
        });

        // The lists the caller has answered questions of, latest answer first.
        server.command("questionlist-get", call -> {
            Map<String, Long> latest = new LinkedHashMap<>();
            for (Store.Answer answer : visibleAnswers(store, call.user)) {
                Store.Question q = store.questions.get(answer.questionId);
                if (q != null) latest.merge(q.qlId, answer.created, Math::max);
            }
            List<String> ids = new ArrayList<>(latest.keySet());
            ids.sort(Comparator.comparingLong((String id) -> latest.get(id)).reversed());
            JSONArray array = new JSONArray();
            for (String id : ids) {
                Store.QuestionList ql = store.questionLists.get(id);
                int applications = 0;
                for (Store.Application app : store.applications.values()) {
                    if (app.user == call.user.id && id.equals(store.ads.get(app.adId).qlId)) applications++;
                }
                array.put(new JSONObject().put("questionlist_id", ql.id).put("questionlist", ql.name)
                        .put("count_question", Ads.questionsOf(store, ql.id).size()).put("count_application", applications));
            }
            return new JSONObject().put("answered_questionlists", array);
        });

        server.command("questions-answers", call ->
                new JSONObject().put("question_list", questionsWithAnswers(store, call.user, call.str("questionlist_id"))));

        // ---- applying ----

        server.command("application/step-1", call -> {
            Store.Ad ad = Ads.ad(store, call.str("ad_id"));
            return new JSONObject().put("question_list", questionsWithAnswers(store, call.user, ad.qlId));
        });

        // ad_id, the form fields, cv_id and answers [{question_id, answer_id}], one for each
        // question of the ad's list.
        server.command("application/step-2", call -> {
            Store.Ad ad = Ads.ad(store, call.str("ad_id"));
            if (!Ads.open(ad)) throw new ApiError("This job ad is no longer open.");
            for (Store.Application app : store.applications.values()) {
                if (app.adId.equals(ad.id) && app.user == call.user.id) throw new ApiError("You have already applied for this job.");
            }
            Map<String, String> chosen = new HashMap<>();
            JSONArray answers = call.body.getJSONArray("answers");
            for (int i = 0; i < answers.length(); i++) {
                chosen.put(answers.getJSONObject(i).getString("question_id"), answers.getJSONObject(i).getString("answer_id"));
            }
            Store.Application app = new Store.Application();
            for (Store.Question q : Ads.questionsOf(store, ad.qlId)) app.answers.add(chosen.get(q.id));
            String cvId = call.str("cv_id");
            if (cvId != null) {
                Store.Resume cv = store.resumes.get(cvId);
                if (cv == null || cv.owner != call.user.id) throw new ApiError("The chosen CV does not exist any more.");
                app.cvUrl = cv.url;
            }
            app.id = store.nextId();
            app.user = call.user.id;
            app.adId = ad.id;
            app.index = ad.nextIndex++;
            app.created = store.now();
            app.form = new JSONObject();
            for (String key : FORM_KEYS) app.form.put(key, call.str(key));
            store.applications.put(app.id, app);
            return new JSONObject().put("message", "Your application has been sent.");
        });

        // The caller's applications, latest first; last_application_date is the previous page's
        // last application_date.
        server.command("application/list", call -> {
            List<Store.Application> own = new ArrayList<>();
            for (Store.Application app : store.applications.values()) {
                if (app.user == call.user.id) own.add(app);
            }
            own.sort(Comparator.comparingLong((Store.Application a) -> a.created).reversed());
            Long cursor = Store.parseTime(call.str("last_application_date"));
            JSONObject reply = new JSONObject();
            JSONArray array = new JSONArray();
            for (Store.Application app : ApiServer.page(call, own, cursor == null ? null : a -> a.created < cursor, reply)) {
                Store.Ad ad = store.ads.get(app.adId);
                array.put(new JSONObject().put("ad_id", ad.id).put("application_id", String.valueOf(app.id))
                        .put("ad_title", ad.position).put("position", ad.position).put("advertiser", Ads.advertiser(store, ad))
                        .put("address", Ads.address(ad)).put("ad_pict_url", Ads.picture(store, ad))
                        .put("ad_short_info", ad.worktime + ", " + ad.city).put("application_date", Store.dateTimeMs(app.created)));
            }
            return reply.put("application_list", array);
        });

        // ---- CVs ----

        server.command("cv-list", call -> {
            List<Store.Resume> own = new ArrayList<>();
            for (Store.Resume cv : store.resumes.values()) {
                if (cv.owner == call.user.id) own.add(cv);
            }
            own.sort(Comparator.comparingLong((Store.Resume r) -> r.created).reversed());
            JSONArray array = new JSONArray();
            for (Store.Resume cv : own) array.put(resumeJson(cv));
            return new JSONObject().put("cv_list", array);
        });

        // The file stays while an application carries it.
        server.command("cv-delete", call -> {
            Store.Resume cv = store.resumes.get(call.str("cv_id"));
            if (cv == null || cv.owner != call.user.id) throw new ApiError("This CV does not exist.");
            store.resumes.remove(cv.id);
            for (Store.Application app : store.applications.values()) {
                if (cv.url.equals(app.cvUrl)) return null;
            }
            server.deleteFile(cv.url);
            return null;
        });

        // Mails a link where a CV can be uploaded (from a computer, say) into the caller's list.
        server.command("cv-email-upload", call -> {
            String email = call.need("email", "Please give your e-mail address.");
            store.outbox.add(new JSONObject().put("to", email).put("link", server.uploadUrl("cv", call.user)));
            return new JSONObject().put("message", "We have sent a link to " + email + " where you can upload your CV.");
        });
    }

    // ---- uploads ----

    /** Fields question_id, ad_id (when answering an ad), duration_in_sec; parts "video" and "thumbnail". */
    static JSONObject uploadAnswer(ApiServer server, Store.User user, Map<String, Part> parts) throws JSONException {
        Store store = server.store;
        String questionId = ApiServer.text(parts.get("question_id"));
        Part video = parts.get("video");
        Store.Answer answer = new Store.Answer();
        answer.id = String.valueOf(store.nextId());
        answer.owner = user.id;
        answer.questionId = questionId;
        answer.seconds = Integer.parseInt(ApiServer.text(parts.get("duration_in_sec")));
        answer.created = store.now();
        answer.videoUrl = server.storeFile(video.data, "video/mp4", ".mp4");
        Part thumbnail = parts.get("thumbnail");
        if (thumbnail != null) answer.posterUrl = server.storeFile(thumbnail.data, "image/jpeg", ".jpg");
        store.answers.put(answer.id, answer);
        // A new answer becomes the question's default, the one sent with applications (the app
        // marks the answer it has just recorded as the default).
        user.defaultAnswers.put(questionId, answer.id);
        return answerJson(user, answer);
    }

    /** Part "cv" of the form: the CV. */
    static JSONObject uploadResume(ApiServer server, Store.User user, Map<String, Part> parts) throws JSONException {
        Part file = parts.get("cv");
        if (file.data.length == 0) throw new ApiError("Please choose the file of your CV.");
        String name = file.filename;
        int dot = name.lastIndexOf('.');
        Store.Resume cv = new Store.Resume();
        cv.id = String.valueOf(server.store.nextId());
        cv.owner = user.id;
        cv.filename = name;
        cv.size = file.data.length;
        cv.url = server.storeFile(file.data, file.type, dot < 0 ? "" : name.substring(dot));
        cv.created = server.store.now();
        server.store.resumes.put(cv.id, cv);
        return resumeJson(cv);
    }

    // ---- JSON ----

    static List<Store.Answer> visibleAnswers(Store store, Store.User user) {
        List<Store.Answer> list = new ArrayList<>();
        for (Store.Answer answer : store.answers.values()) {
            if (answer.owner == user.id && !answer.hidden) list.add(answer);
        }
        return list;
    }

    /** Every question of the list has an answer of the user. */
    static boolean answeredAll(Store store, Store.User user, String qlId) {
        List<Store.Question> questions = Ads.questionsOf(store, qlId);
        List<String> answered = new ArrayList<>();
        for (Store.Answer answer : visibleAnswers(store, user)) answered.add(answer.questionId);
        for (Store.Question q : questions) {
            if (!answered.contains(q.id)) return false;
        }
        return !questions.isEmpty();
    }

    /** models/AdQuestion with the user's answers, latest first. */
    private static JSONArray questionsWithAnswers(Store store, Store.User user, String qlId) throws JSONException {
        JSONArray list = new JSONArray();
        List<Store.Answer> own = visibleAnswers(store, user);
        own.sort(Comparator.comparingLong((Store.Answer a) -> a.created).reversed());
        for (Store.Question q : Ads.questionsOf(store, qlId)) {
            JSONArray answers = new JSONArray();
            for (Store.Answer answer : own) {
                if (answer.questionId.equals(q.id)) answers.put(answerJson(user, answer));
            }
            list.put(new JSONObject().put("question_id", q.id).put("question", q.text).put("question_video_url", q.videoUrl)
                    .put("answer_length_allowed_sec", q.maxSec).put("answers", answers));
        }
        return list;
    }

    /** models/AdQuestionAnswer */
    static JSONObject answerJson(Store.User user, Store.Answer answer) throws JSONException {
        return new JSONObject().put("answer_id", answer.id).put("answer_video_url", answer.videoUrl)
                .put("answer_poster_url", answer.posterUrl).put("record_timestamp", Store.dateTime(answer.created))
                .put("length_in_sec", answer.seconds).put("is_default", answer.id.equals(user.defaultAnswers.get(answer.questionId)));
    }

    /** models/Resume */
    private static JSONObject resumeJson(Store.Resume cv) throws JSONException {
        String size = cv.size < 1024 ? cv.size + " B" : (cv.size + 1023) / 1024 + " KB";
        return new JSONObject().put("cv_id", cv.id).put("filename", cv.filename).put("cv_url", cv.url)
                .put("doc_size", size).put("creation_timestamp", Store.dateTime(cv.created));
    }

    /** Hides the caller's answer_id from the caller's lists; it is no longer the default. */
    private static Store.Answer hide(Store store, Call call) {
        Store.Answer answer = ownAnswer(store, call);
        answer.hidden = true;
        call.user.defaultAnswers.remove(answer.questionId, answer.id);
        return answer;
    }

    private static Store.Answer ownAnswer(Store store, Call call) {
        Store.Answer answer = store.answers.get(call.str("answer_id"));
        if (answer == null || answer.owner != call.user.id) throw new ApiError("This answer does not exist.");
        return answer;
    }
}
