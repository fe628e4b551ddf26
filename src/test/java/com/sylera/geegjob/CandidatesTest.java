/*
 * Robolectric tests that drive the advertiser's candidate screens end to end against the app's
 * server API. Each test first builds its data with server calls: newAd creates a question list and
 * an ad, apply signs up a new seeker who applies, and evaluate rates an application. It then walks
 * the screens through the helpers openCandidates, openPlayer, backToList, openFilter and
 * closeFilter. It asserts both on the views and on the server state it reads back with post. The
 * fields session, adId, questions and questionListId are shared state, so newAd must run before
 * apply or openCandidates; playerIntent and filterIntent pair each screen's result with the intent
 * that launched it.
 */
package com.sylera.geegjob;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.VideoView;

import com.sylera.geegjob.models.Advertisement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The advertiser's candidates (issue 7): list, filter, player, evaluation and note, premium, contact card, sharing. */
public class CandidatesTest extends AppTest {

    /**
     * Expected text of the buy dialog that every premium-locked player action (note, contact,
     * evaluation) shows for a candidate beyond the free ones; shared by the premium and low-credit
     * tests.
     */
    private static final String BUY_TO_EVALUATE =
            "Evaluating candidates is a premium feature for this advertisement. Do you want to buy it for 100 credits?";

    /**
     * Session id of the advertiser signed up before each test; every server setup call
     * authenticates with it unless a test swaps in another account.
     */
    private String session;
    /**
     * Id of the ad made by the latest newAd call, so after two calls apply and openCandidates both
     * target the second ad.
     */
    private String adId;
    /**
     * Ids of the questions each applicant answers; newAd sets two, and the player test widens it
     * to three so later applicants answer an added question.
     */
    private String[] questions;
    /**
     * Id of the latest question list, kept so a test can add a question to it after some
     * candidates have applied.
     */
    private String questionListId;
    /**
     * Intents from the latest openPlayer and openFilter; answer() needs the launching intent to
     * hand the closed screen's result back to the list.
     */
    private Intent playerIntent, filterIntent;

    /**
     * Runs before every test, so each one starts with a fresh advertiser whose unique e-mail keeps
     * data from different tests apart.
     */
    @Before
    public void signUpAdvertiser() throws Exception {
        session = signUp(uniqueEmail(), "password1");
        setRole("advertiser");
    }

    // ---- jobs ----

