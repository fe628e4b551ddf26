/*
 * Robolectric tests for the advertiser's screens for logos, question lists and question videos,
 * run against a live API server. Each test drives activities by hand: it starts one, takes the
 * intent it launches with nextStarted, starts the target with that intent, and hands the target's
 * result back through receiveResult. Server state is checked with direct post calls that use the
 * same session. Recording tests must call device() before starting RecordAnswerQuestionActivity,
 * and recording() must run before record() stops the recorder, because stopping triggers the
 * upload.
 */
package com.sylera.geegjob;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import com.sylera.geegjob.models.APILanguage;
import com.sylera.geegjob.models.Logo;
import com.sylera.geegjob.models.QuestionList;
import com.sylera.geegjob.models.QuestionListQuestion;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 4, advertiser: logos, question lists and their questions with videos. */
public class QuestionListsTest extends AppTest {

    /**
     * Runs before every test, so each test starts from a freshly signed-up account with its own
     * credit and no shared lists; a unique email keeps sign-ups from colliding.
     */
    @Before
    public void advertiser() throws Exception {
        // Later server calls send the session read back through session().
        signUp(uniqueEmail(), "password1");
        // what LoginActivity stores after an advertiser login
        RuntimeEnvironment.getApplication().getSharedPreferences("com.sylera.geeg.menu", Context.MODE_PRIVATE)
                .edit().putString("menuType", "advertiser").commit();
    }

    /** The rows of a list screen once its first page has arrived. */
    static RecyclerView loadedList(Activity a) throws InterruptedException {
        // Waits in two steps. The first waits for the activity's loading flag to clear, which
        // needs a GeneralGEEGListActivity or the cast fails. The second waits for every adapter
        // item to be laid out as a child, so that row() finds a view holder for any position.
        RecyclerView list = a.findViewById(R.id.advertisement_list_recycler_view);
        idleUntil(() -> !((GeneralGEEGListActivity<?>) a).loading);
        idleUntil(() -> list.getChildCount() == list.getAdapter().getItemCount());
        return list;
    }

