/*
 * Plays the video of one answer to an ad question, received in the "answer" extra, under that
 * question's text, and lets the user delete the answer. onCreate wires the VideoView listeners and
 * starts loading at once. loadAndPlayVideo and the prepared and error listeners share the
 * couldLoadVideo flag, which decides whether a tap only resumes the stream or sets the URI again.
 * Deleting goes through a confirmation dialog and then the "answer-delete" server call. On
 * success, the question without that answer is returned to the caller under "question" with
 * RESULT_OK.
 */
package com.sylera.geegjob;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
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
import com.sylera.geegjob.models.AdQuestion;
import com.sylera.geegjob.models.AdQuestionAnswer;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CandidateAnswerVideoPlayerActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME);
            getSupportActionBar().setLogo(R.drawable.toolbar_logo);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.activity_candidate_answers_video_player);

        // The answer is the source of everything below: its question gives the title text, its
        // video URL feeds loadAndPlayVideo and its ID is sent by deleteAnswer.
        adQuestionAnswer = (AdQuestionAnswer) getIntent().getSerializableExtra("answer");
        serverCommunication = new ServerCommunication(this);

        loadingIndicatorProgressBar = findViewById(R.id.loadingIndicatorProgressBar);

        videoView = findViewById(R.id.videoView);
        if(videoView != null) {
            // Kept disabled while the media loads; the prepared and error listeners below both
            // enable it again.
            videoView.setEnabled(false);

        }

        questionTextView = findViewById(R.id.questionTitleTextView);
        questionTextView.setText(adQuestionAnswer.getAdQuestion().getQuestionText());

        playPauseButtonImageView = findViewById(R.id.playPauseButtonImageView);
        deleteAnswerButton = findViewById(R.id.deleteVideoButton);
        deleteAnswerButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                confirmDeleteAnswer();
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            // Called once the URI set in loadAndPlayVideo is ready, so from here on a tap resumes
            // this stream instead of loading it again.
            public void onPrepared(MediaPlayer mp) {
                videoView.setEnabled(true);
                couldLoadVideo = true;
                loadingIndicatorProgressBar.setVisibility(View.INVISIBLE);
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            //przy ladowaniu wideo
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
            videoView.setEnabled(true);
            // Clearing the flag sends the next tap through the full reload branch of
            // loadAndPlayVideo.
            couldLoadVideo = false;
            Helpers.showAlert(CandidateAnswerVideoPlayerActivity.this, getString(R.string.could_not_play_video),getString(R.string.button_ok));
            loadingIndicatorProgressBar.setVisibility(View.INVISIBLE);
            playPauseButtonImageView.setVisibility(View.VISIBLE);

                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener and VideoView shows no error dialog of its own.
                return true;
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playPauseButtonImageView.setVisibility(View.VISIBLE);
                // Rewinding leaves couldLoadVideo true, so the next tap replays from the start
                // without reloading.
                videoView.seekTo(0);
            }
        });

        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A video that is playing and pausable is paused and the play icon shown; in every
                // other state the touch goes to loadAndPlayVideo, which resumes or reloads.
                if(videoView.isPlaying() && videoView.canPause()){
                    videoView.pause();
                    playPauseButtonImageView.setVisibility(View.VISIBLE);
                }
                else{
                    loadAndPlayVideo();
                }

                // Returning false leaves the event unconsumed, so VideoView's own touch handling
                // still runs.
                return false;
            }
        });

        loadAndPlayVideo();
    }


    /**
     * Both branches hide the play icon; only the reload branch also shows the spinner and sets the
     * URI. Calling start before preparation only records that playback is wanted, and it begins
     * once the media is prepared.
     */
    private void loadAndPlayVideo(){
        if(couldLoadVideo){
            playPauseButtonImageView.setVisibility(View.INVISIBLE);
            videoView.start();
        }
        else{
            playPauseButtonImageView.setVisibility(View.INVISIBLE);
            loadingIndicatorProgressBar.setVisibility(View.VISIBLE);
            videoView.setVideoURI(Uri.parse(adQuestionAnswer.getAnswerVideoURL()));
            videoView.requestFocus();
            videoView.start();
        }

    }

    /**
     * deleteAnswer runs only from the positive button; the negative one just closes the dialog.
     */
    private void confirmDeleteAnswer(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setMessage(getString(R.string.msg_ays_delete_answer));

        alertDialogBuilder.setPositiveButton(getString(R.string.button_yes),

                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.dismiss();
                        deleteAnswer();
                    }
                });

        alertDialogBuilder.setNegativeButton(getString(R.string.button_no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * The local removal and the activity result happen only inside onReady, so the question is
     * left untouched unless the server call reports ready.
     */
    private void deleteAnswer(){


        JSONObject deleteJSONObject = new JSONObject();

        try {
            deleteJSONObject.put("answer_id", adQuestionAnswer.getAnswerID());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        serverCommunication.call("answer-delete", new OnCommunicationReady() {
            @Override
            public void onReady(JSONObject data) {

                //remove the just deleted answer from the ad question
                AdQuestion modifiedQuestion = adQuestionAnswer.getAdQuestion();
                List<AdQuestionAnswer> answersList = modifiedQuestion.getAnswers();

                // Matches by answer ID and removes only the first hit; with IDs [5, 7, 9] and this
                // answer's ID 7, index 1 is removed and the list becomes [5, 9].
                for(int i = 0; i < modifiedQuestion.getAnswers().size(); i++){
                    AdQuestionAnswer currentAnswer = modifiedQuestion.getAnswers().get(i);
                    if(currentAnswer.getAnswerID().equals(adQuestionAnswer.getAnswerID())){
                        answersList.remove(i);
                        break;
                    }
                }

                modifiedQuestion.setAnswers(answersList);

                //send the modified question as "result" so that the activity that has called this one can replace its version of the question with this
                Intent intent = new Intent();
                intent.putExtra("question", modifiedQuestion);
                setResult(RESULT_OK, intent);

                finish();
            }
        }, deleteJSONObject);
    }







    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;

        switch (item.getItemId()) {
            //top-left back button was pressed
            case android.R.id.home:
                // Leaving by the up arrow sets no result, so the caller gets RESULT_CANCELED and
                // no modified question.
                finish();
                ret = true;
                break;

            default:
                ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    private TextView questionTextView;
    private ProgressBar loadingIndicatorProgressBar;
    private VideoView videoView;
    /**
     * False until the first successful prepare, and set back to false by a playback error.
     */
    private boolean couldLoadVideo = false;
    private ServerCommunication serverCommunication;
    private Button deleteAnswerButton;
    private ImageView playPauseButtonImageView;

    private AdQuestionAnswer adQuestionAnswer;
}
