/*
 * Robolectric tests that drive the job application screens against a live server, with accounts
 * made through the base class. The tests cover the interview list, the camera recorder, the
 * per-question answer list and the send form, and check the server's state over its API after each
 * step. Activities are started one at a time: the intent each screen starts is taken with
 * nextStarted and started by hand, and results are handed back with receiveResult. The device
 * helper stubs cameras, permissions and media, and must run before any recorder screen that should
 * find a camera. The recordOne helper steps the main looper to get through the count-down and the
 * recording timer.
 */
package com.sylera.geegjob;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.VideoView;

import com.facebook.AccessToken;
import com.facebook.StandInFacebookUser;
import com.sylera.geegjob.helpers.Helpers;
import com.sylera.geegjob.models.AdQuestion;
import com.sylera.geegjob.models.AdQuestionAnswer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6, jobs 1-4: a job seeker answers an ad's interview questions on video and applies. */
@Config(qualifiers = "w360dp-h1400dp")
public class ApplyTest extends AppTest {

    /** What the host's camera writes for a recording. */
    private static final byte[] RECORDED = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'};

    /**
     * The advertiser owns the ads and question lists. The seeker applies; the helpers below hold
     * the seeker's id and use it implicitly.
     */
    private String advertiser;
    private String seeker;
    /**
     * Kept because the send screen's e-mail field is expected to be prefilled with it, and because
     * it is needed again to upload a CV.
     */
    private String seekerEmail;

    /**
     * Runs before every test, so each test gets two fresh accounts and no answers, ads or CVs from
     * other tests.
     */
    @Before
    public void accounts() throws Exception {
        advertiser = newAccount(uniqueEmail(), "Ada", "Boss");
        seekerEmail = uniqueEmail();
        seeker = signUp(seekerEmail, "password1");
    }

    // ---- job 1: the ad's interview ----

    @Test
    public void interviewListsQuestionsWithTheirDefaultAnswers() throws Exception {
        // q holds one entry per question, in order, and a last entry that adForm takes. The later
        // assertion that the recorder gets q[1] for "Your last job?" relies on this order.
        String[] q = questionList(advertiser, "Interview", "Why us?", "Your last job?");
        String ad = newAd(adForm(advertiser, "Baker", q[2]));
        // Two answers to the same question, 7 s and 12 s long. The assertions below show that only
        // the 12 s one, uploaded second, is listed as the default.
        uploadAnswer(seeker, q[0], 7);
        uploadAnswer(seeker, q[0], 12);

        AdvertisementDetailActivity detail = start(AdvertisementDetailActivity.class,
                new Intent().putExtra("advertisement", advertisement(seeker, ad)));
        tap(detail.findViewById(R.id.applyForJobInterviewButton));
        ApplyForJobActivity apply = open(detail, ApplyForJobActivity.class);
        // The list loads asynchronously, so the looper runs until the last question appears.
        idleUntil(() -> texts(list(apply)).contains("Your last job?"));

        // The unanswered question comes first; of two answers only the default one is listed.
        List<String> shown = texts(list(apply));
        // The rows are located by the first question's title rather than by a fixed index, because
        // other rows may come before it.
        int first = shown.indexOf("Your last job?");
        assertEquals(Arrays.asList("Your last job?", apply.getString(R.string.no_recorded_answers_for_question),
                "Why us?", "2 recorded answers"), shown.subList(first, first + 4));
        // Each answered question ends the list with its default answer's duration. 00:07 never
        // appears, because the older answer is not the default.
        assertEquals("00:12", shown.get(shown.size() - 1));
        assertFalse(shown.contains("00:07"));
        assertTrue(shown.contains(apply.getString(R.string.you_have_to_answer_more_question)));
        // The send button stays hidden while any question is unanswered; the previous assertion
        // shows the matching hint.
        assertEquals(View.GONE, apply.findViewById(R.id.sendTheInterviewButton).getVisibility());

        // Recording the missing answers takes only the unanswered question.
        tap(apply.findViewById(R.id.partialVideoInterviewButton));
        Intent record = nextStarted(apply);
        assertEquals(RecordAnswerQuestionActivity.class.getName(), record.getComponent().getClassName());
        // The extra is read back as Serializable and cast; only the unanswered question's id is
        // expected in it.
        List<AdQuestion> asked = (List<AdQuestion>) record.getSerializableExtra("questions");
        assertEquals(1, asked.size());
        assertEquals(q[1], asked.get(0).getQuestionID());
    }

