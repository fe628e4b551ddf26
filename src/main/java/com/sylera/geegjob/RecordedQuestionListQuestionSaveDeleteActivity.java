/*
 * Plays back the recorded video of the question passed in the intent and lets the user keep it or
 * delete it on the server, returning the question to the caller as the activity result. onCreate
 * wires the VideoView's prepared, error, completion and touch listeners, then calls
 * loadAndPlayVideo. These listeners share the couldLoadVideo and shouldAutoPlay flags, which
 * decide whether a tap resumes, reloads or pauses playback and whether the play overlay is shown.
 * Deleting stops playback, asks for confirmation and calls the server. Only after that call's
 * success callback does it finish, with the video URL cleared and a wasDelete flag set.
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
import com.sylera.geegjob.models.QuestionListQuestion;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordedQuestionListQuestionSaveDeleteActivity extends AppCompatActivity {

    private TextView questionTextView;
    private VideoView videoView;
    private ImageView playPauseButtonImageView;
    private ProgressBar loadingIndicatorProgressBar;

    /**
     * The question whose video is shown, read from the "questionListQuestion" extra. Without that
     * extra it stays null, and loadAndPlayVideo dereferences it on the first load.
     */
    private QuestionListQuestion questionListQuestion;
    /**
     * Set to true only after the player reports it is prepared. While false, loadAndPlayVideo sets
     * the URI again instead of just calling start().
     */
    private boolean couldLoadVideo = false;
    /**
     * Whether playback should begin without a tap. It is cleared when the user pauses or when
     * playback is stopped for the delete dialog, and in that case the prepared callback shows the
     * play overlay.
     */
    private boolean shouldAutoPlay = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recorded_question_list_question_save_delete);

        if (getIntent().hasExtra("questionListQuestion")) {
            questionListQuestion = (QuestionListQuestion) getIntent().getSerializableExtra("questionListQuestion");
        }
        videoView = findViewById(R.id.videoView);

        if (videoView != null) {
            // Disabled until the source is prepared; the prepared and error listeners enable it
            // again.
            videoView.setEnabled(false);
        }

        loadingIndicatorProgressBar = findViewById(R.id.loadingIndicatorProgressBar);
        questionTextView = findViewById(R.id.questionTitleTextView);
        playPauseButtonImageView = findViewById(R.id.playPauseButtonImageView);

        // Starts hidden; loadAndPlayVideo shows it while a source loads, and the prepared and
        // error listeners hide it.
        loadingIndicatorProgressBar.setVisibility(View.INVISIBLE);

        videoView.setOnPreparedListener(
                new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // The UI update runs 400 ms after preparation, on the thread that created
                        // this Handler, which here is the main thread running the callback.
                        new Handler().postDelayed(new Runnable() {
                                                      @Override
                                                      public void run() {
                                                          videoView.setEnabled(true);
                                                          videoView.setBackgroundColor(Color.TRANSPARENT);
                                                          // Positions playback 100 ms into the clip before the
                                                          // black background set by loadAndPlayVideo is
                                                          // cleared.
                                                          videoView.seekTo(100);
                                                          couldLoadVideo = true;
                                                          loadingIndicatorProgressBar.setVisibility(View.INVISIBLE);
                                                          // With autoplay, start() was already called in
                                                          // loadAndPlayVideo, so the overlay stays hidden.
                                                          // Otherwise it is shown so the user can tap to play.
                                                          if (shouldAutoPlay) {
                                                              playPauseButtonImageView.setVisibility(View.GONE);
                                                          } else {
                                                              playPauseButtonImageView.setVisibility(View.VISIBLE);
                                                          }
                                                      }
                                                  }, 400
                        );
                    }
                });

        videoView.setOnErrorListener(
                new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        videoView.setEnabled(true);
                        // Leaving couldLoadVideo false makes the next tap call setVideoURI again
                        // rather than start(). Returning true marks the error as handled, so the
                        // player does not also call the completion listener.
                        couldLoadVideo = false;
                        Helpers.showAlert(RecordedQuestionListQuestionSaveDeleteActivity.this, getString(R.string.could_not_play_video), getString(R.string.button_ok));
                        loadingIndicatorProgressBar.setVisibility(View.INVISIBLE);
                        playPauseButtonImageView.setVisibility(View.VISIBLE);
                        return true;
                    }
                });

        videoView.setOnCompletionListener(
                new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        playPauseButtonImageView.setVisibility(View.VISIBLE);
                        // Rewinds so the next tap replays from the beginning. couldLoadVideo stays
                        // true, so that tap only calls start().
                        videoView.seekTo(0);
                    }
                });


