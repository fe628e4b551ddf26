/*
 * Plays the recorded answer videos passed in through the intent one at a time, and lets the user
 * keep or permanently delete each one. currentVideoIndex selects the answer in recordedAnswers.
 * loadCurrentVideo clears couldLoadVideo so that loadAndPlayVideo sets a new URI, while a tap on
 * an already prepared video only resumes it. The prepared, error and completion listeners update
 * couldLoadVideo and the play-button and progress visibility, and shouldAutoPlay records whether
 * playback should start on its own. Deleting asks for confirmation, calls the server's
 * "answer-permanent-delete" endpoint, removes the answer locally and moves on. When no answer is
 * left to show, skip returns the remaining list as the activity result and closes the screen.
 */
package com.sylera.geegjob;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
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
import com.sylera.geegjob.helpers.Helpers;
import com.sylera.geegjob.helpers.OnSingleClickListener;
import com.sylera.geegjob.models.AdQuestionAnswer;
import com.sylera.geegjob.models.Advertisement;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordedAnswersActivity extends AppCompatActivity {

    private VideoView videoView;
    private ProgressBar loadingIndicatorProgressBar;
    private TextView questionTextView;
    private TextView videoCountTextView;
    private ImageView playPauseButtonImageView;
    private Button deleteVideoButton;
    private Button keepVideoButton;

    /**
     * couldLoadVideo is true only once the current URI has been prepared, so loadAndPlayVideo
     * resumes instead of reloading. shouldAutoPlay decides whether a newly set video starts at
     * once and whether the play button stays hidden after preparation.
     */
    private boolean couldLoadVideo = false;
    private boolean shouldAutoPlay = true;
    private int currentVideoIndex = 0;

    private Advertisement advertisement;
    /**
     * Replaced by the intent extra when one is present, and handed back in skip's result with any
     * deletions applied.
     */
    private ArrayList<AdQuestionAnswer> recordedAnswers = new ArrayList<AdQuestionAnswer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recorded_answers);

        if (getIntent().hasExtra("recordedAnswers")) {
            recordedAnswers = (ArrayList<AdQuestionAnswer>) getIntent().getSerializableExtra("recordedAnswers");
        }
        if (getIntent().hasExtra("advertisement")) {
            advertisement = (Advertisement) getIntent().getSerializableExtra("advertisement");
        }

        videoView = findViewById(R.id.videoView);
        if (videoView != null) {
            // The view stays disabled until the prepared or error listener enables it again.
            videoView.setEnabled(false);
        }
        videoCountTextView = findViewById(R.id.videoCountTextView);
        loadingIndicatorProgressBar = findViewById(R.id.loadingIndicatorProgressBar);
        questionTextView = findViewById(R.id.questionTitleTextView);
        playPauseButtonImageView = findViewById(R.id.playPauseButtonImageView);

        loadingIndicatorProgressBar.setVisibility(View.INVISIBLE);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // After 400 ms the view is enabled and its black background, set in
                // loadAndPlayVideo, is cleared so the video surface shows. seekTo(100) displays
                // the frame at 100 ms instead of an empty frame.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        videoView.setEnabled(true);
                        videoView.setBackgroundColor(Color.TRANSPARENT);
                        videoView.seekTo(100);
                        couldLoadVideo = true;
                        loadingIndicatorProgressBar.setVisibility(View.INVISIBLE);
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
                videoView.setEnabled(true);
                couldLoadVideo = false;
                Helpers.showAlert(RecordedAnswersActivity.this, getString(R.string.could_not_play_video), getString(R.string.button_ok));
                loadingIndicatorProgressBar.setVisibility(View.INVISIBLE);
                playPauseButtonImageView.setVisibility(View.VISIBLE);
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener. couldLoadVideo stays false, so the next tap reloads the
                // URI.
                return true;
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                playPauseButtonImageView.setVisibility(View.VISIBLE);
                // Rewinds to the start. couldLoadVideo stays true, so the next tap restarts the
                // same video through start() without reloading it.
                videoView.seekTo(0);
            }
        });
        videoView.setOnTouchListener(new View.OnTouchListener() {
            // Only touches shorter than 200 ms count as taps. A touch lifted 150 ms after going
            // down toggles playback, while one lifted after 300 ms is ignored. Returning true
            // consumes every touch event.
            private static final int MAX_CLICK_DURATION = 200;
            private long startClickTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        startClickTime = Calendar.getInstance().getTimeInMillis();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                        if (clickDuration < MAX_CLICK_DURATION) {
                            // A tap pauses a playing video and stops auto-play. Otherwise it turns
                            // auto-play on and either resumes the prepared video or loads it.
                            if (videoView.isPlaying() && videoView.canPause()) {
                                videoView.pause();
                                playPauseButtonImageView.setVisibility(View.VISIBLE);
                                shouldAutoPlay = false;
                            } else {
                                shouldAutoPlay = true;
                                loadAndPlayVideo();
                            }
                        }
                    }
                }
                return true;
            }
        });

        deleteVideoButton = findViewById(R.id.deleteVideoButton);
        deleteVideoButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View arg0) {
                deleteVideoWithConfirmation();
            }
        });

        keepVideoButton = findViewById(R.id.keepVideoButton);
        keepVideoButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View arg0) {
                // On the last answer, for example index 2 of 3 where 2+1 >= 3, Keep closes the
                // screen through skip. Otherwise the current playback is stopped before moving to
                // the next answer.
                if (currentVideoIndex+1 >= recordedAnswers.size()) {
                    skip();
                } else {
                    videoView.stopPlayback();
                    currentVideoIndex++;
                    loadCurrentVideo();
                }
            }
        });
        
        loadCurrentVideo();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_record_answers, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_menu_skip:
                skip();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Returns RESULT_OK with the current recordedAnswers list, which no longer holds any answers
     * deleted on the server.
     */
    private void skip() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("recordedAnswers", recordedAnswers);
        this.setResult(RESULT_OK, resultIntent);
        finish();
    }

    private void stopVideoPlayer() {
        // Pausing clears shouldAutoPlay, so a later prepared callback leaves the play button
        // visible.
        if (videoView != null && videoView.isPlaying()) {
            shouldAutoPlay = false;
            videoView.pause();
            playPauseButtonImageView.setVisibility(View.VISIBLE);
        }
    }

    private void loadCurrentVideo() {
        if (currentVideoIndex != -1) {
            // Clearing couldLoadVideo forces loadAndPlayVideo to set the URI of the newly selected
            // answer instead of resuming the old one.
            couldLoadVideo = false;
            loadAndPlayVideo();
        }
    }

    private void loadAndPlayVideo() {
        videoView.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);
        // The black background covers the view until the prepared listener makes it transparent.
        videoView.setBackgroundColor(Color.BLACK);

        if (couldLoadVideo) {
            playPauseButtonImageView.setVisibility(View.INVISIBLE);
            videoView.start();
        } else {
            playPauseButtonImageView.setVisibility(View.INVISIBLE);
            loadingIndicatorProgressBar.setVisibility(View.VISIBLE);
            // currentVideoIndex must be a valid index into recordedAnswers at this point.
            AdQuestionAnswer currentAnswer = recordedAnswers.get(currentVideoIndex);

            questionTextView.setText(currentAnswer.getAdQuestion().getQuestionText());

            // With no URL only the question text changes: no video is loaded, the previous one is
            // stopped and the loading indicator hidden again.
            if (currentAnswer.getAnswerVideoURL() != null) {
                videoView.setVideoURI(Uri.parse(currentAnswer.getAnswerVideoURL()));
                videoView.requestFocus();

                if (shouldAutoPlay) {
                    // start() can be called before preparation finishes; VideoView begins playback
                    // once the video is prepared.
                    videoView.start();
                }
            } else {
                videoView.stopPlayback();
                loadingIndicatorProgressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void deleteVideoWithConfirmation() {
        // Playback is paused first so the video does not keep playing behind the dialog.
        stopVideoPlayer();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RecordedAnswersActivity.this);

        alertDialogBuilder.setMessage(getString(R.string.message_ays_delete_this_answer));
        alertDialogBuilder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                dialog.dismiss();

                deleteVideo();
            }
        });

        alertDialogBuilder.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    private void deleteVideo() {
        ServerCommunication deleteVideoServerCommunication = new ServerCommunication(this);

        JSONObject parameters = new JSONObject();
        final AdQuestionAnswer currentAnswer = recordedAnswers.get(currentVideoIndex);

        try {
            // A JSONException here is only printed, and the call is still sent with whatever
            // parameters were set.
            parameters.put("answer_id", currentAnswer.getAnswerID());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        deleteVideoServerCommunication.call("answer-permanent-delete", new OnCommunicationReady() {
            @Override
            public void onReady(JSONObject result) {
                // remove the item
                for (int i=0; i < recordedAnswers.size(); i++) {
                    AdQuestionAnswer oneAnswer = recordedAnswers.get(i);
                    if (oneAnswer.getAnswerID().equals(currentAnswer.getAnswerID())) {
                        recordedAnswers.remove(i);
                        // Keep was tapped meanwhile: the shown answer moved up one place.
                        if (i < currentVideoIndex) currentVideoIndex--;
                        break;
                    }
                }

                if (currentVideoIndex < recordedAnswers.size()) {
                    loadCurrentVideo();
                } else {
                    skip();
                }

            }
        }, parameters);
    }
}