    // ---- job 2: recording answers ----

    @Test
    public void wholeInterviewIsRecordedUploadedAndReviewed() throws Exception {
        String[] q = questionList(advertiser, "Interview", "Why us?", "Your last job?");
        String ad = newAd(adForm(advertiser, "Baker", q[2]));
        // Must come before the interview and the recorder start: without camera info and
        // permissions the recorder shows an error and closes, as the permission test shows.
        device();
        ApplyForJobActivity apply = interview(ad, "Your last job?");
        tap(apply.findViewById(R.id.wholeVideoInterviewButton));
        Intent recordIntent = nextStarted(apply);
        RecordAnswerQuestionActivity record = start(RecordAnswerQuestionActivity.class, recordIntent);

        // Of two cameras the front one shows its preview; start leaves it for the first question's video.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        // The title counts questions as position/total, here 1 of 2 because the whole interview is
        // recorded.
        assertEquals("Question 1/2", record.getTitle().toString());
        tap(record.findViewById(R.id.startButton));
        // Each question's entry carries its own question_video_url, in the same order the recorder
        // asks them.
        JSONArray asked = stepOneQuestions(seeker, ad);
        recordOne(record, 4, "Why us?", asked.getJSONObject(0).getString("question_video_url"));
        // Once it is uploaded, the second question's video follows.
        idleUntil(() -> "Question 2/2".equals(record.getTitle().toString()));
        // The second question is recorded for 9 s.
        recordOne(record, 9, "Your last job?", asked.getJSONObject(1).getString("question_video_url"));

        // Both answers were uploaded, each with the recording as it is and a thumbnail.
        Intent reviewIntent = nextStarted(record);
        // Read back from the server after both uploads, not from the screen.
        JSONArray held = stepOneQuestions(seeker, ad);
        JSONObject first = held.getJSONObject(0).getJSONArray("answers").getJSONObject(0);
        JSONObject second = held.getJSONObject(1).getJSONArray("answers").getJSONObject(0);
        assertEquals(1, held.getJSONObject(0).getJSONArray("answers").length());
        // Both recordings report 4000 ms in the stub metadata, yet the second is stored as 9 s.
        // The stored length therefore follows the seconds advanced on the clock while recording.
        assertEquals(4, first.getInt("length_in_sec"));
        assertEquals(9, second.getInt("length_in_sec"));
        // The uploaded video is byte-for-byte the file written into the recording path, so it is
        // uploaded without re-encoding.
        assertArrayEquals(RECORDED, get(first.getString("answer_video_url")));
        // The poster is checked only by its first byte, 0xFF.
        assertEquals((byte) 0xFF, get(first.getString("answer_poster_url"))[0]);

        // The review keeps the first answer and deletes the second for good.
        RecordedAnswersActivity review = start(RecordedAnswersActivity.class, reviewIntent);
        assertEquals("Why us?", text(review, R.id.questionTitleTextView));
        // The review plays the server copy of the answer, not the local file.
        assertEquals(first.getString("answer_video_url"), shadowOf((VideoView) review.findViewById(R.id.videoView)).getVideoURIString());
        tap(review.findViewById(R.id.keepVideoButton));
        assertEquals("Your last job?", text(review, R.id.questionTitleTextView));
        tap(review.findViewById(R.id.deleteVideoButton));
        // The delete asks for confirmation first; nothing is deleted until the positive button is
        // clicked.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(review.getString(R.string.message_ays_delete_this_answer), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The delete is a server call, and the review finishes once its reply arrives and no
        // answers are left to review.
        idleUntil(review::isFinishing);
        // The second question now has no answers on the server at all, not just a hidden one.
        assertEquals(0, stepOneQuestions(seeker, ad).getJSONObject(1).getJSONArray("answers").length());

        // The kept answer goes back through the recorder to the interview, as its default answer.
        shadowOf(record).receiveResult(reviewIntent, shadowOf(review).getResultCode(), shadowOf(review).getResultIntent());
        // The recorder finishes as soon as it gets the review's result.
        assertTrue(record.isFinishing());
        shadowOf(apply).receiveResult(recordIntent, shadowOf(record).getResultCode(), shadowOf(record).getResultIntent());
        // Lets the interview process the returned result and refresh its list before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> shown = texts(list(apply));
        int firstRow = shown.indexOf("Your last job?");
        // The kept 4 s answer is the first question's only answer, and the deleted one leaves the
        // second question unanswered.
        assertEquals(Arrays.asList("Your last job?", apply.getString(R.string.no_recorded_answers_for_question),
                "Why us?", apply.getString(R.string.one_recorded_answer_for_question)), shown.subList(firstRow, firstRow + 4));
        assertEquals("00:04", shown.get(shown.size() - 1));
    }

