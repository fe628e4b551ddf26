/*
 * Drives the job seeker's screens under Robolectric against a test server: each test gets fresh
 * accounts, creates question lists, ads, answers and CVs straight through server posts, then
 * starts activities, taps their views and passes results between them through shadows. Outcomes
 * are checked both on screen and by querying the server, often as the advertiser who sees the
 * application. Outside parts are played by helpers: the third-party sign-in page is filled in and
 * posted over HTTP, the system download service writes the file and broadcasts completion, and a
 * PDF viewer is registered with the package manager. List screens are reached by clicking a drawer
 * position and waiting until the replacing fragment has loaded.
 */
package com.sylera.geegjob;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.VideoView;

import com.sylera.geegjob.models.AdQuestion;
import com.sylera.geegjob.models.AdQuestionAnswer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 6, jobs 5-8, the job seeker: the LinkedIn profile sent with an application, the CVs, the
 * sent applications and the answered question lists. Question lists and ads are made in setup by
 * an advertiser through the server, answers uploaded as the recording screen uploads them.
 */
@Config(qualifiers = "w360dp-h1400dp")
public class ResumesApplicationsTest extends AppTest {

    /** Drawer positions of the job-seeker menu (MainContentActivity.generateUserMenu). */
    private static final int MENU_ADVERTISEMENTS = 1, MENU_SENTADS = 3, MENU_RESUMES = 4, MENU_ANSWEREDQUESTIONLISTS = 5;

    /** The list each drawer entry shows. */
    private static final Class<?>[] MENU_LISTS = {null, AdvertisementListFragment.class, null,
            SentJobInterviewsFragment.class, ResumesListFragment.class, AnsweredQuestionListsFragment.class};

    /**
     * The CV's bytes are only compared, never parsed: after the in-app download and after the
     * advertiser fetches cv_url, any change to them on the way through upload and download fails
     * the byte-for-byte assertion.
     */
    private static final byte[] CV = "%PDF-1.4 Anna Test, baker".getBytes(StandardCharsets.UTF_8);

    /**
     * The value newAccount returns for the advertiser, passed to auth(...) whenever a server call
     * must be made as that account.
     */
    private String advertiser;
    /**
     * The value signUp returns for the job seeker, passed to auth(...) for that account's server
     * calls.
     */
    private String seeker;
    /**
     * Kept because the add-CV screen prefills this address and the upload link is looked up among
     * the mails sent to it.
     */
    private String seekerEmail;

    /**
     * Runs before every test, so each test starts with two new accounts under unique addresses and
     * sees only the ads, answers, CVs and applications it creates itself.
     */
    @Before
    public void accounts() throws Exception {
        advertiser = newAccount(uniqueEmail(), "Ada", "Boss");
        seekerEmail = uniqueEmail();
        seeker = signUp(seekerEmail, "password1");
    }

    // ---- job 5: the LinkedIn profile goes with the application ----

