/*
 * Shows one candidate's recorded answers as a sequence of videos, each with its question, and lets
 * the user give the candidate a sign, add a note, filter questions and open contact details.
 * onCreate binds the views and listeners, then calls loadAnswersFromServer. Its reply fills
 * candidateAnswers, filterAnswers builds filteredCandidateAnswers from it, and playback starts at
 * index 0 through loadCurrentVideo. Playback state lives in currentVideoIndex, couldLoadVideo and
 * shouldAutoPlay, which the VideoView's prepared, error and completion listeners and the tap
 * handler read and change. Sign, note and contact actions need canDoPremiumFunctions, sign and
 * note changes edit the candidate's own Evaluation in place and redraw the evaluation list, and
 * the Up button returns the candidate.
 */
package com.sylera.geegjob;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.sylera.geegjob.communication.OnCommunicationReady;
import com.sylera.geegjob.communication.ServerCommunication;
import com.sylera.geegjob.helpers.DividerItemDecoration;
import com.sylera.geegjob.helpers.Helpers;
import com.sylera.geegjob.helpers.OnSingleClickListener;
import com.sylera.geegjob.models.Candidate;
import com.sylera.geegjob.models.CandidateAnswer;
import com.sylera.geegjob.models.CandidateList;
import com.sylera.geegjob.models.Evaluation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CandidateVideoPlayerActivity extends AppCompatActivity {
    /**
     * Read from the candidate extra. loadAnswersFromServer sends its application ID and updates it
     * from the reply, and the Up button hands it back as the result.
     */
    private Candidate candidate;

    /**
     * Every answer from the last successful server reply, in server order. It is replaced, not
     * merged, and the question filter screen receives a copy of it.
     */
    private List<CandidateAnswer> candidateAnswers = new ArrayList<>();

    // This will hold candidate's answers after the filtering process on shared prefs ones
    private List<CandidateAnswer> filteredCandidateAnswers = new ArrayList<>();

    /**
     * Only passed on to the contact detail screen.
     */
    private CandidateList candidateList;

    /**
     * Kept in a field while the purchase call runs. Its reply is what turns canDoPremiumFunctions
     * on.
     */
    private ServerCommunication buyPremiumServiceCommunication;

    private ImageView myEvaluationNoImageView, myEvaluationYesImageView, myEvaluationMaybeImageView;
    private RecyclerView recyclerView;
    private NestedScrollView mainScrollView;
    private TextView videoCountTextView, questionTextView;
    private ProgressBar loadingIndicatorProgressBar;
    private ImageView playPauseButtonImageView;

    private Button contactButton, noteButton, questionsButton;
    private ImageView previousVideoImageView, nextVideoImageView;

    // misc vars.
    private boolean canDoPremiumFunctions = false;

    private VideoView videoView;

    /**
     * True once the VideoView's current source has been prepared, so loadAndPlayVideo can resume
     * it with start() instead of loading the URI again. loadCurrentVideo and the error listener
     * set it back to false.
     */
    private boolean couldLoadVideo = false;
    /**
     * Decides whether a freshly loaded video starts at once and whether onPrepared hides the play
     * button. A tap that plays sets it, and a tap that pauses or stopVideoPlayer clears it. It
     * carries over to the next video on completion.
     */
    private boolean shouldAutoPlay = false;
    /**
     * Index into filteredCandidateAnswers, not candidateAnswers. -1 means nothing has loaded yet,
     * or no answer is left to show, and navigation and loadCurrentVideo do nothing while it holds.
     */
    private int currentVideoIndex = -1;

    /**
     * The request codes let onActivityResult tell the note screen's result from the question
     * filter's, so the two must differ.
     */
    private final int CANDIDATE_COMMENT_ACTIVITY_REQUESTCODE = 0x1;

    private final int CANDIDATE_FILTERQUESTIONS_ACTIVITY_REQUESTCODE = 0x2;

    /**
     * Extras are read first because the listeners and loadAnswersFromServer use candidate and
     * canDoPremiumFunctions. The server call comes last, once every view its reply touches has
     * been looked up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_candidate_video_player);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (getIntent().hasExtra("candidate")) {
            candidate = (Candidate)getIntent().getSerializableExtra("candidate");

            // The title comes from the passed candidate, before any server reply.
            setTitle(candidate.getFullName());
        }

        if (getIntent().hasExtra("canDoPremiumFunctions")) {
            canDoPremiumFunctions = getIntent().getBooleanExtra("canDoPremiumFunctions", false);
        }

        if (getIntent().hasExtra("candidateList")) {
            candidateList = (CandidateList)getIntent().getSerializableExtra("candidateList");
        }

        // Evaluation sign images bind events
        myEvaluationNoImageView = findViewById(R.id.myEvaluationNoImageView);

        // Each sign button shows the purchase prompt instead of sending when premium functions are
        // off. The sign strings x, ok and maybe are the values that toggleMyEvaluationSign and
        // updateCandidateEvaluationCounts match on.
        myEvaluationNoImageView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (!canDoPremiumFunctions) {
                    showBuyPremiumServiceAlert();
                    return;
                }

                sendEvaluationWithSign("x");
            }
        });

        myEvaluationYesImageView = findViewById(R.id.myEvaluationYesImageView);
        myEvaluationYesImageView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (!canDoPremiumFunctions) {
                    showBuyPremiumServiceAlert();
                    return;
                }

                sendEvaluationWithSign("ok");
            }
        });

        myEvaluationMaybeImageView = findViewById(R.id.myEvaluationMaybeImageView);
        myEvaluationMaybeImageView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (!canDoPremiumFunctions) {
                    showBuyPremiumServiceAlert();
                    return;
                }

                sendEvaluationWithSign("maybe");
            }
        });

        mainScrollView = findViewById(R.id.candidate_evaluation_scrollview);

        // Bottom function buttons bind events
        noteButton = findViewById(R.id.noteButton);
        noteButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Playback is paused before the premium check, so it stops even when only the
                // purchase prompt appears. The note screen's result comes back to onActivityResult
                // under CANDIDATE_COMMENT_ACTIVITY_REQUESTCODE.
                stopVideoPlayer();

                if (!canDoPremiumFunctions) {
                    showBuyPremiumServiceAlert();
                    return;
                }

                Intent noteIntent = new Intent(CandidateVideoPlayerActivity.this, CandidateCommentActivity.class);
                noteIntent.putExtra("candidate", candidate);
                startActivityForResult(noteIntent, CANDIDATE_COMMENT_ACTIVITY_REQUESTCODE);
            }
        });

        questionsButton = findViewById(R.id.questionsButton);
        questionsButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                stopVideoPlayer();

                Intent questionFilterIntent = new Intent(CandidateVideoPlayerActivity.this, CandidateQuestionFilterActivity.class);

                // The filter screen gets a copy of the unfiltered list, so it can offer every
                // question, including ones hidden now.
                ArrayList<CandidateAnswer> answers = new ArrayList<>(candidateAnswers);

                questionFilterIntent.putExtra("candidateAnswerList", answers);

                startActivityForResult(questionFilterIntent, CANDIDATE_FILTERQUESTIONS_ACTIVITY_REQUESTCODE);
            }
        });

        contactButton = findViewById(R.id.contactButton);
        contactButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                stopVideoPlayer();

                if (!canDoPremiumFunctions) {
                    showBuyPremiumServiceAlert();
                    return;
                }

                // The detail screen is started without asking for a result, so nothing changed
                // there flows back into this screen.
                Intent contactDetailIntent = new Intent(CandidateVideoPlayerActivity.this, CandidateDetailActivity.class);
                contactDetailIntent.putExtra("candidate", candidate);
                contactDetailIntent.putExtra("candidateList", candidateList);
                startActivity(contactDetailIntent);
            }
        });

        // Initialize Views
        recyclerView = findViewById(R.id.candidateEvaluationsRecycleView);
        // The evaluation list gets its adapter only after a successful server reply or a local
        // evaluation change.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

        videoView = findViewById(R.id.videoView);

        if (videoView != null) {
            // The view stays disabled until onPrepared enables it once a source is ready, or
            // onError enables it after a failure.
            videoView.setEnabled(false);
        }

        videoCountTextView = findViewById(R.id.videoCountTextView);
        loadingIndicatorProgressBar = findViewById(R.id.loadingIndicatorProgressBar);

        previousVideoImageView = findViewById(R.id.previousVideoImageView);
        previousVideoImageView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Stops at the first answer, and -1 means there is nothing to move through.
                if (currentVideoIndex == -1 || currentVideoIndex == 0) {
                    return;
                }

                // stopPlayback drops the current source. loadCurrentVideo then clears
                // couldLoadVideo, so the URI at the new index is loaded rather than the old source
                // resumed.
                videoView.stopPlayback();

                currentVideoIndex = currentVideoIndex - 1;

                loadCurrentVideo();
            }

        });

        nextVideoImageView = findViewById(R.id.nextVideoImageView);
        nextVideoImageView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Stops at the last filtered answer, e.g. index 2 of 3 answers.
                if (currentVideoIndex == -1 || currentVideoIndex == (filteredCandidateAnswers.size() - 1)) {
                    return;
                }

                videoView.stopPlayback();

                currentVideoIndex = currentVideoIndex + 1;

                loadCurrentVideo();
            }

        });
        questionTextView = findViewById(R.id.questionTitleTextView);
        playPauseButtonImageView = findViewById(R.id.playPauseButtonImageView);

        // Hidden until loadAndPlayVideo starts fetching a video.
        loadingIndicatorProgressBar.setVisibility(View.INVISIBLE);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(final MediaPlayer mp) {
                // Show the prepared video after a short delay
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs 400 ms after preparation. The black background set in
                        // loadAndPlayVideo is cleared only now, and seeking to 100 ms shows a
                        // frame from just after the start instead of an empty view.
                        videoView.setEnabled(true);
                        videoView.setBackgroundColor(Color.TRANSPARENT);
                        videoView.seekTo(100);


                        // From here on a tap resumes this source with start() rather than
                        // reloading it.
                        couldLoadVideo = true;
                        loadingIndicatorProgressBar.setVisibility(View.INVISIBLE);

                        // With autoplay the video was already started in loadAndPlayVideo, so the
                        // play button stays hidden. Otherwise it is shown to invite a tap.
                        if (shouldAutoPlay) {
                            playPauseButtonImageView.setVisibility(View.GONE);
                        } else {
                            playPauseButtonImageView.setVisibility(View.VISIBLE);
                        }
                    }
                }, 400);
            }

        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true reports the error as handled, so MediaPlayer does not also call
                // the completion listener, and playback does not jump to the next answer.
                // couldLoadVideo is cleared so that the next tap loads the source again.
                videoView.setEnabled(true);
                couldLoadVideo = false;

                Helpers.showAlert(CandidateVideoPlayerActivity.this, getString(R.string.could_not_play_video), getString(R.string.button_ok));

                loadingIndicatorProgressBar.setVisibility(View.INVISIBLE);
                playPauseButtonImageView.setVisibility(View.VISIBLE);

                return true;
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Plays through the filtered list. After answer i the next one loads, and it
                // starts on its own because shouldAutoPlay is still true. After the last one, e.g.
                // index 3 of 4, the view rewinds and shows the play button instead.
                if (currentVideoIndex < (filteredCandidateAnswers.size() - 1)) {
                    currentVideoIndex = currentVideoIndex + 1;
                    loadCurrentVideo();
                } else {
                    playPauseButtonImageView.setVisibility(View.VISIBLE);
                    videoView.seekTo(0);
                }
            }

        });

        videoView.setOnTouchListener(new View.OnTouchListener() {
            // Touches shorter than this many milliseconds toggle playback, and longer ones do
            // nothing.
            private static final int MAX_CLICK_DURATION = 200;
            private long startClickTime;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Wall-clock time of the press, which ACTION_UP measures against. Down at
                        // 1000 and up at 1150 gives 150 ms, a tap, while up at 1250 gives 250 ms
                        // and is ignored.
                        startClickTime = Calendar.getInstance().getTimeInMillis();
                        break;

                    case MotionEvent.ACTION_UP:
                        long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                        if (clickDuration < MAX_CLICK_DURATION)
                        {
                            if (videoView.isPlaying() && videoView.canPause()) { // We can pause.
                                videoView.pause();
                                playPauseButtonImageView.setVisibility(View.VISIBLE);
                                shouldAutoPlay = false;
                            }
                            else { // We can play
                                // If the source is already prepared, loadAndPlayVideo resumes it.
                                // Otherwise it loads the current answer and starts it once the URI
                                // is set.
                                shouldAutoPlay = true;
                                loadAndPlayVideo();
                            }
                        }
                }

                // Every touch is consumed, so the VideoView's own touch handling never runs.
                return true;
            }
        });

        // StateListDrawable uses the first state set that matches, in the order they were added,
        // and the empty set matches any state, so the black default must come last. The coloured
        // icon shows while pressed, focused or selected, and toggleMyEvaluationSign marks the
        // user's own sign as selected.
        StateListDrawable yesSignDrawable = new StateListDrawable();
        yesSignDrawable.addState(new int[]{android.R.attr.state_pressed}, ContextCompat.getDrawable(this, R.drawable.my_evaluation_icononly_ok));
        yesSignDrawable.addState(new int[]{android.R.attr.state_selected}, ContextCompat.getDrawable(this, R.drawable.my_evaluation_icononly_ok));
        yesSignDrawable.addState(new int[]{android.R.attr.state_focused}, ContextCompat.getDrawable(this, R.drawable.my_evaluation_icononly_ok));
        yesSignDrawable.addState(new int[]{}, ContextCompat.getDrawable(this, R.drawable.my_evaluation_icononly_ok_black));
        myEvaluationYesImageView.setImageDrawable(yesSignDrawable);

        StateListDrawable noSignDrawable = new StateListDrawable();
        noSignDrawable.addState(new int[]{android.R.attr.state_pressed}, ContextCompat.getDrawable(this, R.drawable.my_evaluation_icononly_no));
        noSignDrawable.addState(new int[]{android.R.attr.state_focused}, ContextCompat.getDrawable(this, R.drawable.my_evaluation_icononly_no));
        noSignDrawable.addState(new int[]{android.R.attr.state_selected}, ContextCompat.getDrawable(this, R.drawable.my_evaluation_icononly_no));
        noSignDrawable.addState(new int[]{}, ContextCompat.getDrawable(this, R.drawable.my_evaluation_icononly_no_black));
        myEvaluationNoImageView.setImageDrawable(noSignDrawable);

        StateListDrawable maybeSignDrawable = new StateListDrawable();
        maybeSignDrawable.addState(new int[]{android.R.attr.state_pressed}, ContextCompat.getDrawable(this, R.drawable.my_evaluation_icononly_maybe));
        maybeSignDrawable.addState(new int[]{android.R.attr.state_focused}, ContextCompat.getDrawable(this, R.drawable.my_evaluation_icononly_maybe));
        maybeSignDrawable.addState(new int[]{android.R.attr.state_selected}, ContextCompat.getDrawable(this, R.drawable.my_evaluation_icononly_maybe));
        maybeSignDrawable.addState(new int[]{}, ContextCompat.getDrawable(this, R.drawable.my_evaluation_icononly_maybe_black));
        myEvaluationMaybeImageView.setImageDrawable(maybeSignDrawable);

        // Let's connect to the server
        loadAnswersFromServer();
    }

    // -------------
    // Ask user if he/she would like to pay for premium service
    // -------------
    private void showBuyPremiumServiceAlert() {
        // Only Yes leads on to buyPremiumService. No just closes the dialog, and the blocked
        // action is not retried.
        AlertDialog.Builder confirmBuyPremiumAlertDialogBuilder = new AlertDialog.Builder(this);

        // The message string is formatted with the fixed number 100 as its argument.
        String confirmMessage = String.format(getString(R.string.buy_premium_confirm_message_after_applicant_count), 100);

        confirmBuyPremiumAlertDialogBuilder.setMessage(confirmMessage);

        confirmBuyPremiumAlertDialogBuilder.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                dialog.dismiss();

                buyPremiumService();
            }
        });
        confirmBuyPremiumAlertDialogBuilder.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = confirmBuyPremiumAlertDialogBuilder.create();

        alertDialog.show();
    }

    /**
     * Posts a purchase of premium1 to credit/buy-service. Any non-null reply turns premium
     * functions on for this screen, and the user must tap the blocked action again because it is
     * not repeated. The new flag reaches the caller only through the Up button's result.
     */
    private void buyPremiumService() {
        buyPremiumServiceCommunication = new ServerCommunication(this);

        JSONObject buyServicePostObject = new JSONObject();

        // With a string key and a string value this put does not fail, so the catch only satisfies
        // the checked exception.
        try {
            buyServicePostObject.put("service_to_buy", "premium1");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        buyPremiumServiceCommunication.call("credit/buy-service", new OnCommunicationReady() {
            @Override
            public void onReady(JSONObject data) {
                if (data != null) { // service-buy call finished with success
                    canDoPremiumFunctions = true;
                }
            }
        }, buyServicePostObject);
    }

    /**
     * Handles the two screens started for a result. Other request codes and cancelled results
     * leave the screen as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CANDIDATE_COMMENT_ACTIVITY_REQUESTCODE && resultCode == RESULT_OK) {
            String comment = null;

            // A missing comment extra clears the note to null.
            if (data.hasExtra("comment")) {
                comment = data.getStringExtra("comment");
            }

            candidate.setMyComment(comment);

            // First get my evaluation from candidate current evaluations
            // Add this comment to my evaluation anyway
            // If I don't have any evaluation, then create a new one
            Evaluation mine = null;

            // Only the first own evaluation is edited. A new one goes in at index 0 so that it is
            // listed first.
            if (candidate.getEvaluations() != null) {
                for (Evaluation oneEvaluation : candidate.getEvaluations()) {
                    if (oneEvaluation.isOwnEvaluation()) {
                        mine = oneEvaluation;
                        break;
                    }
                }
            }

            if (mine != null) {
                mine.setComment(comment);
            } else {
                Evaluation newEvaluation = new Evaluation();
                newEvaluation.setOwnEvaluation(true);
                newEvaluation.setComment(comment);

                if (candidate.getEvaluations() == null) {
                    candidate.setEvaluations(new ArrayList<Evaluation>());
                }
                candidate.getEvaluations().add(0, newEvaluation);
            }

            // The list is shown anew: it may have been created here, and after a failed answer load
            // loadAnswersFromServer has set no adapter. Scrolls to the top so the updated note is in
            // view.
            recyclerView.setAdapter(new CandidateVideoPlayerEvaluationListAdapter(candidate.getEvaluations(), this, recyclerView));

            // scroll page up
            mainScrollView.fullScroll(NestedScrollView.FOCUS_UP);
        } else if (requestCode == CANDIDATE_FILTERQUESTIONS_ACTIVITY_REQUESTCODE && resultCode == RESULT_OK) {
            // Reapplies the saved filter and restarts from the first remaining answer, if any.
            filterAnswers();

            currentVideoIndex = filteredCandidateAnswers.isEmpty() ? -1 : 0;
            loadCurrentVideo();
        }
    }

    /**
     * Acts only while a video is playing. Clearing shouldAutoPlay keeps later loads from starting
     * on their own, and since the source stays prepared, a later tap resumes from the same point.
     */
    private void stopVideoPlayer() {
        if (videoView != null && videoView.isPlaying()) {
            shouldAutoPlay = false;
            videoView.pause();

            playPauseButtonImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clearing couldLoadVideo makes loadAndPlayVideo fetch the answer at currentVideoIndex instead
     * of resuming whatever the VideoView last prepared. With -1 nothing happens, and the view
     * keeps its last state.
     */
    private void loadCurrentVideo() {
        if (currentVideoIndex != -1) {
            couldLoadVideo = false;
            loadAndPlayVideo();
        }
    }

    private void loadAndPlayVideo() {
        // Hiding the view, showing it again and painting it black covers the previous video's last
        // frame until onPrepared clears the background.
        videoView.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);
        videoView.setBackgroundColor(Color.BLACK);

        // The counter and arrows are refreshed on every call, resumes included.
        toggleNextPreviousButtonsState();

        if (couldLoadVideo) {
            // A prepared source is resumed as it is, without touching the question title or the
            // URI.
            playPauseButtonImageView.setVisibility(View.INVISIBLE);

            // Play this turn's video.
            videoView.start();
        } else {
            // hide play button as we haven't loaded full yet
            playPauseButtonImageView.setVisibility(View.INVISIBLE);

            // start processing the video
            loadingIndicatorProgressBar.setVisibility(View.VISIBLE);

            CandidateAnswer currentAnswer = filteredCandidateAnswers.get(currentVideoIndex);

            // Set Question Title
            questionTextView.setText(currentAnswer.getQuestionName());

            // An answer without a URL only gets its question title, and no source is set for it.
            if (currentAnswer.getVideoURL() != null) {
                Uri videoURI = Uri.parse(currentAnswer.getVideoURL());

                videoView.setVideoURI(videoURI);
                videoView.requestFocus();

                // Without autoplay the source is only prepared, and onPrepared then shows the play
                // button for a tap.
                if (shouldAutoPlay) {
                    videoView.start();
                }
            }
        }
    }

    private void toggleNextPreviousButtonsState() {
        // The counter is one-based, so index 0 of 3 answers is shown with 1 and 3. With no answers
        // left, index -1 gives 0 and 0.
        videoCountTextView.setText(String.format(getResources().getString(R.string.answer_current_total), currentVideoIndex + 1, filteredCandidateAnswers.size()));

        // With zero or one answer both arrows hide. Otherwise previous hides on the first answer
        // and next on the last, e.g. index 2 of 3 shows only previous.
        if (filteredCandidateAnswers.size() > 1) {
            if (currentVideoIndex == 0) {
                previousVideoImageView.setVisibility(View.INVISIBLE);
                nextVideoImageView.setVisibility(View.VISIBLE);
            } else if (currentVideoIndex == (filteredCandidateAnswers.size() - 1)) {
                previousVideoImageView.setVisibility(View.VISIBLE);
                nextVideoImageView.setVisibility(View.INVISIBLE);
            } else {
                previousVideoImageView.setVisibility(View.VISIBLE);
                nextVideoImageView.setVisibility(View.VISIBLE);
            }
        } else {
            previousVideoImageView.setVisibility(View.INVISIBLE);
            nextVideoImageView.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Fetches the candidate with its answers by application ID. The reply also updates the
     * candidate model, so the evaluation list and sign come from server data rather than the
     * passed extra.
     */
    private void loadAnswersFromServer() {
        JSONObject functionParameters = new JSONObject();
        try {
            functionParameters.put("application_id", candidate.getApplicationID());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ServerCommunication serverCommunication = new ServerCommunication(this);

        serverCommunication.call("candidate-get", new OnCommunicationReady() {
            @Override
            public void onReady(JSONObject data) {
                // Stays true, so the alert shows, unless the reply has answer_list and parsing
                // runs to the end. A null reply, a reply without answer_list and a JSONException
                // all end in the alert.
                Boolean couldNotParseError = true;

                if (data != null) {
                    try {
                        if (data.has("answer_list")) {
                            // Now, let's parse candidate's answer list
                            JSONArray candidateAnswerListJSONArray = data.getJSONArray("answer_list");
                            List<CandidateAnswer> newElements = new ArrayList<>();

                            for (int i=0; i<candidateAnswerListJSONArray.length(); i++) {
                                JSONObject oneCandidateAnswerJSON = candidateAnswerListJSONArray.getJSONObject(i);

                                CandidateAnswer oneCandidateAnswer = new CandidateAnswer();
                                // Each parsed answer is kept in the list whatever loadJSON
                                // returns.
                                Boolean objectParseSuccess = oneCandidateAnswer.loadJSON(oneCandidateAnswerJSON);

                                newElements.add(oneCandidateAnswer);

                                if (!objectParseSuccess) {
                                    couldNotParseError = true;
                                }
                            }

                            // A new Candidate is made only if none was passed, and it is then
                            // filled from the same reply.
                            if (candidate == null) {
                                candidate = new Candidate();
                            }

                            candidate.updateModelFromJSON(data);

                            candidateAnswers = newElements;

                            // Order matters here. candidateAnswers must be set before
                            // filterAnswers, and the index reset to 0 (-1 with no answer left)
                            // before loadCurrentVideo. The candidate must be updated before
                            // toggleMyEvaluationSign reads its evaluations.
                            filterAnswers();

                            currentVideoIndex = filteredCandidateAnswers.isEmpty() ? -1 : 0;

                            couldNotParseError = false;

                            toggleMyEvaluationSign();

                            loadCurrentVideo();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (couldNotParseError) { // no return object or parse error
                    Helpers.showAlert(CandidateVideoPlayerActivity.this, getString(R.string.message_could_not_parse_data), getString(R.string.button_ok));
                } else {
                    // The adapter is set only on success, after toggleMyEvaluationSign and
                    // loadCurrentVideo have run.
                    CandidateVideoPlayerEvaluationListAdapter adapter = new CandidateVideoPlayerEvaluationListAdapter(candidate.getEvaluations(), CandidateVideoPlayerActivity.this, recyclerView);
                    recyclerView.setAdapter(adapter);
                }
            }
        }, functionParameters);
    }

    /**
     * Keeps each answer whose question ID is not in the stored list of filtered-out IDs, in server
     * order, and labels the questions button. For example, 5 answers with 2 filtered out leave 3,
     * and the button label is formatted with 3 and 5. With none filtered out it shows the plain
     * label. The stored list is read on each call, so choices saved by the filter screen apply the
     * next time it runs.
     */
    private void filterAnswers() {
        List<String> filteredOutIDs = CandidateQuestionFilterAdapter.loadPreferencesContents(this);
        List<CandidateAnswer> filteredAnswers = new ArrayList<>();

        if (candidateAnswers == null || candidateAnswers.size() < 0) {
            return;
        }

        for (int i=0; i < candidateAnswers.size(); i++) {
            CandidateAnswer currentAnswer = candidateAnswers.get(i);

            if (!filteredOutIDs.contains(currentAnswer.getQuestionID())) {
                filteredAnswers.add(currentAnswer);
            }
        }

        filteredCandidateAnswers = filteredAnswers;

        if (filteredAnswers.size() == candidateAnswers.size()) {
            questionsButton.setText(R.string.btn_candidate_videoview_questions);
        } else {
            questionsButton.setText(String.format(getString(R.string.btn_candidate_videoview_questions_x_out_of_y), filteredAnswers.size(), candidateAnswers.size()));
        }
    }

    // Options Menu
    // Set back button
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Only the Up button sends the candidate and premium flag back. The flag goes
                // under the key canDoPremium, not the canDoPremiumFunctions key read in onCreate.
                Intent result = new Intent();
                result.putExtra("candidate", candidate);
                result.putExtra("canDoPremium", canDoPremiumFunctions);
                setResult(RESULT_OK, result);
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Set Icons
    private void toggleMyEvaluationSign() {
        // All three are cleared first, so at most one sign is highlighted. A sign outside the
        // three cases, or none (an own note without a sign), leaves none selected.
        myEvaluationNoImageView.setSelected(false);
        myEvaluationYesImageView.setSelected(false);
        myEvaluationMaybeImageView.setSelected(false);

        // The first own evaluation decides the sign, the same lookup that onActivityResult and
        // sendEvaluationWithSign use.
        Evaluation myEvaluation = null;

        if (candidate.getEvaluations() != null) {
            for (Evaluation oneEvaluation : candidate.getEvaluations()) {
                if (oneEvaluation.isOwnEvaluation()) {
                    myEvaluation = oneEvaluation;
                    break;
                }
            }
        }

        if (myEvaluation != null && myEvaluation.getEvaluationSign() != null) {
            switch (myEvaluation.getEvaluationSign()) {
                case "x":
                    myEvaluationNoImageView.setSelected(true);
                    break;

                case "ok":
                    myEvaluationYesImageView.setSelected(true);
                    break;

                case "maybe":
                    myEvaluationMaybeImageView.setSelected(true);
                    break;

            }
        }
    }

    /**
     * Sends the sign for this application to candidate-evaluation, and the reply callback mirrors
     * it locally. The first own evaluation gets the sign, or else a new own evaluation carrying
     * the current note is put first. The list is then redrawn, the sign icons updated and the
     * candidate's counts recomputed, and the caller gets them through the Up result.
     */
    private void sendEvaluationWithSign(final String sign) {
        JSONObject evaluationFunctionParameters = new JSONObject();

        try {
            evaluationFunctionParameters.put("application_id", candidate.getApplicationID());
            evaluationFunctionParameters.put("evaluation", sign);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ServerCommunication evaluationServerCommunication = new ServerCommunication(this);

        evaluationServerCommunication.call("candidate-evaluation", new OnCommunicationReady() {
            @Override
            public void onReady(JSONObject data) {
                Evaluation myEvaluation = null;

                if (candidate.getEvaluations() != null) {
                    for (Evaluation oneEvaluation : candidate.getEvaluations()) {
                        if (oneEvaluation.isOwnEvaluation()) {
                            myEvaluation = oneEvaluation;
                            break;
                        }
                    }
                }

                if (myEvaluation != null) {
                    myEvaluation.setEvaluationSign(sign);
                } else {
                    Evaluation newEvaluation = new Evaluation();
                    newEvaluation.setOwnEvaluation(true);
                    newEvaluation.setEvaluationSign(sign);
                    newEvaluation.setComment(candidate.getMyComment());

                    if (candidate.getEvaluations() == null) {
                        ArrayList<Evaluation> evaluations = new ArrayList<Evaluation>();
                        evaluations.add(newEvaluation);

                        candidate.setEvaluations(evaluations);
                        recyclerView.setAdapter(new CandidateVideoPlayerEvaluationListAdapter(evaluations, CandidateVideoPlayerActivity.this, recyclerView));
                    } else {
                        List<Evaluation> previousEvaluations = candidate.getEvaluations();
                        previousEvaluations.add(0, newEvaluation);
                        candidate.setEvaluations(previousEvaluations);
                    }
                }

                // The list is shown anew, as after a failed answer load loadAnswersFromServer has
                // set no adapter.
                recyclerView.setAdapter(new CandidateVideoPlayerEvaluationListAdapter(candidate.getEvaluations(), CandidateVideoPlayerActivity.this, recyclerView));

                toggleMyEvaluationSign();

                updateCandidateEvaluationCounts();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                super.onError(errorCode, errorMessage);

            }
        }, evaluationFunctionParameters);
    }

    /**
     * Recounts signs over every evaluation and writes the counts onto the candidate: ok, ok and x
     * give OK 2, no 1 and maybe 0. Unlike the other lookups, this loop does not stop at an own
     * evaluation, so with several the last one supplies the stored sign and note. With no
     * evaluation list all counts become 0, and the sign and note become null.
     */
    private void updateCandidateEvaluationCounts() {
        int maybeCount = 0;
        int noCount = 0;
        int okCount = 0;
        String myEvaluationSign = null;
        String myEvaluationComment = null;

        if (candidate.getEvaluations() != null) {
            for (Evaluation oneEvaluation : candidate.getEvaluations()) {
                if (oneEvaluation.isOwnEvaluation()) {
                    myEvaluationSign = oneEvaluation.getEvaluationSign();
                    myEvaluationComment = oneEvaluation.getComment();
                }

                // A sign string other than ok, x or maybe is counted nowhere.
                switch (oneEvaluation.getEvaluationSign()) {
                    case "ok":
                        okCount++;
                        break;

                    case "x":
                        noCount++;
                        break;

                    case "maybe":
                        maybeCount++;
                        break;
                }
            }
        }

        candidate.setCountEvaluationMaybe(maybeCount);
        candidate.setCountEvaluationNo(noCount);
        candidate.setCountEvaluationOK(okCount);
        candidate.setMyEvaluationSign(myEvaluationSign);
        candidate.setMyComment(myEvaluationComment);
    }
}
