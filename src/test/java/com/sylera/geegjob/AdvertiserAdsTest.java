package com.sylera.geegjob;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The advertiser's ads (issue 4): My ads, and creating, editing, duplicating and deleting an ad. */
public class AdvertiserAdsTest extends AppTest {

    private String session;

    @Before
    public void signUpAdvertiser() throws Exception {
        session = signUp(uniqueEmail(), "password1");
        // what LoginActivity stores after an advertiser login
        RuntimeEnvironment.getApplication().getSharedPreferences("com.sylera.geeg.menu", Context.MODE_PRIVATE)
                .edit().putString("menuType", "advertiser").commit();
    }

    // ---- jobs ----

    @Test
    public void myAdsShowOwnAdsWithCandidateCountsPageByPage() throws Exception {
        String[] ql = questionList("Basics");
        for (int i = 0; i < 40; i++) newAd("Job " + i, ql[0], false);
        String newest = newAd("Baker", ql[0], false);
        apply(newest, ql[1]);
        String evaluated = apply(newest, ql[1]);
        ok(post("candidate-evaluation", auth().put("application_id", evaluated).put("evaluation", "ok")));

        MainContentActivity main = start(MainContentActivity.class, new Intent());
        MyAdvertisementListFragment myAds = myAds(main);
        RecyclerView list = loaded(myAds, 40);
        assertEquals("Baker", text(row(list, 0), R.id.advertisementPosition));
        assertEquals("2/1", text(row(list, 0), R.id.candidateCounts));
        assertEquals("Job 39", text(row(list, 1), R.id.advertisementPosition));
        assertEquals("0/0", text(row(list, 1), R.id.candidateCounts));
        // the banner beside the list asks for an ad; the stand-in has none to fill it
        AdView banner = myAds.getView().findViewById(R.id.adBannerView);
        assertEquals(View.GONE, banner.getVisibility());

        // scrolling to the end loads the next page after the last ad_serial
        list.scrollToPosition(39);
        loaded(myAds, 41);
        assertEquals("Job 0", text(row(list, 40), R.id.advertisementPosition));
    }