    @Test
    public void linkedInProfileGoesWithTheApplicationAndIsKept() throws Exception {
        // For n question titles the helper returns n+1 ids: the question ids in order, then the
        // list's id last. Here q[0] is the question and q[1] the list the ad uses.
        String[] q = questionList(advertiser, "Interview", "Why us?");
        String ad = newAd(adForm(advertiser, "Baker", q[1]));
        // The third argument is the answer's length in seconds; the answered-list screen shows it
        // as mm:ss, so 5 appears as 00:05.
        uploadAnswer(seeker, q[0], 5);
        SendInterviewActivity send = openSend(ad);
        ((Switch) send.findViewById(R.id.linkedinShareSwitch)).setChecked(true);
        // With the share switch on, sending first starts the sign-in screen instead of posting the
        // application.
        tap(send.findViewById(R.id.button_send_interview));

        // The login screen is built from the intent the send screen started.
        LinkedInLoginActivity login = open(send, LinkedInLoginActivity.class);
        // The returned redirect carries the state and code parameters the login screen checks.
        String redirect = signInToLinkedIn(login, "anna@mail.example");
        // The redirect has to go through the WebView's client, since that is where the login
        // screen reads it.
        handRedirect(login, redirect);
        // The code exchange runs asynchronously, so the screen finishes only some time after the
        // redirect is handed over.
        idleUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        Intent profile = shadowOf(login).getResultIntent();
        String id = profile.getStringExtra("publicProfileID");
        String link = profile.getStringExtra("publicProfileLink");
        assertNotNull(id);
        assertNotNull(link);

        // The profile is handed back to the send screen as the system would deliver the sign-in
        // result; the send screen then posts the application.
        shadowOf(send).receiveResult(login.getIntent(), Activity.RESULT_OK, profile);
        assertEquals("Your application has been sent.", alertMessage());
        // Read back as the advertiser, so the check covers what the server stored, not only what
        // the screen sent.
        JSONObject candidate = candidate(ad);
        assertEquals(id, candidate.getString("linkedin_id"));
        assertEquals(link, candidate.getString("linkedin_publicprofile"));

        // The next application sends the kept profile without signing in again.
        String next = newAd(adForm(advertiser, "Baker", q[1]));
        // A second application to a new ad: the switch starts checked because the profile was
        // kept, and no sign-in screen is started.
        SendInterviewActivity again = openSend(next);
        assertTrue(((Switch) again.findViewById(R.id.linkedinShareSwitch)).isChecked());
        tap(again.findViewById(R.id.button_send_interview));
        assertEquals("Your application has been sent.", alertMessage());
        // No started activity proves the kept profile was used instead of a new sign-in.
        assertNull(shadowOf(again).getNextStartedActivity());
        assertEquals(id, candidate(next).getString("linkedin_id"));
    }

    @Test
    public void linkedInSignInWithAForeignStateOrAnUnknownCodeEndsInAnError() throws Exception {
        // Started with an empty intent, so there is no caller and the result code stays whatever
        // the screen sets.
        LinkedInLoginActivity login = start(LinkedInLoginActivity.class, new Intent());
        String redirect = signInToLinkedIn(login, "anna@mail.example");
        // The regex swaps only the state value, stopping at the next '&'; the screen must reject a
        // state it did not issue even though the code is genuine.
        handRedirect(login, redirect.replaceAll("state=[^&]*", "state=linkedin0123456789"));
        assertEquals(login.getString(R.string.error_during_linkedin_login), confirmAlert());
        assertTrue(login.isFinishing());

        LinkedInLoginActivity second = start(LinkedInLoginActivity.class, new Intent());
        redirect = signInToLinkedIn(second, "anna@mail.example");
        // Here the state stays valid and only the code is replaced, so the failure has to come
        // from exchanging the code with the server.
        handRedirect(second, redirect.replaceAll("code=[^&]*", "code=forged"));
        assertEquals(second.getString(R.string.error_during_linkedin_login), confirmAlert());
        assertTrue(second.isFinishing());
        // A failed sign-in finishes with RESULT_CANCELED, which the send screen would read as no
        // profile.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(second).getResultCode());
    }

    // ---- job 6: CVs ----