    @Test
    public void skippingWhileRecordingStopsTheRecording() throws Exception {
        // The same two-question interview as above, but the first recording is cut short by
        // skipping.
        String[] q = questionList(advertiser, "Interview", "Why us?", "Your last job?");
        String ad = newAd(adForm(advertiser, "Baker", q[2]));
        device();
        ApplyForJobActivity apply = interview(ad, "Your last job?");
        tap(apply.findViewById(R.id.wholeVideoInterviewButton));
        RecordAnswerQuestionActivity record = start(RecordAnswerQuestionActivity.class, nextStarted(apply));
        tap(record.findViewById(R.id.startButton));
        // Signals that the question's video has loaded, which the start button waits for before it
        // counts down.
        shadowOf((VideoView) record.findViewById(R.id.videoView)).getOnPreparedListener().onPrepared(null);
        tap(record.findViewById(R.id.startButton));
        String stop = record.getString(R.string.stop_recording);
        // Steps the looper one task at a time until the button reads "stop", that is, until the
        // count-down has ended and recording has begun.
        while (!stop.contentEquals(((TextView) record.findViewById(R.id.startButton)).getText())) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }

        // Skipped while recording, the next question shows and the recording's timer is gone.
        record.findViewById(R.id.cancelConvertAndUploadButton).performClick();
        // The skip moves to the next question at once, without running the looper.
        assertEquals("Question 2/2", record.getTitle().toString());
        // Runs at most five tasks, so the loop still ends if a self-reposting timer were left
        // running.
        for (int i = 0; i < 5 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The remaining-time label is hidden after the skip, so the recording timer stopped with
        // it.
        assertEquals(View.GONE, record.findViewById(R.id.recordRemainingTimeTextView).getVisibility());
    }