    @Test
    public void createAnAdWithTheWizard() throws Exception {
        String[] ql = questionList("Kitchen interview");
        MainContentActivity main = start(MainContentActivity.class, new Intent());
        MyAdvertisementListFragment myAds = myAds(main);
        loaded(myAds, 0);

        shadowOf(main).clickMenuItem(R.id.action_menu_add);
        Intent wizardIntent = nextStarted(main);
        AddNewEditAdvertisementActivity wizard = start(AddNewEditAdvertisementActivity.class, wizardIntent);

        // 1: job title, work time, address and country
        type(wizard, R.id.input_jobtitle, "Cook");
        chooseWorkTime(wizard, "Part time");
        assertEquals("Part time", text(wizard, R.id.input_worktime));
        type(wizard, R.id.input_jobaddress, "Fő utca 1");
        type(wizard, R.id.input_jobzip, "6720");
        type(wizard, R.id.input_jobcity, "Szeged");
        chooseCountry(wizard, "Hungary");
        assertEquals("Hungary", text(wizard, R.id.input_jobcountry));
        next(wizard);

        // 2: advertiser name and logo
        type(wizard, R.id.input_advertiserName, "Szeged Bistro");
        Intent logoIntent = nextStartedAfterTap(wizard, R.id.input_logoChooser);
        LogoChooserActivity logos = start(LogoChooserActivity.class, logoIntent);
        RecyclerView logoGrid = loadedList(logos);
        logoGrid.findViewHolderForAdapterPosition(1).itemView.performClick();
        String logoId = ok(post("choosers/logos", auth())).getJSONArray("logo_list").getJSONObject(1).getString("logo_id");
        answer(wizard, logoIntent, logos);
        next(wizard);

        // 3: details
        type(wizard, R.id.input_advertisement_details, "Hot meals for 80 guests.");
        next(wizard);

        // 4: validity, question list, prioritising with price and balance
        assertEquals("Price of prioritizing the advertisement: 100 credits", text(wizard, R.id.priceDescriptionTextView));
        idleUntil(() -> text(wizard, R.id.balanceDescriptionTextView).equals("Your balance: 600 credits"));
        LocalDate validity = LocalDate.now().plusDays(10);
        wizard.findViewById(R.id.input_validity).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(validity.getYear(), validity.getMonthValue() - 1, validity.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        chooseQuestionList(wizard, "Kitchen interview");
        assertEquals("Kitchen interview", text(wizard, R.id.input_questionList));
        ((Switch) wizard.findViewById(R.id.prioritizeSwitch)).setChecked(true);
        wizard.findViewById(R.id.button_upload).performClick();
        assertEquals("The advertisement has been saved.", confirmAlert());
        assertTrue(wizard.isFinishing());
        answer(main, wizardIntent, wizard);

        // the new ad shows in My ads, and the server holds what the wizard took
        RecyclerView list = loaded(myAds, 1);
        assertEquals("Cook", text(row(list, 0), R.id.advertisementPosition));
        assertEquals("Szeged Bistro", text(row(list, 0), R.id.advertiserNameTextView));
        assertEquals("0/0", text(row(list, 0), R.id.candidateCounts));
        JSONObject ad = editData(myAds.listElements.get(0).getAdID());
        assertEquals("2", ad.getString("worktime_id"));
        assertEquals("Fő utca 1", ad.getString("address"));
        assertEquals("6720", ad.getString("address_postalcode"));
        assertEquals("HU", ad.getString("address_country_id"));
        assertEquals(logoId, ad.getString("logo_id"));
        assertEquals("Hot meals for 80 guests.", ad.getString("description"));
        assertEquals(validity.toString(), ad.getString("expiration"));
        assertEquals(ql[0], ad.getString("ql_id"));
        assertTrue(ad.getBoolean("flag_priority"));
        assertEquals(500, ok(post("credit/get-credit-info", auth())).getInt("credit"));
    }

    @Test
    public void editAnAdFromMyAds() throws Exception {
        String[] ql = questionList("Basics");
        String id = newAd("Baker", ql[0], true);
        MainContentActivity main = start(MainContentActivity.class, new Intent());
        MyAdvertisementListFragment myAds = myAds(main);
        RecyclerView list = loaded(myAds, 1);

        row(list, 0).findViewById(R.id.swipeEditButton).performClick();
        Intent wizardIntent = nextStarted(main);
        AddNewEditAdvertisementActivity wizard = start(AddNewEditAdvertisementActivity.class, wizardIntent);
        assertEquals("Baker", text(wizard, R.id.input_jobtitle));
        type(wizard, R.id.input_jobtitle, "Head baker");
        next(wizard);
        assertEquals("Dough Ltd", text(wizard, R.id.input_advertiserName));
        next(wizard);
        next(wizard);
        assertEquals("Basics", text(wizard, R.id.input_questionList));
        assertEquals("Save advertisement", text(wizard, R.id.button_upload));
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.prioritizedPriceContainerLayout).getVisibility());
        wizard.findViewById(R.id.button_upload).performClick();
        assertEquals("The advertisement has been saved.", confirmAlert());
        answer(main, wizardIntent, wizard);