    @Test
    public void cvUploadedFromTheMailedLinkIsListedOpenedAndDeleted() throws Exception {
        MainContentActivity main = openMenu(MENU_RESUMES);
        // With no CVs the list's first row is a header carrying the empty-list text rather than a
        // CV row.
        assertEquals(main.getString(R.string.emptylist_header_resumes), rowText(list(main), 0, R.id.headerTitleTextView));

        // The add screen asks the server to mail an upload link to the profile's address.
        shadowOf(main).clickMenuItem(R.id.action_menu_add);
        AddResumeActivity add = open(main, AddResumeActivity.class);
        // The address field is filled asynchronously from the profile, so the test waits until it
        // holds the seeker's address.
        idleUntil(() -> text(add, R.id.input_email).equals(seekerEmail));
        tap(add.findViewById(R.id.sendEmailButton));
        // The confirmation names the address the link was mailed to, and the screen closes after
        // it.
        assertTrue(confirmAlert().contains(seekerEmail));
        assertTrue(add.isFinishing());

        // From the mail, the person uploads the CV through the link's form.
        String link = lastMailTo(seekerEmail).getString("link");
        // A plain GET of the mailed link returns an HTML page with the upload form.
        assertTrue(new String(get(link), StandardCharsets.UTF_8).contains("<form"));
        // A multipart post with no extra fields and a single file part named cv, as the form would
        // send it.
        ok(postForm(link, new String[0][], "cv", "anna-cv.pdf", "application/pdf", CV));

        // Reopening the drawer entry replaces the fragment, which reloads the list and picks up
        // the new CV.
        openDrawer(main, MENU_RESUMES);
        assertEquals("anna-cv.pdf", rowText(list(main), 0, R.id.resumeFileNameTextView));

        // "Show" downloads it into Downloads and offers the apps that view it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without an activity that handles ACTION_VIEW for application/pdf, the chooser would have
        // nothing to offer.
        pdfViewerInstalled();
        tap(row(list(main), 0).findViewById(R.id.showFileButton));
        // The download has to be completed before the screen starts the chooser, since it reacts
        // to the completion broadcast.
        downloadAsTheSystemDoes(main);
        Intent chooser = nextStarted(main);
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("anna-cv.pdf", view.getData().getLastPathSegment());
        // The viewer's URI points at the downloaded file, and its contents must equal what was
        // uploaded.
        assertArrayEquals(CV, Files.readAllBytes(new File(view.getData().getPath()).toPath()));

        // Swiped away, it is gone from the server too.
        tap(row(list(main), 0).findViewById(R.id.swipeDeleteButton));
        // Deletion goes through the server asynchronously; the adapter empties only after it
        // returns.
        idleUntil(() -> shown(main).mAdapter.itemList.isEmpty());
        // The server's own CV list confirms the delete, not just the screen.
        assertEquals(0, ok(post("cv-list", auth(seeker))).getJSONArray("cv_list").length());
    }