    @Test
    public void recorderNeedsACameraAndItsPermission() throws Exception {
        // A one-question list, so q[1] is the list entry that the ad form takes.
        String[] q = questionList(advertiser, "Interview", "Why us?");
        String ad = newAd(adForm(advertiser, "Baker", q[1]));
        // The recorder is started directly with the question as loaded from the server JSON,
        // bypassing the interview screen.
        AdQuestion question = new AdQuestion();
        question.loadJSON(stepOneQuestions(seeker, ad).getJSONObject(0));
        Intent intent = new Intent().putExtra("questions", new ArrayList<>(Arrays.asList(question)));

        // Without any camera the screen says so and closes.
        ShadowCamera.clearCameraInfo();
        // Camera info was just cleared and device() has not run, so the recorder sees no camera.
        RecordAnswerQuestionActivity noCamera = start(RecordAnswerQuestionActivity.class, intent);
        // confirmAlert returns the dialog's message; the activity finishes once it is confirmed.
        assertEquals(noCamera.getString(R.string.error_need_tohave_camera_to_use_feature), confirmAlert());
        assertTrue(noCamera.isFinishing());

        // With cameras it asks for the permissions not yet granted; a refused one closes it with its own message.
        assertEquals(text(R.string.error_need_camera_permission_to_use_feature), refused(Manifest.permission.CAMERA, intent));
        // Each refused call reruns device(), which grants all three permissions again before
        // denying one. The storage case is therefore not affected by the camera denial before it.
        assertEquals(text(R.string.error_need_external_storage_permission_to_use_feature),
                refused(Manifest.permission.WRITE_EXTERNAL_STORAGE, intent));
    }

    // ---- job 3: the answers of one question ----