        idleUntil(() -> !myAds.loading && "Head baker".equals(myAds.listElements.get(0).getAdPosition()));
        assertEquals(1, myAds.listElements.size());
        assertEquals("Head baker", text(row(list, 0), R.id.advertisementPosition));
        JSONObject ad = editData(id);
        assertEquals("Head baker", ad.getString("position"));
        assertEquals("Szeged", ad.getString("address_city"));
        assertEquals(ql[0], ad.getString("ql_id"));
        // the ad stays prioritised without paying again
        assertTrue(ad.getBoolean("flag_priority"));
        assertEquals(500, ok(post("credit/get-credit-info", auth())).getInt("credit"));
    }

    @Test
    public void duplicateAnAdFromMyAds() throws Exception {
        String[] ql = questionList("Basics");
        String original = newAd("Baker", ql[0], true);
        MainContentActivity main = start(MainContentActivity.class, new Intent());
        MyAdvertisementListFragment myAds = myAds(main);
        RecyclerView list = loaded(myAds, 1);

        row(list, 0).findViewById(R.id.swipeDuplicateButton).performClick();
        Intent wizardIntent = nextStarted(main);
        AddNewEditAdvertisementActivity wizard = start(AddNewEditAdvertisementActivity.class, wizardIntent);
        assertEquals("Baker", text(wizard, R.id.input_jobtitle));
        type(wizard, R.id.input_jobcity, "Pécs");
        next(wizard);
        next(wizard);
        next(wizard);
        assertFalse(((Switch) wizard.findViewById(R.id.prioritizeSwitch)).isChecked());
        wizard.findViewById(R.id.button_upload).performClick();
        assertEquals("The advertisement has been saved.", confirmAlert());
        answer(main, wizardIntent, wizard);

        loaded(myAds, 2);
        String copy = myAds.listElements.get(0).getAdID();
        assertNotEquals(original, copy);
        assertEquals("Baker", text(row(list, 0), R.id.advertisementPosition));
        JSONObject ad = editData(copy);
        assertEquals("Pécs", ad.getString("address_city"));
        assertEquals("Dough Ltd", ad.getString("company_name"));
        assertEquals(ql[0], ad.getString("ql_id"));
        // the copy is a new ad, not prioritised, and the original is as it was
        assertFalse(ad.getBoolean("flag_priority"));
        assertEquals("Szeged", editData(original).getString("address_city"));
        assertEquals(500, ok(post("credit/get-credit-info", auth())).getInt("credit"));
    }

    @Test
    public void deleteAnAdFromMyAds() throws Exception {
        String[] ql = questionList("Basics");
        newAd("Baker", ql[0], false);
        String kept = newAd("Cook", ql[0], false);
        MainContentActivity main = start(MainContentActivity.class, new Intent());
        MyAdvertisementListFragment myAds = myAds(main);
        RecyclerView list = loaded(myAds, 2);

        row(list, 1).findViewById(R.id.swipeDeleteButton).performClick();
        assertEquals("Are you sure you want to delete this advertisement?", confirmAlert());

        idleUntil(() -> myAds.mAdapter.getItemCount() == 1);
        assertEquals("Cook", text(row(list, 0), R.id.advertisementPosition));
        JSONArray left = ok(post("advertisement/list-advertiser", auth())).getJSONArray("ad_list");
        assertEquals(1, left.length());
        assertEquals(kept, left.getJSONObject(0).getString("ad_id"));
    }

    // ---- rules and error paths ----

    /** Each step's checks show their message and keep the step; a list the server refuses shows its reason. */
    @Test
    public void wizardKeepsTheStepOnAMissingField() throws Exception {
        questionList("Basics");
        String silent = ok(post("questionlist-new", auth().put("ql_name", "Silent").put("language_code", "en"))).getString("ql_id");
        ok(post("question-new", auth().put("ql_id", silent).put("question", "Why us?").put("answer_length_allowed_sec", 30)));
        AddNewEditAdvertisementActivity wizard = start(AddNewEditAdvertisementActivity.class, new Intent());

        assertEquals("Please enter the job title.", nextRefused(wizard, 0));
        type(wizard, R.id.input_jobtitle, "Cook");
        assertEquals("Please choose the work time.", nextRefused(wizard, 0));
        chooseWorkTime(wizard, "Full time");
        assertEquals("Please enter the city.", nextRefused(wizard, 0));
        type(wizard, R.id.input_jobcity, "Szeged");
        assertEquals("Please choose the country.", nextRefused(wizard, 0));
        chooseCountry(wizard, "Austria");
        next(wizard);

        assertEquals("Please enter the name of the employer.", nextRefused(wizard, 1));
        type(wizard, R.id.input_advertiserName, "Bistro");
        next(wizard);

        assertEquals("Please enter the details of the job.", nextRefused(wizard, 2));
        type(wizard, R.id.input_advertisement_details, "Hot meals.");
        next(wizard);

        wizard.findViewById(R.id.button_upload).performClick();
        assertEquals("Please choose a question list.", confirmAlert());
        // a list whose question has no video yet can be picked, but the server will not take it
        chooseQuestionList(wizard, "Silent");
        wizard.findViewById(R.id.button_upload).performClick();
        assertEquals("This question list cannot be chosen yet. Every question needs its video.", confirmAlert());
        assertFalse(wizard.isFinishing());
        assertEquals(0, ok(post("advertisement/list-advertiser", auth())).getJSONArray("ad_list").length());
    }

    // ---- driving the screens ----

    private static MyAdvertisementListFragment myAds(MainContentActivity main) throws InterruptedException {
        idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragmentContent) instanceof MyAdvertisementListFragment);
        return (MyAdvertisementListFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragmentContent);
    }

    /** The list once it holds this many ads and has laid out its rows. */
    private static RecyclerView loaded(MyAdvertisementListFragment f, int count) throws InterruptedException {
        idleUntil(() -> !f.loading && f.listElements.size() == count);
        RecyclerView list = f.recyclerView;
        idleUntil(() -> !list.isLayoutRequested() && list.getChildCount() > 0);
        return list;
    }

    /** A list screen's rows after its first page. */
    private static RecyclerView loadedList(Activity a) throws InterruptedException {
        GeneralGEEGListActivity<?> screen = (GeneralGEEGListActivity<?>) a;
        idleUntil(() -> !screen.loading && screen.recyclerView.getChildCount() > 0 && !screen.recyclerView.isLayoutRequested());
        return screen.recyclerView;
    }

    /** The row view at this position, scrolled into sight. */
    private static View row(RecyclerView list, int position) throws InterruptedException {
        list.scrollToPosition(position);
        idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null && !list.isLayoutRequested());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the first row of the list whose texts include this one. */
    private static void tapRowWithText(RecyclerView list, String wanted) throws InterruptedException {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            if (hasText(row, wanted)) {
                row.performClick();
                return;
            }
        }
        fail("no row shows " + wanted);
    }

    private static boolean hasText(View v, String wanted) {
        if (v instanceof TextView && wanted.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasText(((ViewGroup) v).getChildAt(i), wanted)) return true;
            }
        }
        return false;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The wizard's "Next" menu item, then the step it opens. */
    private static void next(AddNewEditAdvertisementActivity wizard) {
        int step = wizard.getSupportFragmentManager().getBackStackEntryCount();
        shadowOf(wizard).clickMenuItem(R.id.action_menu_next);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(step + 1, wizard.getSupportFragmentManager().getBackStackEntryCount());
    }

    /** "Next" on a step with a missing field: returns the alert's message; the step stays. */
    private static String nextRefused(AddNewEditAdvertisementActivity wizard, int step) throws InterruptedException {
        shadowOf(wizard).clickMenuItem(R.id.action_menu_next);
        String message = confirmAlert();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(step, wizard.getSupportFragmentManager().getBackStackEntryCount());
        return message;
    }

    /** Waits for the latest alert (not a progress dialog), presses its positive button, returns its message. */
    private static String confirmAlert() throws InterruptedException {
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    private static Intent nextStartedAfterTap(Activity a, int id) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // past the single-click guard
        a.findViewById(id).performClick();
        return nextStarted(a);
    }

    /** Hands the chooser's result back to the screen that started it. */
    private static void answer(Activity host, Intent started, Activity chooser) {
        assertTrue(chooser.isFinishing());
        shadowOf(host).receiveResult(started, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Step one's work time field: the list from choosers/worktimes in a dialog. */
    private static void chooseWorkTime(AddNewEditAdvertisementActivity wizard, String name) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        wizard.findViewById(R.id.input_worktime).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView items = findListView(dialog.getWindow().getDecorView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            View item = items.getAdapter().getView(i, null, items);
            if (hasText(item, name)) {
                items.performItemClick(item, i, items.getAdapter().getItemId(i));
                assertFalse(dialog.isShowing());
                return;
            }
        }
        fail("no work time " + name);
    }

    private static ListView findListView(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = findListView(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Step one's country field: SearchCategoryElementListActivity with choosers/countries. */
    private static void chooseCountry(AddNewEditAdvertisementActivity wizard, String name) throws InterruptedException {
        Intent started = nextStartedAfterTap(wizard, R.id.input_jobcountry);
        SearchCategoryElementListActivity countries = start(SearchCategoryElementListActivity.class, started);
        tapRowWithText(loadedList(countries), name);
        answer(wizard, started, countries);
    }

    /** Step four's question list field: language, then the list, then its questions' "select". */
    private static void chooseQuestionList(AddNewEditAdvertisementActivity wizard, String name) throws InterruptedException {
        Intent languageIntent = nextStartedAfterTap(wizard, R.id.input_questionList);
        APILanguageChooserActivity languages = start(APILanguageChooserActivity.class, languageIntent);
        tapRowWithText(loadedList(languages), "English");

        Intent listsIntent = nextStarted(languages);
        QuestionListChooserActivity lists = start(QuestionListChooserActivity.class, listsIntent);
        tapRowWithText(loadedList(lists), name);

        Intent questionsIntent = nextStarted(lists);
        QuestionListQuestionsActivity questions = start(QuestionListQuestionsActivity.class, questionsIntent);
        row(loadedList(questions), 0).findViewById(R.id.selectQuestionListButton).performClick();

        answer(lists, questionsIntent, questions);
        answer(languages, listsIntent, lists);
        answer(wizard, languageIntent, languages);
    }

    // ---- setup through the server ----

    private JSONObject auth() throws Exception {
        return new JSONObject().put("session_id", session);
    }

    private static JSONObject ok(JSONObject reply) throws Exception {
        assertEquals(reply.toString(), 0, reply.getInt("status_code"));
        return reply;
    }

    /** A list an ad can use: one question with its video. Returns the list's and the question's id. */
    private String[] questionList(String name) throws Exception {
        String ql = ok(post("questionlist-new", auth().put("ql_name", name).put("language_code", "en"))).getString("ql_id");
        String question = ok(post("question-new", auth().put("ql_id", ql).put("question", "Why us?")
                .put("answer_length_allowed_sec", 30))).getString("question_id");
        upload(session, "question-video-upload-get-url", question);
        return new String[]{ql, question};
    }

    private String newAd(String position, String ql, boolean prioritized) throws Exception {
        return ok(post("ad-new", auth().put("position", position).put("worktime_id", "1").put("address_city", "Szeged")
                .put("address_country_id", "HU").put("company_name", "Dough Ltd").put("description", "Bread at dawn.")
                .put("expiration", LocalDate.now().plusDays(5).toString()).put("ql_id", ql)
                .put("flag_priority", prioritized))).getString("ad_id");
    }

    private JSONObject editData(String adId) throws Exception {
        return ok(post("ad-get-edit", auth().put("ad_id", adId)));
    }

    /** A new job seeker answers the question and applies; returns the application's id as the advertiser sees it. */
    private String apply(String adId, String question) throws Exception {
        String seeker = ok(post("user-registration", new JSONObject().put("email", uniqueEmail()).put("psw", "password1")
                .put("first_name", "Ben").put("last_name", "Seeker"))).getString("session_id");
        String answer = upload(seeker, "answer-get-upload-url", question).getString("answer_id");
        ok(post("application/step-2", new JSONObject().put("session_id", seeker).put("ad_id", adId)
                .put("answers", new JSONArray().put(new JSONObject().put("question_id", question).put("answer_id", answer)))));
        JSONArray candidates = ok(post("candidate-list", auth().put("ad_id", adId))).getJSONArray("candidate_list");
        return candidates.getJSONObject(candidates.length() - 1).getString("application_id");
    }

    /** Uploads a video for the question to the link the command hands out. */
    private static JSONObject upload(String session, String urlCommand, String question) throws Exception {
        String url = ok(post(urlCommand, new JSONObject().put("session_id", session))).getString("upload_url");
        String boundary = "----b" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String[][] fields = {{"session_id", session}, {"question_id", question}, {"duration_in_sec", "5"}};
        for (String[] f : fields) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"video\"; filename=\"v.mp4\"\r\n"
                + "Content-Type: video/mp4\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(new byte[]{1, 2, 3, 4});
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.toByteArray());
        }
        try (InputStream is = c.getInputStream()) {
            return ok(new JSONObject(new String(is.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }
}