    static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so this
        // throws a NullPointerException unless loadedList or an equivalent wait has run.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** All the text a view and its children show. */
    static String text(View v) {
        // Walks depth-first and puts each TextView's text on its own line, buttons included; a row
        // with labels "A" and "B" gives "A\nB\n", so callers test with contains.
        StringBuilder all = new StringBuilder();
        if (v instanceof TextView) all.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all.append(text(((ViewGroup) v).getChildAt(i)));
        }
        return all.toString();
    }

    static String session() {
        // Null when no session is stored, and the server calls then send no usable session.
        return defaults().getString("session_id", null);
    }

    /** Taps the positive button of the dialog showing now. */
    static void confirm() throws InterruptedException {
        // The latest dialog is clicked, so an older dialog still on screen would not be the one
        // confirmed.
        idleUntil(AppTest::alertShowing);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posts, such as finishing the activity, before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void uploadLogoThenPickIt() throws Exception {
        LogoChooserActivity chooser = start(LogoChooserActivity.class, new Intent());
        // The item count before adding, so the reload can be recognised by exactly one more item.
        int before = loadedList(chooser).getAdapter().getItemCount();

        // add: the system's image picker answers with a PNG the user picked
        chooser.onOptionsItemSelected(new RoboMenuItem(R.id.action_menu_add));
        // The add action launches a chooser that wraps a GET_CONTENT request.
        Intent picker = nextStarted(chooser);
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        Intent pick = picker.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A real PNG file in the cache directory, so the returned file URI points to readable
        // data.
        File picked = new File(chooser.getCacheDir(), "picked.png");
        Bitmap image = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The 200 by 100 red image comes back as the picker's data URI.
        shadowOf(chooser).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // the cropper crops it square and hands it back
        Intent crop = nextStarted(chooser);
        // The cropper really runs on the intent the chooser built, and its result code and intent
        // are passed back unchanged.
        CropImageActivity cropper = start(CropImageActivity.class, crop);
        shadowOf(chooser).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        // logo-get-upload-url, the upload, then the list reloads with the new logo first
        RecyclerView list = chooser.findViewById(R.id.advertisement_list_recycler_view);
        // Both counts must reach before + 1: the adapter holds the new logo and its row is laid
        // out, so row(list, 0) can be clicked.
        idleUntil(() -> list.getAdapter().getItemCount() == before + 1 && list.getChildCount() == before + 1);
        // The server's first logo entry is taken as the new one.
        JSONArray logos = post("choosers/logos", new JSONObject().put("session_id", session())).getJSONArray("logo_list");
        String url = logos.getJSONObject(0).getString("logo_url");
        // a 300x300 JPEG (Robolectric's MediaStore.Images.Media.getBitmap reads no pixels: only the size tells)
        BufferedImage stored = ImageIO.read(new ByteArrayInputStream(get(url)));
        // The input was 200 by 100, so a 300 by 300 result shows the image went through the square
        // crop and resize before upload instead of going up as picked.
        assertEquals(300, stored.getWidth());
        assertEquals(300, stored.getHeight());

        // Tapping a row picks that logo: the chooser finishes with RESULT_OK and a serialized Logo
        // whose URL is the stored one.
        row(list, 0).performClick();
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        Logo logo = (Logo) shadowOf(chooser).getResultIntent().getSerializableExtra("logo");
        assertEquals(url, logo.getLogoURL());
    }

    @Test
    public void createQuestionListShowingPriceAndBalance() throws Exception {
        // from the ad wizard: the language chooser, then the question lists of that language
        Intent languages = new Intent(RuntimeEnvironment.getApplication(), APILanguageChooserActivity.class)
                .putExtra("calledForQuestionListChooser", true);
        APILanguageChooserActivity languageChooser = start(APILanguageChooserActivity.class, languages);
        row(loadedList(languageChooser), 0).performClick();
        // The language row's tap only launches an intent; the test starts the list chooser itself
        // with that intent.
        QuestionListChooserActivity lists = start(QuestionListChooserActivity.class, nextStarted(languageChooser));
        // The test expects exactly one list before any is made.
        assertEquals(1, loadedList(lists).getAdapter().getItemCount());

        lists.onOptionsItemSelected(new RoboMenuItem(R.id.action_menu_add));
        Intent addIntent = nextStarted(lists);
        AddQuestionListActivity add = start(AddQuestionListActivity.class, addIntent);
        TextView balance = add.findViewById(R.id.balanceDescriptionTextView);
        // The balance is formatted from the string "1000", the price below from the int 400.
        idleUntil(() -> balance.getText().toString().equals(add.getString(R.string.new_advertisement_your_balance, "1000")));
        assertEquals(add.getString(R.string.new_questionlist_price, 400),
                ((TextView) add.findViewById(R.id.priceDescriptionTextView)).getText().toString());
        assertTrue(((TextView) add.findViewById(R.id.questionListLanguageTextView)).getText().toString().contains("English"));

        type(add, R.id.input_questionlist_name, "Sales team");
        add.findViewById(R.id.button_create_questionlist).performClick();
        idleUntil(AppTest::alertShowing);
        assertEquals(add.getString(R.string.message_ok_created_questionlist), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        assertTrue(add.isFinishing());
        // Handing back the add screen's result is what makes the chooser reload.
        shadowOf(lists).receiveResult(addIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());

        // the chooser reloads: the new list, not usable until it has questions with videos
        RecyclerView list = lists.findViewById(R.id.advertisement_list_recycler_view);
        // Two rows: the list that was already there, and the new one at position 1.
        idleUntil(() -> list.getChildCount() == 2);
        assertTrue(text(row(list, 1)).contains("Sales team"));
        // 1000 credit minus the 400 price leaves 600 on the server.
        assertEquals(600, post("credit/get-credit-info", new JSONObject().put("session_id", session())).getInt("credit"));
    }

    /** What the device's camera records: the bytes of the question video. */
    static final byte[] RECORDING = "ftypmp42 question video".getBytes(StandardCharsets.US_ASCII);

    /** A question list of the advertiser, made on the server. */
    static QuestionList newList(String name) throws Exception {
        // Made directly through the API with language "en", bypassing the screens; it still costs
        // the same 400 credit as a list made through the form.
        QuestionList list = new QuestionList();
        list.loadJSONFromGetQuestionLists(post("questionlist-new",
                new JSONObject().put("session_id", session()).put("ql_name", name).put("language_code", "en")));
        return list;
    }

    /**
     * Built locally without a server call, for the apiLanguage extra of AddQuestionListActivity.
     */
    static APILanguage english() {
        APILanguage english = new APILanguage();
        english.setLanguageCode("en");
        english.setLanguageName("English");
        return english;
    }

    static Intent questionsOf(QuestionList list) {
        // The questions screen reads its list from the "questionList" extra.
        return new Intent(RuntimeEnvironment.getApplication(), QuestionListQuestionsActivity.class).putExtra("questionList", list);
    }

    /**
     * The server's questions of the list; the tests each make a single question and read it at
     * index 0.
     */
    static JSONArray serverQuestions(QuestionList list) throws Exception {
        return post("choosers/questions", new JSONObject().put("session_id", session()).put("ql_id", list.getQuestionListID()))
                .getJSONArray("q_list");
    }

    /**
     * URL.openStream throws for an HTTP error status such as 404, so checking a deleted video
     * needs an HttpURLConnection instead.
     */
    static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** The device: one back camera with its profile, the permissions granted, media that plays. */
    static void device() {
        // All three permissions are granted here, so a test that wants a denial has to revoke one
        // afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 facing back, matched by the 480p profile registered for the same id just
        // below.
        ShadowCamera.addCameraInfo(0, back);
        // The profile is 640 by 480 H264 in MPEG-4 at 30 fps and 2,000,000 bps video, with mono
        // AAC audio at 96,000 bps and 44,100 Hz.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(30,
                CamcorderProfile.QUALITY_480P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 2000000, 30,
                640, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        // Any data source given to a MediaPlayer reports 500 ms of media and no preparation delay,
        // so the video views can play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /**
     * RecordAnswerQuestionActivity in its question mode: start, the 3-2-1 count, then the device's
     * recorder writes the video. Returns the screen while it records.
     */
    static RecordAnswerQuestionActivity recording(Intent recordIntent) throws Exception {
        // The camera and permissions must exist before the activity starts, since a missing camera
        // shows an error dialog at start.
        device();
        RecordAnswerQuestionActivity recorder = start(RecordAnswerQuestionActivity.class, recordIntent);
        Button startStop = recorder.findViewById(R.id.startButton);
        // Starting records only after the 3-2-1 count, so the button reads "stop" only once
        // recording has begun.
        startStop.performClick();
        // task by task: once recording, a timer reposts itself at once and the looper is never idle
        while (!startStop.getText().toString().equals(recorder.getString(R.string.stop_recording))) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }

        // The recorder's output is in the cache directory or else in the external cache directory;
        // the bytes go to whichever holds it.
        File video = new File(recorder.getCacheDir(), "geeg_capture.mp4");
        if (!video.exists()) video = new File(recorder.getExternalCacheDir(), "geeg_capture.mp4");
        Files.write(video.toPath(), RECORDING);
        String path = video.getAbsolutePath();
        // The metadata is keyed by path, so a retriever opened on this file reports a 320 by 240
        // video of 2000 ms.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        // The frame time is in microseconds: 1,000,000 is one second, inside the 2000 ms the
        // duration reports.
        ShadowMediaMetadataRetriever.addFrame(path, 1000000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        // All of this is set before stopping, because stopping is what reads the file and its
        // metadata.
        return recorder;
    }

    /** Records a question video, stops, and waits for the upload to finish the screen. */
    static RecordAnswerQuestionActivity record(Intent recordIntent) throws Exception {
        RecordAnswerQuestionActivity recorder = recording(recordIntent);
        // A second click on the same button stops the recording.
        recorder.findViewById(R.id.startButton).performClick();
        // The screen finishes only after the upload succeeds, so this wait covers the upload as
        // well.
        idleUntil(recorder::isFinishing);
        return recorder;
    }

    @Test
    public void addQuestionRecordItsVideoKeepItAndPlayIt() throws Exception {
        QuestionList interview = newList("Interview");
        QuestionListQuestionsActivity questions = start(QuestionListQuestionsActivity.class, questionsOf(interview));
        RecyclerView list = loadedList(questions);

        questions.onOptionsItemSelected(new RoboMenuItem(R.id.action_menu_add));
        Intent addIntent = nextStarted(questions);
        AddEditQuestionListQuestionActivity add = start(AddEditQuestionListQuestionActivity.class, addIntent);
        type(add, R.id.input_question_text, "Why this job?");
        type(add, R.id.input_answer_length, "45");
        add.findViewById(R.id.button_record_question_video).performClick();

        // question-new, then its video: recorded, question-video-upload-get-url and the upload
        Intent recordIntent = nextStarted(add);
        RecordAnswerQuestionActivity recorder = record(recordIntent);
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
        // The recorder's result makes the form open the keep-or-delete screen next.
        shadowOf(add).receiveResult(recordIntent, Activity.RESULT_OK, shadowOf(recorder).getResultIntent());

        // the recorded video plays for keeping or deleting; the server serves what was recorded
        Intent showIntent = nextStarted(add);
        RecordedQuestionListQuestionSaveDeleteActivity show = start(RecordedQuestionListQuestionSaveDeleteActivity.class, showIntent);
        assertEquals("Why this job?", ((TextView) show.findViewById(R.id.questionTitleTextView)).getText().toString());
        // The VideoView plays the uploaded video from its server URL, and downloading that URL
        // must give back RECORDING unchanged.
        String videoUrl = shadowOf((VideoView) show.findViewById(R.id.videoView)).getVideoURIString();
        assertArrayEquals(RECORDING, get(videoUrl));
        // Keeping the video swaps the record button for a thumbnail on the form.
        show.findViewById(R.id.keepVideoButton).performClick();
        shadowOf(add).receiveResult(showIntent, shadowOf(show).getResultCode(), shadowOf(show).getResultIntent());
        assertEquals(View.VISIBLE, add.findViewById(R.id.questionThumbnailImageView).getVisibility());
        assertEquals(View.GONE, add.findViewById(R.id.button_record_question_video).getVisibility());

        // Home finishes the form with a result, which makes the questions screen reload.
        add.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        shadowOf(questions).receiveResult(addIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        // With one question the screen shows three rows, and the question itself sits at position
        // 2.
        idleUntil(() -> list.getChildCount() == 3);
        assertTrue(text(row(list, 2)).contains("Why this job?"));
        // The server keeps the text, the 45 typed as answer length and the same video URL the
        // screen played.
        JSONObject stored = serverQuestions(interview).getJSONObject(0);
        assertEquals("Why this job?", stored.getString("question"));
        assertEquals(45, stored.getInt("answer_length_allowed_sec"));
        assertEquals(videoUrl, stored.getString("question_video_url"));

        // a question with a video plays when tapped
        row(list, 2).performClick();
        // A row whose question has a video opens the player, and the player takes its limit from
        // the question's answer length.
        QuestionListQuestionPlayerActivity player = start(QuestionListQuestionPlayerActivity.class, nextStarted(questions));
        assertEquals(videoUrl, shadowOf((VideoView) player.findViewById(R.id.videoView)).getVideoURIString());
        assertEquals(player.getString(R.string.title_answer_video_maximum_duration, 45),
                ((TextView) player.findViewById(R.id.maximumDurationTextView)).getText().toString());
    }

    @Test
    public void editQuestionDeleteItsVideoThenDeleteTheQuestion() throws Exception {
        QuestionList interview = newList("Interview");
        // The question is made with no video, so tapping its row opens the editor rather than the
        // player.
        post("question-new", new JSONObject().put("session_id", session()).put("ql_id", interview.getQuestionListID())
                .put("question", "Old text").put("answer_length_allowed_sec", 30));
        QuestionListQuestionsActivity questions = start(QuestionListQuestionsActivity.class, questionsOf(interview));
        RecyclerView list = loadedList(questions);

        // a question without a video opens for editing
        row(list, 2).performClick();
        Intent editIntent = nextStarted(questions);
        AddEditQuestionListQuestionActivity edit = start(AddEditQuestionListQuestionActivity.class, editIntent);
        assertEquals("Old text", ((TextView) edit.findViewById(R.id.input_question_text)).getText().toString());
        assertEquals("30", ((TextView) edit.findViewById(R.id.input_answer_length)).getText().toString());
        type(edit, R.id.input_question_text, "New text");
        // The record button saves the edited text before recording.
        edit.findViewById(R.id.button_record_question_video).performClick();

        // question-save, the video recorded, then deleted (question-video-delete)
        Intent recordIntent = nextStarted(edit);
        RecordAnswerQuestionActivity recorder = record(recordIntent);
        shadowOf(edit).receiveResult(recordIntent, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());
        Intent showIntent = nextStarted(edit);
        RecordedQuestionListQuestionSaveDeleteActivity show = start(RecordedQuestionListQuestionSaveDeleteActivity.class, showIntent);
        // The URL is read now because deleting the video clears it on the server.
        String videoUrl = serverQuestions(interview).getJSONObject(0).getString("question_video_url");
        show.findViewById(R.id.deleteVideoButton).performClick();
        confirm();
        // The delete screen finishes only after the confirmed deletion.
        idleUntil(show::isFinishing);
        shadowOf(edit).receiveResult(showIntent, shadowOf(show).getResultCode(), shadowOf(show).getResultIntent());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.button_record_question_video).getVisibility());
        JSONObject stored = serverQuestions(interview).getJSONObject(0);
        assertEquals("New text", stored.getString("question"));
        assertTrue(stored.isNull("question_video_url"));
        // Once deleted, the old URL answers 404.
        assertEquals(404, ((HttpURLConnection) new URL(videoUrl).openConnection()).getResponseCode());

        // back in the list, which reloads after an edit
        edit.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        shadowOf(questions).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        // The editor's result reloads the list with the saved text.
        idleUntil(() -> list.getChildCount() == 3 && text(row(list, 2)).contains("New text"));

        // delete the question (swipe button, confirmed)
        row(list, 2).findViewById(R.id.swipeDeleteButton).performClick();
        confirm();
        // With no question left the list has no rows at all, not the three shown with one
        // question.
        idleUntil(() -> list.getChildCount() == 0);
        assertEquals(0, serverQuestions(interview).length());
    }

    @Test
    public void formsCheckTheirFieldsBeforeAnyCall() throws Exception {
        // A name of only spaces counts as missing.
        AddQuestionListActivity addList = start(AddQuestionListActivity.class, new Intent().putExtra("apiLanguage", english()));
        type(addList, R.id.input_questionlist_name, "  ");
        addList.findViewById(R.id.button_create_questionlist).performClick();
        // The form shows an alert and stays open.
        assertEquals(addList.getString(R.string.err_msg_missing_questionlist_name), alertMessage());
        assertFalse(addList.isFinishing());

        QuestionList interview = newList("Interview");
        AddEditQuestionListQuestionActivity add = start(AddEditQuestionListQuestionActivity.class,
                new Intent().putExtra("questionList", interview));
        // Empty question text is refused before any call.
        add.findViewById(R.id.button_record_question_video).performClick();
        assertEquals(add.getString(R.string.err_msg_missing_question_text), alertMessage());
        type(add, R.id.input_question_text, "Why this job?");
        // An answer length of 0 counts as missing.
        type(add, R.id.input_answer_length, "0");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // a second tap on the same button
        add.findViewById(R.id.button_record_question_video).performClick();
        assertEquals(add.getString(R.string.err_msg_missing_answer_length), alertMessage());
        // No activity was started and the server holds no question, so neither refusal reached the
        // network.
        assertNull(shadowOf(add).getNextStartedActivity());
        assertEquals(0, serverQuestions(interview).length());
    }

    @Test
    public void questionListCostsMoreThanTheBalanceShowsTheServersMessage() throws Exception {
        // Two lists at 400 each leave 1000 - 800 = 200 credit, less than one more list costs.
        newList("First");
        newList("Second");
        AddQuestionListActivity add = start(AddQuestionListActivity.class, new Intent().putExtra("apiLanguage", english()));
        TextView balance = add.findViewById(R.id.balanceDescriptionTextView);
        idleUntil(() -> balance.getText().toString().equals(add.getString(R.string.new_advertisement_your_balance, "200")));

        type(add, R.id.input_questionlist_name, "Third");
        add.findViewById(R.id.button_create_questionlist).performClick();
        // The alert shows the server's refusal text.
        assertTrue(alertMessage().contains("not enough"));
        assertFalse(add.isFinishing());
        // The failed attempt leaves the credit at 200.
        assertEquals(200, post("credit/get-credit-info", new JSONObject().put("session_id", session())).getInt("credit"));
    }

    @Test
    public void recordingNeedsACameraAndItsPermission() throws Exception {
        // A question with only an ID; both paths below stop before any server call.
        QuestionListQuestion question = new QuestionListQuestion();
        question.setQuestionID("1");
        Intent recordIntent = new Intent().putExtra("questionListQuestion", question);

        // Started before device() registers any camera, so the screen shows the no-camera alert
        // and finishes once it is confirmed.
        RecordAnswerQuestionActivity noCamera = start(RecordAnswerQuestionActivity.class, recordIntent);
        idleUntil(AppTest::alertShowing);
        assertEquals(noCamera.getString(R.string.error_need_tohave_camera_to_use_feature),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        assertTrue(noCamera.isFinishing());

        device();
        // Revoking only CAMERA after device() granted all three makes the screen ask for that one
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        RecordAnswerQuestionActivity denied = start(RecordAnswerQuestionActivity.class, recordIntent);
        ShadowActivity.PermissionsRequest asked = shadowOf(denied).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        // The denial is delivered by hand because Robolectric shows no permission dialog.
        denied.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(denied.getString(R.string.error_need_camera_permission_to_use_feature), alertMessage());
    }

    @Test
    public void failedVideoUploadCanBeRetried() throws Exception {
        QuestionList interview = newList("Interview");
        QuestionListQuestion question = new QuestionListQuestion();
        // The question exists on the server, so its video upload has a real target.
        question.loadJSON(post("question-new", new JSONObject().put("session_id", session())
                .put("ql_id", interview.getQuestionListID()).put("question", "Why this job?").put("answer_length_allowed_sec", 30)));
        RecordAnswerQuestionActivity recorder = recording(new Intent().putExtra("questionListQuestion", question));

        // the network is gone when the recording stops
        System.setProperty("geeg.api_url", "http://offline.invalid/");
        recorder.findViewById(R.id.startButton).performClick();
        idleUntil(() -> alertShowing() && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .equals(recorder.getString(R.string.error_could_not_upload_video)));
        // A failed upload keeps the screen open with the recording in place.
        assertFalse(recorder.isFinishing());

        // The address is restored before confirming, because confirming the alert retries the
        // upload.
        System.setProperty("geeg.api_url", server.baseUrl());
        confirm();
        idleUntil(recorder::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
        // The retried upload stores the same recorded bytes.
        assertArrayEquals(RECORDING, get(serverQuestions(interview).getJSONObject(0).getString("question_video_url")));
    }
}