    @Test
    public void chosenCvGoesWithTheApplication() throws Exception {
        String[] q = questionList(advertiser, "Interview", "Why us?");
        String ad = newAd(adForm(advertiser, "Baker", q[1]));
        uploadAnswer(seeker, q[0], 5);
        // Two CVs, so selecting one is a real choice and the unchosen one can be checked as
        // unselected.
        uploadCv(seeker, seekerEmail, "old-cv.pdf", "%PDF old".getBytes(StandardCharsets.UTF_8));
        uploadCv(seeker, seekerEmail, "anna-cv.pdf", CV);
        SendInterviewActivity send = openSend(ad);
        // The attached-CV label stays hidden until a CV is chosen.
        assertEquals(View.GONE, send.findViewById(R.id.attachedCVTextView).getVisibility());

        tap(send.findViewById(R.id.attachCVLinearLayout));
        // Built through a controller so the same screen can be recreated below.
        ActivityController<ResumeSelectActivity> choosing = Robolectric.buildActivity(ResumeSelectActivity.class, nextStarted(send)).setup();
        tap(row(resumes(choosing.get()), "anna-cv.pdf").findViewById(R.id.selectedResumeToggleButton));
        // Turned meanwhile, the screen keeps the choice.
        ResumeSelectActivity select = choosing.recreate().get();
        assertTrue(((ToggleButton) row(resumes(select), "anna-cv.pdf").findViewById(R.id.selectedResumeToggleButton)).isChecked());
        // Pressing home sets the screen's result holding the chosen CV.
        select.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // The select screen's result is delivered to the send screen, which then shows the chosen
        // file's name.
        shadowOf(send).receiveResult(select.getIntent(), shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertEquals("anna-cv.pdf", text(send, R.id.attachedCVTextView));

        // Opened again, the choice shows.
        tap(send.findViewById(R.id.attachCVLinearLayout));
        // The second select screen gets the current choice from the send screen's intent, so the
        // chosen CV is shown checked.
        RecyclerView again = resumes(open(send, ResumeSelectActivity.class));
        assertTrue(((ToggleButton) row(again, "anna-cv.pdf").findViewById(R.id.selectedResumeToggleButton)).isChecked());
        assertFalse(((ToggleButton) row(again, "old-cv.pdf").findViewById(R.id.selectedResumeToggleButton)).isChecked());

        tap(send.findViewById(R.id.button_send_interview));
        assertEquals("Your application has been sent.", alertMessage());
        // Downloading cv_url from the advertiser's view of the application returns exactly the
        // chosen CV's bytes.
        assertArrayEquals(CV, get(candidate(ad).getString("cv_url")));
    }

    @Test
    public void cvMailNeedsAValidAddress() throws Exception {
        AddResumeActivity add = start(AddResumeActivity.class, new Intent());
        idleUntil(() -> text(add, R.id.input_email).equals(seekerEmail));
        // Whitespace only is treated as missing, which gives a different message from a malformed
        // address.
        type(add, R.id.input_email, " ");
        tap(add.findViewById(R.id.sendEmailButton));
        assertEquals(add.getString(R.string.err_msg_missing_email), alertMessage());
        // An address without '@' is present but rejected as malformed.
        type(add, R.id.input_email, "anna.example.com");
        tap(add.findViewById(R.id.sendEmailButton));
        assertEquals(add.getString(R.string.err_msg_notvalid_email), alertMessage());
        assertFalse(add.isFinishing());
        // Neither attempt may reach the server, so no mail exists for that address.
        assertNull(lastMailTo("anna.example.com"));
    }

    // ---- job 7: sent applications ----

    @Test
    public void sentApplicationOpensItsAdAndPlaysTheInterview() throws Exception {
        // Two questions: q[0] and q[1] are question ids and q[2] is the list.
        String[] q = questionList(advertiser, "Interview", "Why us?", "Your last job?");
        String ad = newAd(adForm(advertiser, "Baker", q[2]));
        JSONObject first = uploadAnswer(seeker, q[0], 5);
        JSONObject second = uploadAnswer(seeker, q[1], 8);
        // The application is posted straight to the server's second step, skipping the send
        // screen, with one answer per question in list order.
        ok(post("application/step-2", auth(seeker).put("ad_id", ad).put("answers", new JSONArray()
                .put(new JSONObject().put("question_id", q[0]).put("answer_id", first.getString("answer_id")))
                .put(new JSONObject().put("question_id", q[1]).put("answer_id", second.getString("answer_id"))))));

        MainContentActivity main = openMenu(MENU_SENTADS);
        assertEquals("Baker", rowText(list(main), 0, R.id.advertisementPositionTextView));
        // Clicking a sent application opens its ad in a read-only form.
        row(list(main), 0).performClick();
        AdvertisementDetailActivity detail = open(main, AdvertisementDetailActivity.class);
        // The container becomes visible only after the ad has loaded from the server.
        idleUntil(() -> detail.findViewById(R.id.wholeContainer).getVisibility() == View.VISIBLE);
        assertEquals("Bread at dawn.", text(detail, R.id.advertisementDetailTextView));
        // For an ad already applied to, both the apply button and the favourite controls are
        // hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.applyForJobInterviewButton).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.deleteFavoriteContainerLayout).getVisibility());

        tap(detail.findViewById(R.id.playTheInterviewButton));
        SentApplicationAnswersActivity player = open(detail, SentApplicationAnswersActivity.class);
        VideoView video = player.findViewById(R.id.videoView);
        // The counter reads current/total, 1-based: the first of two answers shows 1/2.
        idleUntil(() -> text(player, R.id.videoCountTextView).equals("1/2"));
        assertEquals("Why us?", text(player, R.id.questionTitleTextView));
        assertEquals(first.getString("answer_video_url"), shadowOf(video).getVideoURIString());
        // On the first answer there is nothing to go back to, so the arrow is invisible rather
        // than gone.
        assertEquals(View.INVISIBLE, player.findViewById(R.id.previousVideoImageView).getVisibility());

        // A finished answer goes on to the next; the arrow goes back.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        // The completion listener advances to the next answer, updating counter, title and video
        // together.
        assertEquals("2/2", text(player, R.id.videoCountTextView));
        assertEquals("Your last job?", text(player, R.id.questionTitleTextView));
        assertEquals(second.getString("answer_video_url"), shadowOf(video).getVideoURIString());
        // The back arrow returns to the first answer and its video.
        tap(player.findViewById(R.id.previousVideoImageView));
        assertEquals("1/2", text(player, R.id.videoCountTextView));
        assertEquals(first.getString("answer_video_url"), shadowOf(video).getVideoURIString());
    }

    @Test
    public void sentApplicationWithoutAnswersShowsNone() throws Exception {
        // With a single question, index 1 is the list's id.
        String ad = newAd(adForm(advertiser, "Baker", questionList(advertiser, "Interview", "Why us?")[1]));
        // Sent with no answer, the server lists it with an empty answer list.
        ok(post("application/step-2", auth(seeker).put("ad_id", ad).put("answers", new JSONArray())));
        MainContentActivity main = openMenu(MENU_SENTADS);
        row(list(main), 0).performClick();
        AdvertisementDetailActivity detail = open(main, AdvertisementDetailActivity.class);
        idleUntil(() -> detail.findViewById(R.id.wholeContainer).getVisibility() == View.VISIBLE);
        tap(detail.findViewById(R.id.playTheInterviewButton));
        SentApplicationAnswersActivity player = open(detail, SentApplicationAnswersActivity.class);
        // With no answers the counter shows 0/0 and the screen stays open.
        idleUntil(() -> text(player, R.id.videoCountTextView).equals("0/0"));
        assertFalse(player.isFinishing());
    }

    // ---- job 8: answered question lists ----

    @Test
    public void answeredListReRecordsAndDeletesAnswers() throws Exception {
        String[] q = questionList(advertiser, "Interview", "Why us?", "Your last job?");
        // Two answers to the first question (5 s then 7 s) and one to the second; only the first
        // one's id is kept for the server check.
        String kept = uploadAnswer(seeker, q[0], 5).getString("answer_id");
        uploadAnswer(seeker, q[0], 7);
        uploadAnswer(seeker, q[1], 9);

        MainContentActivity main = openMenu(MENU_ANSWEREDQUESTIONLISTS);
        assertEquals("Interview", rowText(list(main), 0, R.id.questionTitleTextView));
        row(list(main), 0).performClick();
        AnsweredQuestionListsDetailActivity detail = open(main, AnsweredQuestionListsDetailActivity.class);
        idleUntil(() -> !detail.loading && durations(detail).size() == 3);
        // Answers are grouped by question in list order, newest first within a question: 7 s
        // before 5 s for the first, then 9 s.
        assertEquals(Arrays.asList("00:07", "00:05", "00:09"), durations(detail));

        // Tapping a question records a new answer to that question alone.
        row(list(detail), "Why us?").performClick();
        // Tapping a question row starts the recording screen.
        Intent record = nextStarted(detail);
        assertEquals(RecordAnswerQuestionActivity.class.getName(), record.getComponent().getClassName());
        // The questions extra holds only the tapped question, so the recording covers that one
        // alone.
        List<AdQuestion> asked = (List<AdQuestion>) record.getSerializableExtra("questions");
        assertEquals(1, asked.size());
        assertEquals(q[0], asked.get(0).getQuestionID());
        // No advertisement extra, so the recording is not part of an application.
        assertFalse(record.hasExtra("advertisement"));
        // The new 3 s answer is handed back and placed at the front of its question's answers.
        AdQuestionAnswer recorded = handBackRecorded(detail, record, uploadAnswer(seeker, q[0], 3));
        assertEquals(Arrays.asList("00:03", "00:07", "00:05", "00:09"), durations(detail));

        // An answer is swiped away.
        tap(row(list(detail), "00:07").findViewById(R.id.swipeDeleteButton));
        // The swiped 7 s answer disappears once the server confirms the delete.
        idleUntil(() -> durations(detail).equals(Arrays.asList("00:03", "00:05", "00:09")));
        // Queried by list id q[2]; the first entry is the first question, and its answers must be
        // the new 3 s one, then the kept 5 s one.
        JSONArray answers = ok(post("questions-answers", auth(seeker).put("questionlist_id", q[2])))
                .getJSONArray("question_list").getJSONObject(0).getJSONArray("answers");
        assertEquals(2, answers.length());
        assertEquals(recorded.getAnswerID(), answers.getJSONObject(0).getString("answer_id"));
        assertEquals(kept, answers.getJSONObject(1).getString("answer_id"));

        // An answer recorded after the delete, in the same screen: the deleted one does not come back.
        row(list(detail), "Your last job?").performClick();
        handBackRecorded(detail, nextStarted(detail), uploadAnswer(seeker, q[1], 4));
        assertEquals(Arrays.asList("00:03", "00:05", "00:04", "00:09"), durations(detail));
    }

    // ---- LinkedIn's pages, as the person goes through them ----

    /** Fills in and sends the sign-in page the activity's WebView loaded; returns the page's redirect. */
    private static String signInToLinkedIn(LinkedInLoginActivity login, String email) throws Exception {
        WebView web = login.findViewById(R.id.webView);
        String page = shadowOf(web).getLastLoadedUrl();
        // The page must come from the test server's sign-in address; the URL doubles as the
        // assertion message.
        assertTrue(page, page.startsWith(server.linkedInUrl()));
        String html = new String(get(page), StandardCharsets.UTF_8);
        StringBuilder form = new StringBuilder("email=" + URLEncoder.encode(email, "UTF-8"));
        // Collects every hidden input by name and value, so tokens the page embeds are posted back
        // with the address. The pattern expects the attributes in the order type, name, value.
        Matcher hidden = Pattern.compile("type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(html);
        while (hidden.find()) {
            form.append('&').append(hidden.group(1)).append('=').append(URLEncoder.encode(hidden.group(2), "UTF-8"));
        }
        // The form is posted back to the same page URL it was read from.
        HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
        // Redirects are not followed, so the 302's Location header, the redirect to the app, can
        // be returned.
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream os = c.getOutputStream()) {
            os.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    /** The WebView hands the redirect to its client before loading it. */
    private static void handRedirect(LinkedInLoginActivity login, String url) {
        WebView web = login.findViewById(R.id.webView);
        // The client must return true, meaning it handles the redirect itself instead of letting
        // the WebView load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
    }

    // ---- the device ----

    /** An app that views PDF files. */
    private static void pdfViewerInstalled() {
        // A viewer component in a package of its own, outside the app, so the chooser has a
        // separate target to list.
        ComponentName viewer = new ComponentName("com.example.pdfviewer", "com.example.pdfviewer.ViewActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        try {
            filter.addDataType("application/pdf");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // The type is well formed, so this only turns the checked exception into a failing
            // assertion.
            throw new AssertionError(e);
        }
        // The activity is registered first so the filter has an activity to attach to.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    /** The system's download service: fetches the enqueued download into its file and reports it done. */
    private static void downloadAsTheSystemDoes(Activity a) throws Exception {
        DownloadManager manager = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        // An unfiltered query lists every download; the first row is taken, so exactly the one the
        // show button enqueued is expected.
        Cursor queued = manager.query(new DownloadManager.Query());
        assertTrue(queued.moveToFirst());
        long id = queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID));
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
        File file = new File(request.getDestination().getPath());
        // The destination directory may not exist in the test file system, so it is created first.
        file.getParentFile().mkdirs();
        // The bytes come from the server at the request's URI, as the real service would fetch
        // them.
        Files.write(file.toPath(), get(request.getUri().toString()));
        // The status is set before the broadcast, so the app sees a successful download when it
        // queries.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The broadcast carries the download id, which the app's receiver matches against the
        // download it enqueued.
        a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Lets the receiver and whatever it posts run.
        idle();
    }

    // ---- the screens ----

    /** The job seeker's main screen, as LoginActivity leaves it, showing this drawer entry. */
    private MainContentActivity openMenu(int position) throws InterruptedException {
        // The saved user name and the role are what login would leave; the main screen builds the
        // job-seeker menu from them.
        defaults().edit().putString("username", "Anna Test").commit();
        setRole("jobseeker");
        MainContentActivity main = start(MainContentActivity.class, new Intent());
        // The main screen first shows the advertisement list; waiting with no earlier fragment
        // lets it load before the drawer is used.
        waitForList(main, MENU_ADVERTISEMENTS, null);
        openDrawer(main, position);
        return main;
    }

    private static void openDrawer(MainContentActivity main, int position) throws InterruptedException {
        ListView drawer = main.findViewById(R.id.navList);
        Fragment before = shown(main);
        // No row view is needed; the position is passed as both position and id.
        drawer.performItemClick(null, position, position);
        // The fragment shown before the click is passed on so the wait can tell when it has been
        // replaced.
        waitForList(main, position, before);
    }

    @SuppressWarnings("unchecked")
    private static GeneralGEEGListFragment<Object> shown(MainContentActivity main) {
        // The cast is unchecked; a missing fragment gives null, which fails the instance check in
        // the wait.
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.fragmentContent);
        return (GeneralGEEGListFragment<Object>) f;
    }

    /** Waits until a new list of the drawer entry replaces the one before, loaded and laid out. */
    private static void waitForList(MainContentActivity main, int position, Fragment before) throws InterruptedException {
        // Position must be one with a class in MENU_LISTS (1, 3, 4 or 5). All four conditions are
        // needed: a new fragment, of the right list type, with its view created, and done loading.
        idleUntil(() -> shown(main) != before && MENU_LISTS[position].isInstance(shown(main)) && shown(main).getView() != null
                && !shown(main).loading);
        // After loading, a further idle lets the RecyclerView lay out its rows before they are
        // read.
        idle();
    }

    /** The send screen for the ad, as the interview screen opens it, with the profile filled in. */
    private SendInterviewActivity openSend(String ad) throws Exception {
        // The questions are built from the server's first step, as the interview screen would pass
        // them on.
        JSONArray served = stepOneQuestions(seeker, ad);
        ArrayList<AdQuestion> questions = new ArrayList<>();
        for (int i = 0; i < served.length(); i++) {
            AdQuestion question = new AdQuestion();
            // A question that fails to load from its JSON stops the test here instead of reaching
            // the send screen.
            assertTrue(question.loadJSON(served.getJSONObject(i)));
            questions.add(question);
        }
        SendInterviewActivity send = start(SendInterviewActivity.class,
                new Intent().putExtra("advertisement", advertisement(seeker, ad)).putExtra("questions", questions));
        // The name fields fill asynchronously from the profile; a filled first name means the
        // screen is ready.
        idleUntil(() -> text(send, R.id.input_first_name).equals("Anna"));
        return send;
    }

    /** The CV list of the select screen, loaded. */
    private static RecyclerView resumes(ResumeSelectActivity select) throws InterruptedException {
        // The select screen holds its CV list in a fragment found by this tag.
        ResumesListFragment f = (ResumesListFragment) select.getSupportFragmentManager().findFragmentByTag("resumeFragmentTag");
        // Waits for a non-empty list, so this needs at least one uploaded CV or the wait does not
        // end.
        idleUntil(() -> f.getView() != null && !f.loading && !f.mAdapter.itemList.isEmpty());
        idle();
        return list(select);
    }

    /** The recording screen, started for one question, hands back the answer it uploaded for it. */
    @SuppressWarnings("unchecked")
    private static AdQuestionAnswer handBackRecorded(Activity detail, Intent record, JSONObject uploaded) {
        AdQuestionAnswer recorded = new AdQuestionAnswer();
        // The answer is built from the upload response and tied to the one question the recording
        // was started for.
        recorded.loadJSON(uploaded);
        recorded.setAdQuestion(((List<AdQuestion>) record.getSerializableExtra("questions")).get(0));
        // Returned as an ArrayList under recordedAnswers, the extra the detail screen reads its
        // new answers from.
        shadowOf(detail).receiveResult(record, Activity.RESULT_OK,
                new Intent().putExtra("recordedAnswers", new ArrayList<>(Arrays.asList(recorded))));
        idle();
        return recorded;
    }

    private static String rowText(RecyclerView rows, int position, int id) throws InterruptedException {
        return ((TextView) row(rows, position).findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Advances the main looper 400 ms, running every task posted within that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    // ---- setup through the server ----

    /** The application as the advertiser's candidate screen loads it. */
    private JSONObject candidate(String ad) throws Exception {
        // The last candidate in the list is taken; in these tests each ad gets a single
        // application, so it is that application.
        JSONArray candidates = ok(post("candidate-list", auth(advertiser).put("ad_id", ad))).getJSONArray("candidate_list");
        String application = candidates.getJSONObject(candidates.length() - 1).getString("application_id");
        // Full details of the application as the advertiser's candidate screen loads them,
        // including the sign-in profile and cv_url.
        return ok(post("candidate-get", auth(advertiser).put("application_id", application)));
    }
}