    @Test
    public void answersOfAQuestionArePlayedMadeDefaultDeletedAndAdded() throws Exception {
        String[] q = questionList(advertiser, "Interview", "Why us?");
        String ad = newAd(adForm(advertiser, "Baker", q[1]));
        // The older answer's JSON is kept for its id and video URL.
        JSONObject older = uploadAnswer(seeker, q[0], 7);
        uploadAnswer(seeker, q[0], 12);
        ApplyForJobActivity apply = interview(ad, "Why us?");
        // Tapping a question's row opens the list of all that question's answers.
        row(list(apply), "Why us?").performClick();
        Intent answersIntent = nextStarted(apply);
        AnswersListActivity answers = start(AnswersListActivity.class, answersIntent);
        // The later upload is listed first.
        assertEquals(Arrays.asList("00:12", "00:07"), durations(answers));

        // The older answer becomes the default.
        tap(row(list(answers), "00:07").findViewById(R.id.defaultAnswerToggleButton));
        // Making an answer the default is a server call, so the test polls the server until the
        // flag flips.
        String olderId = older.getString("answer_id");
        idleUntil(() -> isDefault(ad, olderId));
        // The app unchecks the other answer once the server's reply arrives.
        idleUntil(() -> !((ToggleButton) row(list(answers), "00:12").findViewById(R.id.defaultAnswerToggleButton)).isChecked());

        // Played and deleted in the player, it leaves the list.
        row(list(answers), "00:07").performClick();
        // Tapping an answer row opens the player for that answer.
        Intent playIntent = nextStarted(answers);
        CandidateAnswerVideoPlayerActivity player = start(CandidateAnswerVideoPlayerActivity.class, playIntent);
        assertEquals("Why us?", text(player, R.id.questionTitleTextView));
        assertEquals(older.getString("answer_video_url"), shadowOf((VideoView) player.findViewById(R.id.videoView)).getVideoURIString());
        tap(player.findViewById(R.id.deleteVideoButton));
        // Confirms the delete in the player's dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(player::isFinishing);
        // The player's result goes back to the answer list by hand, and the list drops the deleted
        // row once the looper idles.
        shadowOf(answers).receiveResult(playIntent, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("00:12"), durations(answers));

        // A new recording is added as the default.
        answers.onOptionsItemSelected(new RoboMenuItem(R.id.action_menu_newvideo));
        // The menu's new-video item opens the recorder for this question.
        Intent recordIntent = nextStarted(answers);
        assertEquals(RecordAnswerQuestionActivity.class.getName(), recordIntent.getComponent().getClassName());
        AdQuestion asked = ((List<AdQuestion>) recordIntent.getSerializableExtra("questions")).get(0);
        // Instead of recording, the test uploads an answer over the API and returns it as the
        // recorder's result, with the asked question attached.
        AdQuestionAnswer recorded = new AdQuestionAnswer();
        recorded.loadJSON(uploadAnswer(seeker, q[0], 5));
        recorded.setAdQuestion(asked);
        // The list reads the answers from the "recordedAnswers" extra of an RESULT_OK result.
        shadowOf(answers).receiveResult(recordIntent, Activity.RESULT_OK,
                new Intent().putExtra("recordedAnswers", new ArrayList<>(Arrays.asList(recorded))));
        shadowOf(Looper.getMainLooper()).idle();
        // The returned answer is appended after the existing one.
        assertEquals(Arrays.asList("00:12", "00:05"), durations(answers));
        assertTrue(((ToggleButton) row(list(answers), "00:05").findViewById(R.id.defaultAnswerToggleButton)).isChecked());
        // The server also marks the returned answer as the default, not only its toggle on screen.
        assertTrue(isDefault(ad, recorded.getAnswerID()));

        // The other one is swiped away.
        tap(row(list(answers), "00:12").findViewById(R.id.swipeDeleteButton));
        // A swipe delete is a server call, and the row leaves the list once it succeeds.
        idleUntil(() -> durations(answers).equals(Arrays.asList("00:05")));
        assertEquals(1, stepOneQuestions(seeker, ad).getJSONObject(0).getJSONArray("answers").length());

        // Back on the interview, the question is answered and the application can be sent.
        answers.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // Going home sets a result, which the interview uses to refresh the question's row.
        shadowOf(apply).receiveResult(answersIntent, shadowOf(answers).getResultCode(), shadowOf(answers).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        List<String> shown = texts(list(apply));
        assertTrue(shown.contains(apply.getString(R.string.one_recorded_answer_for_question)));
        assertEquals("00:05", shown.get(shown.size() - 1));
        // With every question answered, the send button appears.
        assertEquals(View.VISIBLE, apply.findViewById(R.id.sendTheInterviewButton).getVisibility());

        // Opened again, a swipe alone is reported back as a change.
        row(list(apply), "Why us?").performClick();
        // A second answer list, opened from the refreshed interview.
        AnswersListActivity again = start(AnswersListActivity.class, nextStarted(apply));
        tap(row(list(again), "00:05").findViewById(R.id.swipeDeleteButton));
        idleUntil(() -> durations(again).isEmpty());
        again.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // The list reports "changed" even though only a swipe delete happened in this visit.
        assertTrue(shadowOf(again).getResultIntent().getBooleanExtra("changed", false));
    }

    // ---- job 4: sending the application ----

    @Test
    public void applicationIsSentWithProfileCvFacebookAndDefaultAnswers() throws Exception {
        String[] q = questionList(advertiser, "Interview", "Why us?");
        String ad = newAd(adForm(advertiser, "Baker", q[1]));
        // The answer's id is kept to check that it reaches the advertiser as the default answer.
        String answer = uploadAnswer(seeker, q[0], 7).getString("answer_id");
        // Sets profile fields for the send form to prefill.
        ok(post("set-user-profile", auth(seeker).put("phone", "+36 1 234 5678")
                .put("city", "Szeged")));
        byte[] cv = "%PDF-1.4 Anna's CV".getBytes(StandardCharsets.UTF_8);
        // The CV id is kept to check the saved preference at the end.
        String cvId = uploadCv(seeker, seekerEmail, "anna-cv.pdf", cv).getString("cv_id");
        // Clears any access token left over, so the Facebook switch starts signed out.
        AccessToken.setCurrentAccessToken(null);

        // Opens the send form and waits until the profile has filled it.
        SendInterviewActivity send = sendScreen(ad);
        assertEquals(seekerEmail, text(send, R.id.input_email));
        assertEquals("+36 1 234 5678", text(send, R.id.input_phone));
        assertEquals("Szeged", text(send, R.id.input_city));

        // The CV is chosen from the list of uploaded ones.
        tap(send.findViewById(R.id.attachCVLinearLayout));
        Intent cvIntent = nextStarted(send);
        ResumeSelectActivity choose = start(ResumeSelectActivity.class, cvIntent);
        RecyclerView cvs = (RecyclerView) choose.findViewById(R.id.advertisement_list_recycler_view);
        // The CV list loads asynchronously.
        idleUntil(() -> texts(cvs).contains("anna-cv.pdf"));
        // The toggle in a CV's row selects that CV; going home returns the choice.
        tap(row(cvs, "anna-cv.pdf").findViewById(R.id.selectedResumeToggleButton));
        choose.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        shadowOf(send).receiveResult(cvIntent, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
        // The form shows the chosen CV's file name.
        assertEquals("anna-cv.pdf", text(send, R.id.attachedCVTextView));

        // LinkedIn stays off; Facebook signs in on sending.
        assertFalse(((Switch) send.findViewById(R.id.linkedinShareSwitch)).isChecked());
        tap(send.findViewById(R.id.faceBookShareSwitch));
        type(send, R.id.input_note, "I can start in May.");
        // The form is valid and the ad is open, so the send succeeds and a confirmation dialog
        // shows.
        tap(send.findViewById(R.id.button_send_interview));
        assertEquals("Your application has been sent.", confirmAlert());
        // After the confirmation, the app moves on to the main screen.
        Intent main = nextStarted(send);
        assertEquals(MainContentActivity.class.getName(), main.getComponent().getClassName());

        // The advertiser gets the form, the CV, the Facebook user and the default answer.
        JSONObject candidate = ok(post("candidate-list", auth(advertiser).put("ad_id", ad)))
                .getJSONArray("candidate_list").getJSONObject(0);
        assertEquals("Anna", candidate.getString("first_name"));
        assertEquals("+36 1 234 5678", candidate.getString("phone"));
        assertEquals("I can start in May.", candidate.getString("note"));
        assertEquals(StandInFacebookUser.ID, candidate.getString("fb_id"));
        // The LinkedIn switch stayed off, so no LinkedIn id was sent.
        assertTrue(candidate.isNull("linkedin_id"));
        // The CV the advertiser downloads is the exact bytes uploaded.
        assertArrayEquals(cv, get(candidate.getString("cv_url")));
        // The application carries the question's default answer, read from the candidate's detail.
        assertEquals(answer, ok(post("candidate-get", auth(advertiser)
                .put("application_id", candidate.getString("application_id"))))
                .getJSONArray("answer_list").getJSONObject(0).getString("answer_id"));

        // The next application starts with the same CV and switches.
        SendInterviewActivity next = start(SendInterviewActivity.class, send.getIntent());
        // A fresh send screen for the same ad starts with the last CV and the Facebook switch as
        // they were sent.
        assertEquals("anna-cv.pdf", text(next, R.id.attachedCVTextView));
        assertTrue(((Switch) next.findViewById(R.id.faceBookShareSwitch)).isChecked());
        // The CV choice is kept in this preferences file under "resume_ID".
        assertEquals(cvId, next.getSharedPreferences("com.sylera.geeg.sendapplication", Context.MODE_PRIVATE)
                .getString("resume_ID", null));
    }

    @Test
    public void sendingChecksTheFormAndShowsTheServersRefusal() throws Exception {
        String[] q = questionList(advertiser, "Interview", "Why us?");
        String ad = newAd(adForm(advertiser, "Baker", q[1]));
        // One answer makes the interview complete, so the send button is shown.
        uploadAnswer(seeker, q[0], 7);
        SendInterviewActivity send = sendScreen(ad);

        // A first name of only a space counts as missing.
        type(send, R.id.input_first_name, " ");
        tap(send.findViewById(R.id.button_send_interview));
        assertEquals(send.getString(R.string.err_msg_missing_first_name), confirmAlert());
        type(send, R.id.input_first_name, "Anna");
        // An address without a domain is rejected before anything is sent.
        type(send, R.id.input_email, "anna@");
        tap(send.findViewById(R.id.button_send_interview));
        assertEquals(send.getString(R.string.err_msg_notvalid_email), confirmAlert());

        // The ad is taken down meanwhile: the server says so and the screen stays.
        ok(post("ad-delete", auth(advertiser).put("ad_id", ad)));
        // A valid address again, so the send reaches the server, which refuses it because the ad
        // was deleted.
        type(send, R.id.input_email, seekerEmail);
        tap(send.findViewById(R.id.button_send_interview));
        assertEquals("This job ad is no longer open.", confirmAlert());
        // Gives any delayed navigation a second to run, then checks that none happened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(send).getNextStartedActivity());
        // A refused send leaves the switch state unsaved, unlike the successful send in the test
        // above.
        assertFalse(send.getSharedPreferences("com.sylera.geeg.sendapplication", Context.MODE_PRIVATE)
                .contains("facebook_send_switch_state"));
    }

    /** Whether the server now holds this answer as its question's default. */
    private boolean isDefault(String ad, String answer) {
        try {
            // Reads the questions fresh on each call, so it can be polled by idleUntil.
            JSONArray questions = stepOneQuestions(seeker, ad);
            for (int i = 0; i < questions.length(); i++) {
                JSONArray answers = questions.getJSONObject(i).getJSONArray("answers");
                for (int j = 0; j < answers.length(); j++) {
                    if (answers.getJSONObject(j).getString("answer_id").equals(answer)) {
                        return answers.getJSONObject(j).getBoolean("is_default");
                    }
                }
            }
            // An answer id not found under any question counts as not default.
            return false;
        } catch (Exception e) {
            // Wraps any failure as an unchecked AssertionError, so this boolean helper needs no
            // throws clause.
            throw new AssertionError(e);
        }
    }

    /**
     * From the question's video: once it has loaded, counts down, records for the given seconds,
     * stops and leaves the recording uploading.
     */
    private static void recordOne(RecordAnswerQuestionActivity a, int seconds, String question, String videoUrl) throws Exception {
        Looper main = Looper.getMainLooper();
        VideoView video = (VideoView) a.findViewById(R.id.videoView);
        // The screen must already show this question and its video before recording starts.
        assertEquals(question, text(a, R.id.questionTitleTextView));
        assertEquals(videoUrl, shadowOf(video).getVideoURIString());
        // Stands in for the question's video finishing loading, after which the start button
        // counts down.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        tap(a.findViewById(R.id.startButton));

        // The count-down and the recording's own timer run on the main looper's clock. The
        // recording timer reposts itself at once, so the looper is stepped one task at a time.
        List<String> counted = new ArrayList<>();
        String stop = a.getString(R.string.stop_recording);
        // Collects each value the count-down shows, skipping empty text and repeats. For example,
        // "", "3", "3", "2", "1" gives [3, 2, 1].
        while (!stop.contentEquals(((TextView) a.findViewById(R.id.startButton)).getText())) {
            shadowOf(main).runOneTask();
            String n = text(a, R.id.countDownTextView);
            if (!n.isEmpty() && (counted.isEmpty() || !counted.get(counted.size() - 1).equals(n))) {
                counted.add(n);
            }
        }
        assertEquals(Arrays.asList("3", "2", "1"), counted);
        // The camera records into the file the screen named.
        Files.write(recording().toPath(), RECORDED);
        // Moves the clock on by the recording length; the timer updates its label only when its
        // tasks run.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        // Recordings are limited to 30 s, so the label should show what is left. For example,
        // seconds = 4 gives formatTimeInSec(26).
        String remaining = Helpers.formatTimeInSec(30 - seconds);
        // Bounded at 100 tasks, so a label that never matches fails the assertion instead of
        // looping forever.
        for (int i = 0; i < 100 && !remaining.equals(text(a, R.id.recordRemainingTimeTextView)); i++) {
            shadowOf(main).runOneTask();
        }
        assertEquals(remaining, text(a, R.id.recordRemainingTimeTextView));
        // Tapping the button again, while it reads "stop", ends the recording and starts the
        // upload.
        a.findViewById(R.id.startButton).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.commercialContainerLinearLayout).getVisibility());
        // While the recording uploads, the server's commercial (a 640x360 picture) is shown.
        Bitmap commercial = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.advertisementImageView)).getDrawable()).getBitmap();
        // The 640 px width identifies the server's commercial picture.
        assertEquals(640, commercial.getWidth());
    }

    /** The device: two cameras, their camcorder profiles, the permissions granted, media that plays. */
    private static void device() {
        // Cleared first so that repeated calls, as in refused(), don't pile up cameras.
        ShadowCamera.clearCameraInfo();
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Id 0 gets facing 0 (back) and id 1 gets facing 1 (front), so the device has one of
            // each.
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
            // Each camera has a 480p MPEG-4/H.264 profile at 640x480 and 30 fps, with mono AAC
            // audio at 44100 Hz.
            ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(
                    30, CamcorderProfile.QUALITY_480P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                    2000000, 30, 640, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        }
        // All three permissions the recorder needs; refused() then takes one away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Every media source plays as 500 ms long with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // What the device's media framework reads from a recording: its size, length and a frame.
        String path = recording().getAbsolutePath();
        // The recording is registered under the exact path the recorder writes to, so the metadata
        // is found there.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        // Frames at 1 µs and at 2,000,000 µs, that is 2 s into the 4 s recording, both 320x240.
        ShadowMediaMetadataRetriever.addFrame(path, 1, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        ShadowMediaMetadataRetriever.addFrame(path, 2000000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
    }

    /** Where the screen records: the app's cache, as the host has no external storage. */
    private static File recording() {
        // The recorder, recordOne's file write and the metadata stubs all have to agree on this
        // one path.
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), "geeg_capture.mp4");
    }

    // ---- helpers: the screens ----

    /** The recorder on the device without this permission, which it asks for and is refused: the message it closes with. */
    private static String refused(String permission, Intent intent) throws InterruptedException {
        // Sets up a full device and then denies the one permission.
        device();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permission);
        RecordAnswerQuestionActivity refused = start(RecordAnswerQuestionActivity.class, intent);
        ShadowActivity.PermissionsRequest asked = shadowOf(refused).getLastRequestedPermission();
        // Only the denied permission is requested, because the others are still granted.
        assertEquals(Arrays.asList(permission), Arrays.asList(asked.requestedPermissions));
        // Answers the request as refused, which makes the recorder show its message and close.
        refused.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        String message = confirmAlert();
        assertTrue(refused.isFinishing());
        return message;
    }

    /** The ad's interview, once its list shows this question. */
    private ApplyForJobActivity interview(String ad, String question) throws Exception {
        // Opens the interview directly with the advertisement extra, the same one the ad detail
        // screen passes.
        ApplyForJobActivity apply = start(ApplyForJobActivity.class, new Intent().putExtra("advertisement", advertisement(seeker, ad)));
        // Waits for the asynchronous question list to load.
        idleUntil(() -> texts(list(apply)).contains(question));
        return apply;
    }

    /** The send screen opened from the interview's send button, filled from the profile. */
    private SendInterviewActivity sendScreen(String ad) throws Exception {
        // Relies on the ad having the "Why us?" question with an answer, which makes the send
        // button visible.
        ApplyForJobActivity apply = interview(ad, "Why us?");
        tap(apply.findViewById(R.id.sendTheInterviewButton));
        SendInterviewActivity send = open(apply, SendInterviewActivity.class);
        // Waits until the profile has loaded into the form.
        idleUntil(() -> "Anna".equals(text(send, R.id.input_first_name)));
        return send;
    }
}