    @Test
    public void candidatesOfAnAdShowCountsAndOwnNotePageByPage() throws Exception {
        // One candidate with a sign and a note, then 40 more: 41 in all, one more than the first
        // page holds.
        newAd(false);
        String first = apply("Peter", "Pan", new JSONObject());
        for (int i = 1; i <= 40; i++) apply("Seeker", "No" + i, new JSONObject());
        // The sign "ok" is the one the row counts under yes, so the expected yes count is 1 and no
        // is 0.
        ok(post("candidate-evaluation", auth(session).put("application_id", first).put("evaluation", "ok")));
        ok(post("candidate-comment", auth(session).put("application_id", first).put("comment", "Strong start")));

        // Row 0 is the ad header, so candidate n sits at row n.
        CandidateListActivity list = openCandidates();
        RecyclerView rows = list.recyclerView;
        assertEquals("Cook", text(row(rows, 0), R.id.advertisementPositionTextView));
        assertEquals("Szeged Bistro", text(row(rows, 0), R.id.advertiserNameTextView));
        View peter = row(rows, 1);
        assertEquals("Peter Pan", text(peter, R.id.candidateNameTextView));
        assertEquals("1", text(peter, R.id.yesEvaluationCountTextView));
        assertEquals("0", text(peter, R.id.noEvaluationCountTextView));
        assertEquals("Strong start", text(peter, R.id.candidateMyNoteTextView));
        assertEquals(View.VISIBLE, peter.findViewById(R.id.myEvaluationTextView).getVisibility());
        View next = row(rows, 2);
        assertEquals("Seeker No1", text(next, R.id.candidateNameTextView));
        assertEquals(View.GONE, next.findViewById(R.id.candidateMyNoteTextView).getVisibility());
        assertEquals(View.GONE, next.findViewById(R.id.myEvaluationTextView).getVisibility());
        // 41 candidates applied but only 40 are loaded, which shows the first page size is 40.
        assertEquals(40, list.listElements.size());

        // the end of the list loads the next page after the last candidate_id
        rows.scrollToPosition(41);
        // Waits for the page request to finish: loading goes false and the 41st candidate is
        // appended.
        idleUntil(() -> !list.loading && list.listElements.size() == 41);
        assertEquals("Seeker No40", text(row(rows, 41), R.id.candidateNameTextView));

        // the ad header opens the ad's detail, without the apply button
        row(rows, 0).performClick();
        // The header tap starts the detail screen with the ad itself passed as a serializable
        // extra.
        Intent detail = nextStarted(list);
        assertEquals(AdvertisementDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(adId, ((Advertisement) detail.getSerializableExtra("advertisement")).getAdID());
        assertFalse(detail.getBooleanExtra("showApplyForJobButton", true));
    }

    @Test
    public void deleteACandidate() throws Exception {
        // 42 candidates, so the list runs past the first page of 40 and the deleted row must not
        // return with page two.
        newAd(false);
        apply("Peter", "Pan", new JSONObject());
        apply("Ben", "Bold", new JSONObject());
        apply("Cara", "Clay", new JSONObject());
        for (int i = 1; i <= 39; i++) apply("Seeker", "No" + i, new JSONObject());
        CandidateListActivity list = openCandidates();
        RecyclerView rows = list.recyclerView;

        // Row 2 is the second applicant; the delete button needs the confirmation dialog before
        // anything is removed.
        row(rows, 2).findViewById(R.id.swipeDeleteButton).performClick();
        assertEquals("Are you sure you want to delete this candidate? The candidate is also removed for everyone you "
                + "shared this list with.", answerAlert(DialogInterface.BUTTON_POSITIVE));
        // header, 39 candidates and the loading row of the next page
        idleUntil(() -> !list.loading && rows.getAdapter().getItemCount() == 41);
        assertEquals("Cara Clay", text(row(rows, 2), R.id.candidateNameTextView));
        // The server's own list confirms the removal: the first and third applicants are now
        // adjacent.
        assertEquals(List.of("Peter Pan", "Cara Clay"), names(ok(post("candidate-list", auth(session).put("ad_id", adId)))).subList(0, 2));

        // the next page does not bring the deleted candidate back
        rows.scrollToPosition(40);
        // After page two hasMorePages is false, so the adapter drops the loading row: header plus
        // 41 candidates gives 42.
        idleUntil(() -> !list.loading && !list.hasMorePages);
        assertEquals(42, rows.getAdapter().getItemCount());
        assertEquals("Cara Clay", text(row(rows, 2), R.id.candidateNameTextView));
        assertEquals("Seeker No39", text(row(rows, 41), R.id.candidateNameTextView));
    }

    /** The filter switches evaluations off, is kept, and keeps at least one on; an empty result says so. */
    @Test
    public void filterCandidatesByEvaluation() throws Exception {
        // Three candidates, one each for yes ("ok"), no ("x") and not evaluated.
        newAd(false);
        evaluate(apply("Yara", "Yes", new JSONObject()), "ok");
        evaluate(apply("Nina", "No", new JSONObject()), "x");
        apply("Otto", "Open", new JSONObject());
        CandidateListActivity list = openCandidates();
        assertEquals(3, list.listElements.size());
        // each own sign keeps its badge colour
        assertEquals(list.getColor(R.color.evaluation_yes), badgeColor(row(list.recyclerView, 1)));
        assertEquals(list.getColor(R.color.evaluation_no), badgeColor(row(list.recyclerView, 2)));

        CandidateFilterActivity filter = openFilter(list);
        // Switching off "Not evaluated yet" and "No" leaves yes and maybe on; only the yes
        // candidate matches, so one element remains.
        tapOption(filter, "Not evaluated yet");
        tapOption(filter, "No");
        assertFalse(optionOn(filter, "No"));
        assertTrue(optionOn(filter, "Yes"));
        closeFilter(list, filter);
        idleUntil(() -> !list.loading && list.listElements.size() == 1);
        assertEquals("Yara Yes", text(row(list.recyclerView, 1), R.id.candidateNameTextView));

        // the filter is kept for the next visit; the last evaluation left on cannot be switched off
        filter = openFilter(list);
        assertFalse(optionOn(filter, "Not evaluated yet"));
        // Yes goes off, leaving maybe as the only option on; the tap on maybe must then be
        // refused, so it stays checked.
        tapOption(filter, "Yes");
        tapOption(filter, "Maybe");
        assertTrue(optionOn(filter, "Maybe"));
        closeFilter(list, filter);
        // No candidate has a maybe sign, so the list is empty and row 0 holds the message instead
        // of a header.
        idleUntil(() -> !list.loading && list.listElements.isEmpty());
        assertEquals("No candidate matches the filter.", text(row(list.recyclerView, 0), R.id.noCandidateOrNoFoundCandidateTextView));
    }

    @Test
    public void watchACandidateAnswerByAnswer() throws Exception {
        newAd(false);
        String application = apply("Peter", "Pan", new JSONObject());
        // The first applicant's answer list, read before the new question exists, gives the video
        // URLs the player must show.
        JSONArray answers = ok(post("candidate-get", auth(session).put("application_id", application))).getJSONArray("answer_list");
        // a question added to the list after Peter applied; Ben answers all three
        questions = new String[]{questions[0], questions[1], ok(post("question-new", auth(session).put("ql_id", questionListId)
                .put("question", "Start date?").put("answer_length_allowed_sec", 30))).getString("question_id")};
        apply("Ben", "Bold", new JSONObject());
        CandidateListActivity list = openCandidates();
        CandidateVideoPlayerActivity player = openPlayer(list, 1);
        VideoView video = player.findViewById(R.id.videoView);

        // The count reads current/total over the answers still visible; previous is hidden on the
        // first and next on the last.
        assertEquals("1/2", text(player, R.id.videoCountTextView));
        assertEquals("Why us?", text(player, R.id.questionTitleTextView));
        assertEquals(answers.getJSONObject(0).getString("answer_video_url"), shadowOf(video).getVideoURIString());
        assertEquals(View.INVISIBLE, player.findViewById(R.id.previousVideoImageView).getVisibility());
        tap(player.findViewById(R.id.nextVideoImageView));
        assertEquals("2/2", text(player, R.id.videoCountTextView));
        assertEquals("Your best dish?", text(player, R.id.questionTitleTextView));
        assertEquals(answers.getJSONObject(1).getString("answer_video_url"), shadowOf(video).getVideoURIString());
        assertEquals(View.INVISIBLE, player.findViewById(R.id.nextVideoImageView).getVisibility());
        tap(player.findViewById(R.id.previousVideoImageView));
        assertEquals("1/2", text(player, R.id.videoCountTextView));

        // the question filter hides the first question's answers
        hideQuestion(player, "Why us?");
        assertEquals("1/1", text(player, R.id.videoCountTextView));
        assertEquals("Your best dish?", text(player, R.id.questionTitleTextView));
        assertEquals(answers.getJSONObject(1).getString("answer_video_url"), shadowOf(video).getVideoURIString());
        // The button shows visible over total questions for this candidate: 1 of 2 after hiding
        // one.
        assertEquals("Questions (1/2)", text(player, R.id.questionsButton));

        // Ben's player hides the second question too: Peter's player then has no answer left to play
        backToList(list, player, 1);
        // The question filter is kept between players: the second applicant's player still hides
        // the first question, and hiding the second leaves only the added one.
        CandidateVideoPlayerActivity ben = openPlayer(list, 2);
        hideQuestion(ben, "Your best dish?");
        assertEquals("Start date?", text(ben, R.id.questionTitleTextView));
        backToList(list, ben, 2);
        row(list.recyclerView, 1).performClick();
        // started directly rather than through openPlayer, because with no visible answer the
        // count never reads "1/" and openPlayer would wait forever; replied waits for the load
        // instead.
        CandidateVideoPlayerActivity none = start(CandidateVideoPlayerActivity.class, nextStarted(list));
        replied();
        assertEquals("Questions (0/2)", text(none, R.id.questionsButton));
    }

    @Test
    public void evaluateAndNoteACandidate() throws Exception {
        newAd(false);
        String application = apply("Peter", "Pan", new JSONObject());
        apply("Ben", "Bold", new JSONObject());
        CandidateListActivity list = openCandidates();
        CandidateVideoPlayerActivity player = openPlayer(list, 1);

        // The sign is sent to the server; the image is selected only once the reply has come, so
        // the test waits on isSelected.
        ImageView yes = player.findViewById(R.id.myEvaluationYesImageView);
        tap(yes);
        idleUntil(yes::isSelected);

        tap(player.findViewById(R.id.noteButton));
        Intent noteIntent = nextStarted(player);
        CandidateCommentActivity note = start(CandidateCommentActivity.class, noteIntent);
        assertEquals("1", text(note, R.id.yesEvaluationCountTextView));
        assertEquals(View.VISIBLE, note.findViewById(R.id.myEvaluationTextView).getVisibility());
        type(note, R.id.input_comment, "Great answers");
        shadowOf(note).clickMenuItem(R.id.action_menu_save);
        idleUntil(note::isFinishing);
        // Hands the note screen's result back to the player, which then lists the own note first
        // in its evaluation list.
        answer(player, noteIntent, note);

        // the player's evaluation list shows the own note
        RecyclerView evaluations = player.findViewById(R.id.candidateEvaluationsRecycleView);
        assertEquals("Great answers", text(row(evaluations, 0), R.id.evaluationNoteTextView));

        // back in the list the row shows the sign, the count and the note
        View peter = backToList(list, player, 1);
        assertEquals("1", text(peter, R.id.yesEvaluationCountTextView));
        assertEquals("Great answers", text(peter, R.id.candidateMyNoteTextView));
        assertEquals(View.VISIBLE, peter.findViewById(R.id.myEvaluationTextView).getVisibility());

        // Reads the application back to confirm the sign, the note and the count were stored, not
        // just shown.
        JSONObject held = ok(post("candidate-get", auth(session).put("application_id", application)));
        assertEquals("ok", held.getString("my_evaluation"));
        assertEquals("Great answers", held.getString("my_comment"));
        assertEquals(1, held.getInt("count_evaluation_ok"));

        // a note written before any sign stays when the sign follows
        CandidateVideoPlayerActivity ben = openPlayer(list, 2);
        tap(ben.findViewById(R.id.noteButton));
        noteIntent = nextStarted(ben);
        note = start(CandidateCommentActivity.class, noteIntent);
        type(note, R.id.input_comment, "Call back");
        shadowOf(note).clickMenuItem(R.id.action_menu_save);
        idleUntil(note::isFinishing);
        answer(ben, noteIntent, note);
        assertEquals("Call back", text(row(ben.findViewById(R.id.candidateEvaluationsRecycleView), 0), R.id.evaluationNoteTextView));
        ImageView maybe = ben.findViewById(R.id.myEvaluationMaybeImageView);
        tap(maybe);
        idleUntil(maybe::isSelected);
        View benRow = backToList(list, ben, 2);
        assertEquals("1", text(benRow, R.id.maybeEvaluationCountTextView));
        assertEquals("Call back", text(benRow, R.id.candidateMyNoteTextView));
        assertEquals(View.VISIBLE, benRow.findViewById(R.id.myEvaluationTextView).getVisibility());

        // the answers could not be loaded: a sign is still taken
        System.setProperty("geeg.api_url", "http://offline.invalid/");
        row(list.recyclerView, 1).performClick();
        CandidateVideoPlayerActivity offline = start(CandidateVideoPlayerActivity.class, nextStarted(list));
        assertEquals(text(R.string.message_no_net_connection), alertMessage());
        // Restores the server before the tap, so the sign request reaches it even though the
        // answers never loaded.
        useServer();
        ImageView no = offline.findViewById(R.id.myEvaluationNoImageView);
        tap(no);
        idleUntil(no::isSelected);
    }

    /** A recipient with an account finds the shared ad among theirs, sees the owner's evaluation and adds one. */
    @Test
    public void sharedListShowsTheOtherAdvertisersEvaluations() throws Exception {
        // Premium is bought so the owner may share; sharing type "ok" shares only the yes-signed
        // candidate, so the second applicant stays private.
        newAd(false);
        String peter = apply("Peter", "Pan", new JSONObject());
        apply("Ben", "Bold", new JSONObject());
        ok(post("credit/buy-service", auth(session).put("service_to_buy", "premium1")));
        evaluate(peter, "ok");
        ok(post("candidate-comment", auth(session).put("application_id", peter).put("comment", "Hire him")));
        String ritaEmail = uniqueEmail();
        String rita = newAccount(ritaEmail, "Rita", "Reader");
        ok(post("candidate-share", auth(session).put("ad_id", adId).put("sharing_type", new JSONArray().put("ok"))
                .put("sharing_data", new JSONArray().put(new JSONObject().put("email", ritaEmail).put("can_show_evaluation", true)))));

        // commit writes synchronously, so the recipient's session is in place before the list
        // screen reads it.
        defaults().edit().putString("session_id", rita).commit();
        CandidateListActivity list = openCandidates();
        // The recipient sees one candidate, the one covered by the sharing type.
        assertEquals(1, list.listElements.size());
        assertFalse(shareShown(list));
        CandidateVideoPlayerActivity player = openPlayer(list, 1);
        // Row 0 is the owner's evaluation, shown with the owner's name, note and sign because
        // can_show_evaluation was true.
        View owners = row(player.findViewById(R.id.candidateEvaluationsRecycleView), 0);
        assertEquals("Anna Test", text(owners, R.id.evaluatorNameTextView));
        assertEquals("Hire him", text(owners, R.id.evaluationNoteTextView));
        assertEquals(View.VISIBLE, owners.findViewById(R.id.evaluationTextView).getVisibility());

        ImageView maybe = player.findViewById(R.id.myEvaluationMaybeImageView);
        tap(maybe);
        idleUntil(maybe::isSelected);

        // only the owner messages the candidate: the recipient's contact card offers no message
        tap(player.findViewById(R.id.contactButton));
        CandidateDetailActivity card = start(CandidateDetailActivity.class, nextStarted(player));
        assertEquals(View.GONE, card.findViewById(R.id.sendMessageButton).getVisibility());

        // the owner sees Rita's evaluation beside the own one
        JSONObject seen = ok(post("candidate-get", auth(session).put("application_id", peter)));
        assertEquals(1, seen.getInt("count_evaluation_ok"));
        assertEquals(1, seen.getInt("count_evaluation_maybe"));
        JSONObject ritas = seen.getJSONArray("evaluation_list").getJSONObject(1);
        assertEquals("Rita", ritas.getString("first_name"));
        assertEquals("maybe", ritas.getString("evaluation"));
        assertFalse(ritas.getBoolean("is_own"));
    }

    @Test
    public void premiumOpensEvaluationNoteAndContactBeyondTheFirstThree() throws Exception {
        newAd(false);
        // The first three applicants are free; the fourth and fifth need premium for note, contact
        // and evaluation.
        for (String name : new String[]{"One", "Two", "Three"}) apply(name, "Free", new JSONObject());
        String fourth = apply("Four", "Paid", new JSONObject());
        apply("Five", "Paid", new JSONObject());
        CandidateListActivity list = openCandidates();
        // a free candidate's player, left with Up, does not unlock the others
        CandidateVideoPlayerActivity free = openPlayer(list, 1);
        backToList(list, free, 1);
        CandidateVideoPlayerActivity player = openPlayer(list, 4);
        // The flag defaults to true here, so false proves the list sent it explicitly.
        assertFalse(playerIntent.getBooleanExtra("canDoPremiumFunctions", true));

        tap(player.findViewById(R.id.noteButton));
        // Declining the buy dialog leaves each lock in place, so the contact tap asks again.
        assertEquals(BUY_TO_EVALUATE, answerAlert(DialogInterface.BUTTON_NEGATIVE));
        tap(player.findViewById(R.id.contactButton));
        assertEquals(BUY_TO_EVALUATE, answerAlert(DialogInterface.BUTTON_NEGATIVE));
        ImageView yes = player.findViewById(R.id.myEvaluationYesImageView);
        tap(yes);
        // Accepting buys the service; replied waits for the purchase call, and no screen is
        // started by it.
        assertEquals(BUY_TO_EVALUATE, answerAlert(DialogInterface.BUTTON_POSITIVE));
        replied();
        assertNull(shadowOf(player).getNextStartedActivity());
        // The first tap only bought premium; a second tap is needed to set the sign.
        tap(yes);
        idleUntil(yes::isSelected);

        JSONObject credit = ok(post("credit/get-credit-info", auth(session)));
        // Given the dialog's 100-credit price, 500 left means 600 were there before the purchase.
        assertEquals(500, credit.getInt("credit"));
        assertFalse(credit.getString("premium_until").isEmpty());
        assertEquals("ok", ok(post("candidate-get", auth(session).put("application_id", fourth))).getString("my_evaluation"));

        // the list learns it: the next candidate beyond the first three opens with the functions open
        backToList(list, player, 5).performClick();
        assertTrue(nextStarted(list).getBooleanExtra("canDoPremiumFunctions", false));
    }

    @Test
    public void contactCardOpensItsLinksAndShares() throws Exception {
        newAd(false);
        String seeker = newAccount(uniqueEmail(), "Peter", "Pan");
        // A full application form with a CV upload, so every line and link of the contact card has
        // data.
        String application = sendApplication(seeker, adId, new JSONObject().put("first_name", "Peter").put("last_name", "Pan")
                .put("phone", "+36 1 234 5678").put("email", "peter@example.com")
                .put("postal_code", "6720").put("city", "Szeged").put("address", "Fő utca 1").put("country", "Hungary")
                .put("note", "Free from May").put("fb_id", "peter.pan")
                .put("linkedin_publicprofile", "https://www.linkedin.com/in/peterpan")
                .put("cv_id", uploadCv(seeker, "peter@example.com", "cv.pdf", new byte[]{1, 2, 3, 4}).getString("cv_id")), questions);
        String cvUrl = ok(post("candidate-get", auth(session).put("application_id", application))).getString("cv_url");
        CandidateListActivity list = openCandidates();
        CandidateVideoPlayerActivity player = openPlayer(list, 1);
        tap(player.findViewById(R.id.contactButton));
        CandidateDetailActivity card = start(CandidateDetailActivity.class, nextStarted(player));

        assertEquals("Peter Pan", text(card, R.id.candidateNameTextView));
        // The address is built as postal code, city, comma, street, then the country on a new
        // line.
        assertEquals("6720 Szeged, Fő utca 1\nHungary", text(card, R.id.addressTextView));
        assertEquals("Free from May", text(card, R.id.noteTextView));

        tap(card.findViewById(R.id.phoneImageView));
        // Calling needs the confirmation; only the positive answer starts the dial intent, whose
        // data keeps the number's spaces.
        assertEquals("Do you want to call the candidate?", answerAlert(DialogInterface.BUTTON_POSITIVE));
        Intent dial = nextStarted(card);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+36 1 234 5678", dial.getDataString());

        tap(card.findViewById(R.id.addressContainer));
        Intent map = nextStarted(card);
        assertEquals("com.google.android.apps.maps", map.getComponent().getPackageName());
        // The map query is the same formatted address as the card shows.
        assertEquals("6720 Szeged, Fő utca 1\nHungary", map.getData().getQueryParameter("q"));

        tap(card.findViewById(R.id.emailImageView));
        // The started intent wraps the send intent in EXTRA_INTENT, as a chooser does, so the test
        // unwraps it.
        Intent mail = nextStarted(card).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("peter@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // The Facebook id is appended to the site URL; the LinkedIn and CV links are opened as
        // given.
        assertEquals("https://facebook.com/peter.pan", linkOf(card, R.id.facebookContainer));
        assertEquals("https://www.linkedin.com/in/peterpan", linkOf(card, R.id.linkedinContainer));
        assertEquals(cvUrl, linkOf(card, R.id.resumeContainer));

        // a message goes to the applicant
        assertEquals(View.VISIBLE, card.findViewById(R.id.sendMessageButton).getVisibility());
        tap(card.findViewById(R.id.sendMessageButton));
        Intent messagesIntent = nextStarted(card);
        assertEquals("Peter Pan", messagesIntent.getStringExtra("title"));
        MessageListActivity messages = start(MessageListActivity.class, messagesIntent);
        idleUntil(() -> !messages.loading);
        type(messages, R.id.messageEditText, "Can you come on Monday?");
        tap(messages.findViewById(R.id.sendButton));
        // An emptied input is taken as the sign that the message was sent.
        idleUntil(() -> text(messages, R.id.messageEditText).isEmpty());
        // Read with the seeker's session, proving the message reached the applicant.
        JSONArray received = ok(post("messages/list", auth(seeker)
                .put("application_id", application))).getJSONArray("message_list");
        assertEquals("Can you come on Monday?", received.getJSONObject(0).getString("message"));

        // the contact is shared by e-mail or SMS
        Intent shareMail = shareContact(card, 0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Peter Pan", shareMail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = shareMail.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text starts with the name and the formatted address and also carries the
        // links, including the CV URL.
        assertTrue(body, body.startsWith("Peter Pan\n6720 Szeged, Fő utca 1\nHungary\n"));
        assertTrue(body, body.contains("https://facebook.com/peter.pan") && body.contains(cvUrl));
        Intent sms = shareContact(card, 1);
        // The SMS intent has no recipient; the body is the same text as the e-mail.
        assertEquals("sms:", sms.getDataString());
        assertEquals(body, sms.getStringExtra("sms_body"));
    }

    @Test
    public void shareCandidatesWithPickedAndTypedAddresses() throws Exception {
        newAd(false);
        // Only the first applicant is signed; switching off "Not evaluated yet" in part one later
        // leaves only that candidate shared.
        evaluate(apply("Peter", "Pan", new JSONObject()), "ok");
        apply("Ben", "Bold", new JSONObject());
        String eveEmail = uniqueEmail();
        String eve = newAccount(eveEmail, "Eve", "Reader");
        // Registers the Contacts provider under the contacts authority, so the picker's result URI
        // is answered by its query.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        CandidateListActivity list = openCandidates();

        // sharing asks to buy the premium service first
        assertTrue(shareShown(list));
        shadowOf(list).clickMenuItem(R.id.action_menu_share);
        assertEquals("Sharing candidates is a premium feature. Do you want to buy it for 100 credits?",
                answerAlert(DialogInterface.BUTTON_POSITIVE));
        Intent partOneIntent = nextStarted(list);
        CandidateSharePartOneActivity partOne = start(CandidateSharePartOneActivity.class, partOneIntent);
        tapRowWithText(partOne.findViewById(R.id.recyleView), "Not evaluated yet");
        shadowOf(partOne).clickMenuItem(R.id.action_menu_next);
        Intent partTwoIntent = nextStarted(partOne);
        CandidateSharePartTwoActivity partTwo = start(CandidateSharePartTwoActivity.class, partTwoIntent);
        RecyclerView rows = partTwo.findViewById(R.id.recyleView);
        // The header loads the credit info asynchronously; the wait ends once the balance text
        // reflects the purchase just made.
        idleUntil(() -> rows.getChildCount() > 0 && text(rows.getChildAt(0), R.id.headerTitleTextView).endsWith("Your balance: 500 credits"));
        assertTrue(text(row(rows, 0), R.id.headerTitleTextView).contains("Premium until: "));

        // an address from the e-mail picker
        pickContact(partTwo, eveEmail, "Eve Reader");
        assertEquals("Eve Reader", text(row(rows, 1), R.id.contactNameTextView));
        // Lets this recipient see evaluations, which is why the recipient later sees the owner's
        // sign.
        row(rows, 1).findViewById(R.id.canSeeEvaluationSwitch).performClick();

        // without picker apps: the contacts chooser asks for the permission, then the address is typed
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packages).addResolveInfoForIntent(new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
                .setPackage(packages.getPermissionControllerPackageName()), new ResolveInfo());
        shadowOf(partTwo).clickMenuItem(R.id.action_menu_new_address);
        ShadowActivity.PermissionsRequest asked = shadowOf(partTwo).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, asked.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Robolectric does not deliver the permission result itself, so the test calls the
        // callback with the granted result.
        partTwo.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        AlertDialog typing = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(typing).getView()).setText("boss@example.com");
        typing.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("boss@example.com", text(row(rows, 2), R.id.contactEmailTextView));

        // Row 3 is the send row after the header and the two address rows.
        row(rows, 3).findViewById(R.id.button_send).performClick();
        assertEquals("The candidates have been shared with 2 addresses.", answerAlert(DialogInterface.BUTTON_POSITIVE));
        // Part two's result is handed to part one, which finishes once the share is done.
        answer(partOne, partTwoIntent, partTwo);
        assertTrue(partOne.isFinishing());

        // Eve sees the evaluated candidate only, with the owner's evaluation; the typed address got a mail
        JSONArray evesAds = ok(post("advertisement/list-advertiser", auth(eve))).getJSONArray("ad_list");
        assertEquals(adId, evesAds.getJSONObject(0).getString("ad_id"));
        JSONObject evesList = ok(post("candidate-list", auth(eve).put("ad_id", adId)));
        assertEquals(List.of("Peter Pan"), names(evesList));
        assertEquals("ok", evesList.getJSONArray("candidate_list").getJSONObject(0)
                .getJSONArray("evaluation_list").getJSONObject(0).getString("evaluation"));
        assertNotNull(lastMailTo("boss@example.com"));
    }

    /** A contact removed near the end of a longer list pulls the rows down; each row keeps its contact's switch. */
    @Test
    public void removeAContactNearTheEndOfTheShareList() throws Exception {
        newAd(false);
        ok(post("credit/buy-service", auth(session).put("service_to_buy", "premium1")));
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        CandidateListActivity list = openCandidates();
        shadowOf(list).clickMenuItem(R.id.action_menu_share);
        CandidateSharePartOneActivity partOne = start(CandidateSharePartOneActivity.class, nextStarted(list));
        shadowOf(partOne).clickMenuItem(R.id.action_menu_next);
        CandidateSharePartTwoActivity partTwo = start(CandidateSharePartTwoActivity.class, nextStarted(partOne));
        RecyclerView rows = partTwo.findViewById(R.id.recyleView);
        // Rows 1 to 4 hold the picked contacts in order, after the header at row 0.
        for (int i = 1; i <= 4; i++) pickContact(partTwo, "c" + i + "@example.com", "C" + i);
        row(rows, 4).findViewById(R.id.canSeeEvaluationSwitch).performClick();

        // Deleting row 3 shifts the fourth contact up; its switch must move with it and not stay
        // with the row position.
        row(rows, 3).findViewById(R.id.swipeDeleteButton).performClick();
        assertEquals("C4", text(row(rows, 3), R.id.contactNameTextView));
        assertTrue(((CompoundButton) row(rows, 3).findViewById(R.id.canSeeEvaluationSwitch)).isChecked());
        assertFalse(((CompoundButton) row(rows, 1).findViewById(R.id.canSeeEvaluationSwitch)).isChecked());
    }

    // ---- rules and error paths ----

    @Test
    public void tooLittleCreditShowsTheServersMessageAndKeepsTheLock() throws Exception {
        // 1000 credits less two question lists and two prioritized ads
        newAd(true);
        // Both ads are prioritized, which drains the balance to 0 per the asserted message; adId
        // is the second ad.
        newAd(true);
        for (int i = 0; i < 4; i++) apply("Seeker", "No" + i, new JSONObject());
        CandidateListActivity list = openCandidates();
        // The fourth applicant is beyond the free ones, so the sign tap asks to buy.
        CandidateVideoPlayerActivity player = openPlayer(list, 4);

        ImageView yes = player.findViewById(R.id.myEvaluationYesImageView);
        tap(yes);
        answerAlert(DialogInterface.BUTTON_POSITIVE);
        // The purchase fails with the server's message, and the balance it shows is 0.
        assertEquals("Your credit (0) is not enough: this costs 100. Please top up your balance.", alertMessage());
        tap(yes);
        // The lock is kept: the buy dialog comes back, no sign is set and no premium date is
        // stored.
        assertEquals(BUY_TO_EVALUATE, answerAlert(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(yes.isSelected());
        assertEquals("", ok(post("credit/get-credit-info", auth(session))).getString("premium_until"));
    }

    // ---- driving the screens ----

    /** My ads, then the ad's row: its candidate list after the first page. */
    private CandidateListActivity openCandidates() throws InterruptedException {
        MainContentActivity main = start(MainContentActivity.class, new Intent());
        MyAdvertisementListFragment myAds = myAds(main);
        idleUntil(() -> !myAds.loading && !myAds.listElements.isEmpty());
        int position = 0;
        while (!myAds.listElements.get(position).getAdID().equals(adId)) position++;
        row(myAds.recyclerView, position).performClick();
        CandidateListActivity list = start(CandidateListActivity.class, nextStarted(main));
        // Waits until the first page is on screen, so callers can read rows at once.
        idleUntil(() -> !list.loading && list.recyclerView.getChildCount() > 0);
        return list;
    }

    /** Taps the candidate row; the player once its answers have loaded. */
    private CandidateVideoPlayerActivity openPlayer(CandidateListActivity list, int position) throws InterruptedException {
        row(list.recyclerView, position).performClick();
        playerIntent = nextStarted(list);
        CandidateVideoPlayerActivity player = start(CandidateVideoPlayerActivity.class, playerIntent);
        idleUntil(() -> text(player, R.id.videoCountTextView).startsWith("1/"));
        return player;
    }

    /** Hides the question on the player's question filter screen, then returns to the player. */
    private static void hideQuestion(CandidateVideoPlayerActivity player, String question) throws InterruptedException {
        tap(player.findViewById(R.id.questionsButton));
        Intent filterIntent = nextStarted(player);
        CandidateQuestionFilterActivity filter = start(CandidateQuestionFilterActivity.class, filterIntent);
        tapRowWithText(filter.findViewById(R.id.recyleView), question);
        // Up on the filter screen finishes it; answer then delivers its result to the player.
        filter.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        answer(player, filterIntent, filter);
    }

    /** The player left with Up hands its candidate back to the list: the row at this position. */
    private View backToList(CandidateListActivity list, CandidateVideoPlayerActivity player, int position) throws InterruptedException {
        player.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        answer(list, playerIntent, player);
        return row(list.recyclerView, position);
    }

    /** The fill colour of the row's own-sign badge. */
    private static int badgeColor(View row) {
        // Reads the default colour of the badge's GradientDrawable fill; any other background type
        // throws ClassCastException.
        return ((GradientDrawable) row.findViewById(R.id.myEvaluationTextView).getBackground()).getColor().getDefaultColor();
    }

    /** The list's share item shows: only for the ad's owner. */
    private static boolean shareShown(CandidateListActivity list) {
        // Builds a fresh menu through onCreateOptionsMenu and reads the share item's visibility,
        // not the activity's live menu.
        RoboMenu menu = new RoboMenu(list);
        list.onCreateOptionsMenu(menu);
        return menu.findItem(R.id.action_menu_share).isVisible();
    }

    private CandidateFilterActivity openFilter(CandidateListActivity list) throws InterruptedException {
        // The search item starts the filter; its intent is kept for closeFilter.
        shadowOf(list).clickMenuItem(R.id.action_menu_search);
        filterIntent = nextStarted(list);
        return start(CandidateFilterActivity.class, filterIntent);
    }

    /** Up on the filter screen hands its result to the list. */
    private void closeFilter(CandidateListActivity list, CandidateFilterActivity filter) {
        filter.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        answer(list, filterIntent, filter);
    }

    private static void tapOption(CandidateFilterActivity filter, String name) throws InterruptedException {
        tapRowWithText(filter.findViewById(R.id.recyleView), name);
        // Runs pending main-thread work so the toggle state and any refused change are settled
        // before the next read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean optionOn(CandidateFilterActivity filter, String name) throws InterruptedException {
        RecyclerView rows = filter.findViewById(R.id.recyleView);
        // Starts at 1 to skip row 0 and compares each row's title; an unknown option fails the
        // test.
        for (int i = 1; i < rows.getAdapter().getItemCount(); i++) {
            View row = row(rows, i);
            if (name.equals(text(row, R.id.toggleTitleTextView))) return ((CompoundButton) row.findViewById(R.id.toggleButton)).isChecked();
        }
        throw new AssertionError("no option " + name);
    }

    /** Taps a link row of the contact card; the address it opens. */
    private static String linkOf(CandidateDetailActivity card, int id) throws InterruptedException {
        // Every link row must start a view intent; the returned data string is the opened address.
        tap(card.findViewById(id));
        Intent view = nextStarted(card);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getDataString();
    }

    /** The contact card's share menu, then the item: e-mail (0) or SMS (1). */
    private static Intent shareContact(CandidateDetailActivity card, int item) throws InterruptedException {
        // The share menu opens a list dialog; the item index picks e-mail (0) or SMS (1).
        shadowOf(card).clickMenuItem(R.id.action_menu_share);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return nextStarted(card);
    }

    /** The e-mail picker hands back this contact's address. */
    private static void pickContact(CandidateSharePartTwoActivity partTwo, String email, String name) throws InterruptedException {
        // The row is set before the picker result, since the provider's query returns it.
        Contacts.row = new Object[]{email, name};
        shadowOf(partTwo).clickMenuItem(R.id.action_menu_new_address);
        Intent picker = nextStarted(partTwo);
        // The picker asks for e-mail content, matching the provider's columns.
        assertEquals(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE, picker.getType());
        // The provider ignores the URI, so the id appended to the data URI does not affect the row
        // returned.
        shadowOf(partTwo).receiveResult(picker, android.app.Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "7")));
    }

    /** Waits until the app's call has come back: its loading dialog has closed. */
    private static void replied() throws InterruptedException {
        // If no dialog has been shown, d is null and the wait ends at once; otherwise it waits
        // until the progress dialog is dismissed.
        idleUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return !(d instanceof ProgressDialog) || !d.isShowing();
        });
    }

    /** The e-mail rows of the contacts, as the e-mail picker's result is read. */
    public static class Contacts extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; each pickContact overwrites it.
         */
        static Object[] row;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Column order matches the row: the e-mail address first, then the display name.
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Email.DATA,
                    ContactsContract.CommonDataKinds.Email.DISPLAY_NAME});
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Returning null or zero from the remaining methods is enough, since only query is
            // used by the picker flow.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    // ---- setup through the server ----

    /** An ad with a list of two questions; a prioritized one costs 100 credits. */
    private void newAd(boolean prioritized) throws Exception {
        String[] ql = questionList(session, "Kitchen", "Why us?", "Your best dish?");
        questions = Arrays.copyOf(ql, 2);
        questionListId = ql[2];
        // flag_priority marks the ad prioritized, which the low-credit test relies on to use up
        // credit.
        adId = newAd(adForm(session, "Cook", ql[2]).put("company_name", "Szeged Bistro").put("flag_priority", prioritized));
    }

    /** A new job seeker answers both questions and applies with the form; returns the application's id. */
    private String apply(String first, String last, JSONObject form) throws Exception {
        // A new account per call, so each applicant is distinct even with the same names; put
        // modifies the passed form.
        String seeker = newAccount(uniqueEmail(), first, last);
        return sendApplication(seeker, adId, form.put("first_name", first).put("last_name", last), questions);
    }

    private void evaluate(String application, String sign) throws Exception {
        // The sign is sent as the owner with the server's values such as "ok" or "x".
        ok(post("candidate-evaluation", auth(session).put("application_id", application).put("evaluation", sign)));
    }

    /**
     * Joins first and last name with a space, in the server's list order.
     */
    private static List<String> names(JSONObject candidateList) throws Exception {
        List<String> names = new ArrayList<>();
        JSONArray array = candidateList.getJSONArray("candidate_list");
        for (int i = 0; i < array.length(); i++) {
            // Missing name fields make getString throw JSONException.
            names.add(array.getJSONObject(i).getString("first_name") + " " + array.getJSONObject(i).getString("last_name"));
        }
        return names;
    }
}
