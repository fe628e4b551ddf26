// Stands in for the app's own API server (which cannot be had here): the server's data, kept in memory.
package geegserver;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Everything the server knows, in memory. Every access happens while ApiServer holds the lock on
 * this object. Times are UTC milliseconds from now(), which never returns the same value twice, so
 * the timestamp cursors of the lists are unique.
 */
class Store {

    /** Credit of a new account, and the prices the app's screens show. */
    static final int START_CREDIT = 1000;
    static final int PRICE_PRIORITY = 100;
    static final int PRICE_QUESTIONLIST = 400;
    static final int PRICE_PREMIUM = 100;
    static final long PREMIUM_DAYS = 30;

    static class User {
        int id;
        String email, psw, firstName, lastName, phone, invoiceName, postalCode, city, address, address2, state, country;
        String fbUserId;
        int credit = START_CREDIT;
        long premiumUntil;
        /** Job seeker side: ad id to the time it was added or hidden, and question id to default answer id. */
        Map<String, Long> favorites = new HashMap<>(), hiddenAds = new HashMap<>();
        Map<String, String> defaultAnswers = new HashMap<>();

        String name() { return (firstName + " " + lastName).trim(); }
        boolean premium(long now) { return premiumUntil > now; }
        /** As models read it: "" without premium. */
        String premiumUntilText() { return premiumUntil > 0 ? dateTime(premiumUntil) : ""; }
    }

    static class Ad {
        String id, worktimeId, worktime, position, address, postalCode, city, state, countryId, country;
        String company, logoId, logoUrl, description, qlId;
        int serial, owner, nextIndex;
        LocalDate expiration, priorityEnd;
        boolean priority, deleted;
        long created;
    }

    static class QuestionList {
        String id, name, language;
        int owner;
        long created;
    }

    static class Question {
        String id, qlId, text, videoUrl, thumbUrl;
        int maxSec;
        long created;
    }

    static class Answer {
        String id, questionId, videoUrl, posterUrl;
        int owner, seconds;
        long created;
        boolean hidden;
    }

    static class Application {
        int id, user, index;
        String adId, cvUrl;
        /** The applicant's form fields, under the request's key names. */
        JSONObject form;
        List<String> answers = new ArrayList<>();
        long created;
        boolean deletedByAdvertiser;
        /** Per advertiser (the ad's owner, and those it was shared with): user id to sign, and to note. */
        Map<Integer, String> evaluations = new LinkedHashMap<>(), comments = new HashMap<>();
    }

    static class Message {
        int id, sender, application;
        boolean fromAdvertiser, read;
        String text;
        long time;
    }

    static class Logo {
        String id, url;
        int owner;
        long created;
    }

    static class Resume {
        String id, filename, url;
        int owner, size;
        long created;
    }

    /** The candidates of an ad shared with an e-mail address. */
    static class Share {
        String adId, email;
        boolean canShowEvaluation;
        /** The owner's signs shared ("not_evaluated" for none); null: all. */
        List<String> signs;
    }

    static class StoredFile {
        final byte[] data;
        final String type;
        StoredFile(byte[] data, String type) { this.data = data; this.type = type; }
    }

    /** A URL handed out for one upload: what it is for and who may use it. */
    static class Upload {
        String kind;
        User user;
    }

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Integer> sessions = new HashMap<>();
    final Map<String, Ad> ads = new LinkedHashMap<>();
    final Map<String, QuestionList> questionLists = new LinkedHashMap<>();
    final Map<String, Question> questions = new LinkedHashMap<>();
    final Map<String, Answer> answers = new LinkedHashMap<>();
    final Map<Integer, Application> applications = new LinkedHashMap<>();
    final List<Message> messages = new ArrayList<>();
    final Map<String, Logo> logos = new LinkedHashMap<>();
    final Map<String, Resume> resumes = new LinkedHashMap<>();
    final Map<String, StoredFile> files = new HashMap<>();
    final Map<String, Upload> uploads = new HashMap<>();
    /** Mails the server sent (password resets, CV upload links, shared candidates), served at GET /mail. */
    final List<JSONObject> outbox = new ArrayList<>();
    final List<JSONObject> logs = new ArrayList<>();
    final List<Share> shares = new ArrayList<>();

    /** Pictures made at start: the one of an ad without a logo, and the commercial shown during uploads. */
    String noLogoUrl, commercialUrl;

    private int lastId = 1000;
    private long lastTime;

    int nextId() { return ++lastId; }

    long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    static LocalDate today() { return LocalDate.now(ZoneOffset.UTC); }

    // ---- formats ----

    /** Server date-time, read by the models with Helpers.serverDateTimeFormatter. */
    static String dateTime(long t) { return format("yyyy-MM-dd HH:mm:ss", t); }
    /** With milliseconds: the list cursors and application_date (serverDateWithMillisecondsTimeFormatter). */
    static String dateTimeMs(long t) { return format("yyyy-MM-dd HH:mm:ss.SSS", t); }
    /** Message timestamps (Message.messageServerDateTimeFormatter keeps milliseconds of six digits). */
    static String messageTime(long t) { return format("yyyy-MM-dd'T'HH:mm:ss.SSS'000Z'", t); }
    static String dateAsDateTime(LocalDate d) { return d + " 00:00:00"; }

    /** Reads a cursor written by dateTimeMs or messageTime; null or unreadable gives null. */
    static Long parseTime(String s) {
        if (s == null || s.length() < 19) return null;
        try {
            String pattern = s.length() >= 23 ? "yyyy-MM-dd HH:mm:ss.SSS" : "yyyy-MM-dd HH:mm:ss";
            String text = s.substring(0, s.length() >= 23 ? 23 : 19).replace('T', ' ');
            SimpleDateFormat f = new SimpleDateFormat(pattern);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.parse(text).getTime();
        } catch (Exception e) {
            return null;
        }
    }

    private static String format(String pattern, long t) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(t));
    }
}