// Set the OnTouchListener on the view to handle touch events
        videoView.setOnTouchListener(new View.OnTouchListener() {
            // A touch counts as a tap only if up follows down within 200 ms; longer presses do
            // nothing. Example: down at 1000 ms and up at 1150 ms gives 150 < 200, which is a tap.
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
                            // A tap pauses a video that is playing. Otherwise it calls
                            // loadAndPlayVideo, which resumes a prepared source or reloads one
                            // that failed.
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

                    break;
                }
                // Every touch event is consumed, so the VideoView's own touch handling never runs.
                return true;
            }
        });


        Button deleteVideoButton = findViewById(R.id.deleteVideoButton);
        deleteVideoButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                deleteVideoWithConfirmation();
            }
        });

        Button keepVideoButton = findViewById(R.id.keepVideoButton);
        keepVideoButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Keeping returns the unchanged question with no wasDelete extra.
                finishWithQuestionListQuestion(questionListQuestion, false);
            }
        });

        // First load. shouldAutoPlay starts true, so start() is requested as soon as the URI is
        // set.
        loadAndPlayVideo();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Both the keep and delete paths return RESULT_OK. The wasDelete extra is added only when
     * true, so a caller reading it with a false default sees keep as false.
     */
    private void finishWithQuestionListQuestion(QuestionListQuestion qlQuestion, boolean wasDelete) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("questionListQuestion", qlQuestion);
        if (wasDelete) {
            resultIntent.putExtra("wasDelete", wasDelete);
        }
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Pauses only when the video is playing. It also clears shouldAutoPlay so that a later prepare
     * shows the play overlay.
     */
    private void stopVideoPlayer() {
        if (videoView != null) {
            if (videoView.isPlaying()) {
                shouldAutoPlay = false;
                videoView.pause();
                playPauseButtonImageView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void loadAndPlayVideo() {
        // Hides and re-shows the view and paints it black; the prepared callback later sets the
        // background back to transparent.
        videoView.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);
        videoView.setBackgroundColor(Color.BLACK);
        // Once prepared, the existing source is just started. Otherwise the URI is taken from the
        // question and the loading indicator stays visible until onPrepared or onError hides it.
        if (couldLoadVideo) {
            playPauseButtonImageView.setVisibility(View.INVISIBLE);
            videoView.start();
        } else {
            playPauseButtonImageView.setVisibility(View.INVISIBLE);
            loadingIndicatorProgressBar.setVisibility(View.VISIBLE);
            questionTextView.setText(questionListQuestion.getQuestionText());
            // With a null video URL nothing is loaded, and the loading indicator stays visible.
            if (questionListQuestion.getVideoURL() != null) {
                videoView.setVideoURI(Uri.parse(questionListQuestion.getVideoURL()));
                videoView.requestFocus();
                // VideoView holds this start request until the new source is prepared, then plays.
                if (shouldAutoPlay) {
                    videoView.start();
                }
            }
        }
    }

    private void deleteVideoWithConfirmation() {
        // Pauses playback before the dialog opens, so the video does not keep running behind it.
        stopVideoPlayer();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(getString(R.string.message_ays_delete_this_question));
        alertDialogBuilder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Only the OK button proceeds. No just dismisses the dialog and leaves the
                // activity open with the video paused.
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
        ServerCommunication deleteVideoServerCommunication = new ServerCommunication(RecordedQuestionListQuestionSaveDeleteActivity.this);
        JSONObject parameters = new JSONObject();

        try {
            parameters.put("question_id", questionListQuestion.getQuestionID());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The URL is cleared locally only in the success callback. The activity then finishes with
        // wasDelete true, so the caller gets the question without a video.
        deleteVideoServerCommunication.call("question-video-delete", new OnCommunicationReady() {
            @Override
            public void onReady(JSONObject successObject) {
                questionListQuestion.setVideoURL(null);
                finishWithQuestionListQuestion(questionListQuestion, true);
            }
        }, parameters);
    }
}
