/*
 * Plays back, one at a time, the recorded video answers of the single sent application passed in
 * the "applicationForm" extra. onCreate wires the view listeners and then requests the answers
 * with "candidate-get". The response is parsed into answersList, the index moves to 0, and
 * loadCurrentVideo sets the first answer's URI. Three shared fields drive playback:
 * currentVideoIndex picks the answer, couldLoadVideo says whether its URI has finished preparing,
 * and shouldAutoPlay remembers whether the user asked to play. Tapping the video pauses or plays
 * it, the arrows step between answers, and completion advances to the next answer.
 */
package com.sylera.geegjob;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.sylera.geegjob.communication.OnCommunicationReady;
import com.sylera.geegjob.communication.ServerCommunication;
import com.sylera.geegjob.helpers.Helpers;
import com.sylera.geegjob.helpers.OnSingleClickListener;
import com.sylera.geegjob.models.CandidateAnswer;
import com.sylera.geegjob.models.SentApplicationForm;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SentApplicationAnswersActivity
        extends AppCompatActivity
{
    private ServerCommunication serverCommunication;

    /**
     * Set from the intent extra; its application ID is the only value sent in the answer request.
     */
    private SentApplicationForm sentApplicationForm;

    private TextView videoCountTextView;

    private ImageView previousVideoImageView;

    private ImageView nextVideoImageView;

    private VideoView videoView;

    private ImageView playPauseButtonImageView;

    private ProgressBar loadingIndicatorProgressBar;

    /**
     * True once the current URI has been prepared, so loadAndPlayVideo just calls start() instead
     * of setting the URI again; loadCurrentVideo and playback errors reset it to false.
     */
    private boolean couldLoadVideo = false;

    /**
     * Set by a tap that asks for playback and cleared by a tap that pauses. It decides whether a
     * newly set URI is started at once and whether the play button stays hidden after preparation,
     * so a clip the user started runs on into the next answer after completion.
     */
    private boolean shouldAutoPlay = false;

    private TextView questionTextView;

    /**
     * -1 means the answers have not arrived yet, or there are none. Every navigation and playback
     * path checks for it before indexing answersList.
     */
    private int currentVideoIndex = -1;

    /**
     * Starts empty and is replaced, not appended to, when the server response parses.
     */
    private List<CandidateAnswer> answersList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.activity_sent_application_answers);

        setTitle(R.string.title_my_sent_answers);

        if (getIntent().hasExtra("applicationForm"))
        {
            sentApplicationForm = (SentApplicationForm)getIntent().getSerializableExtra("applicationForm");
        }

        serverCommunication = new ServerCommunication(this);

        loadingIndicatorProgressBar = findViewById(R.id.loadingIndicatorProgressBar);

        videoCountTextView = findViewById(R.id.videoCountTextView);

        videoView = findViewById(R.id.videoView);
        if (videoView != null)
        {
            // Stays disabled until the prepared or error listener enables it.
            videoView.setEnabled(false);
        }

        previousVideoImageView = findViewById(R.id.previousVideoImageView);
        previousVideoImageView.setOnClickListener(new OnSingleClickListener()
        {
            @Override
            public void onSingleClick(View v)
            {
                // Only steps back from an index above 0; playback is stopped before
                // loadCurrentVideo sets the previous answer's URI.
                if (currentVideoIndex != -1 && currentVideoIndex != 0)
                {
                    videoView.stopPlayback();
                    currentVideoIndex -= 1;
                    loadCurrentVideo();
                }
            }
        });
        nextVideoImageView = findViewById(R.id.nextVideoImageView);
        nextVideoImageView.setOnClickListener(new OnSingleClickListener()
        {
            @Override
            public void onSingleClick(View v)
            {
                // Only steps forward while another answer follows; with 3 answers the index stops
                // at 2.
                if (currentVideoIndex != -1 && currentVideoIndex != answersList.size() -1)
                {
                    videoView.stopPlayback();
                    currentVideoIndex += 1;
                    loadCurrentVideo();
                }
            }
        });

        questionTextView = findViewById(R.id.questionTitleTextView);
        playPauseButtonImageView = findViewById(R.id.playPauseButtonImageView);
        loadingIndicatorProgressBar.setVisibility(View.INVISIBLE);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                // After a 400 ms delay the view is enabled, its black loading background turns
                // transparent, the clip moves to 100 ms, and couldLoadVideo is set so a later tap
                // starts this clip without reloading it. The play button is shown only when the
                // user has not already asked to play.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        videoView.setEnabled(true);
                        videoView.setBackgroundColor(Color.TRANSPARENT);
                        videoView.seekTo(100);
                        couldLoadVideo = true;
                        loadingIndicatorProgressBar.setVisibility(View.INVISIBLE);
                        if (shouldAutoPlay)
                        {
                            playPauseButtonImageView.setVisibility(View.GONE);
                        }
                        else {
                            playPauseButtonImageView.setVisibility(View.VISIBLE);
                        }
                    }
                }, 400);
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                // Marks the clip as not loaded, so the next tap sets the URI again, and returns
                // true to report the error as handled.
                videoView.setEnabled(true);
                couldLoadVideo = false;
                Helpers.showAlert(SentApplicationAnswersActivity.this, getString(R.string.could_not_play_video), getString(R.string.button_ok));
                loadingIndicatorProgressBar.setVisibility(View.INVISIBLE);
                playPauseButtonImageView.setVisibility(View.VISIBLE);
                return true;
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                // Completion leaves shouldAutoPlay unchanged, so the next answer plays on its own
                // if the user had pressed play; the last answer is rewound to 0 instead.
                if (currentVideoIndex < answersList.size() -1) //forward to next video
                {
                    currentVideoIndex = currentVideoIndex + 1;
                    loadCurrentVideo();
                }
                else //last video - show Play button
                {
                    playPauseButtonImageView.setVisibility(View.VISIBLE);
                    videoView.seekTo(0);
                }
            }
        });

        videoView.setOnTouchListener(
                new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        // A tap on a playing clip pauses it. Any other tap, including one on a
                        // paused, finished or still-loading clip, asks for playback. Returning
                        // false leaves the touch event unconsumed.
                        if (videoView.isPlaying() && videoView.canPause()) //pause
                        {
                            videoView.pause();
                            playPauseButtonImageView.setVisibility(View.VISIBLE);
                            shouldAutoPlay = false;
                        }
                        else
                        {
                            shouldAutoPlay = true;
                            // answers may not be loaded yet
                            if (currentVideoIndex != -1)
                            {
                                loadAndPlayVideo();
                            }
                        }
                        return false;
                    }
                }
        );

        loadAnswersFromServer();
    }

    /**
     * Writes the counter and shows only the arrows that lead somewhere. The counter gets the
     * 1-based index and the total, e.g. index 0 of 3 gives 1 and 3; with no answers the index is
     * -1, giving 0 and 0. With 3 answers, index 0 shows only next, index 2 only previous and index
     * 1 both; with one answer or none, both arrows are hidden.
     */
    private void toggleNextPreviousButtonsState()
    {
        videoCountTextView.setText(String.format(getResources().getString(R.string.answer_current_total), (currentVideoIndex + 1), answersList.size()));
        if (answersList.size() > 1)
        {
            if (currentVideoIndex == 0) //no previous
            {
                previousVideoImageView.setVisibility(View.INVISIBLE);
                nextVideoImageView.setVisibility(View.VISIBLE);
            }
            else
            {
                if (currentVideoIndex == answersList.size() - 1) // no next
                {
                    previousVideoImageView.setVisibility(View.VISIBLE);
                    nextVideoImageView.setVisibility(View.INVISIBLE);
                }
                else // next and prev is present
                {
                    previousVideoImageView.setVisibility(View.VISIBLE);
                    nextVideoImageView.setVisibility(View.VISIBLE);
                }
            }
        }
        else
        {
            previousVideoImageView.setVisibility(View.INVISIBLE);
            nextVideoImageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Clearing couldLoadVideo makes loadAndPlayVideo set the new answer's URI instead of
     * restarting the previous clip; at -1 nothing happens.
     */
    private void loadCurrentVideo()
    {
        if (currentVideoIndex != -1)
        {
            couldLoadVideo = false;
            loadAndPlayVideo();
        }
    }

    /**
     * Both callers check that currentVideoIndex is not -1, because the load branch indexes
     * answersList with it. If the current URI is already prepared, this only starts playback.
     * Otherwise it shows the loading indicator, writes the question title and sets the URI,
     * starting playback at once only if shouldAutoPlay is set. An answer without a video URL gets
     * its title but no URI, so the loading indicator stays visible.
     */
    private void loadAndPlayVideo()
    {
        videoView.setBackgroundColor(Color.BLACK);
        videoView.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);
        toggleNextPreviousButtonsState();
        if (couldLoadVideo)
        {
            playPauseButtonImageView.setVisibility(View.INVISIBLE);
            videoView.start();
        }
        else
        {
            playPauseButtonImageView.setVisibility(View.INVISIBLE);
            loadingIndicatorProgressBar.setVisibility(View.VISIBLE);
            CandidateAnswer currentAnswer = answersList.get(currentVideoIndex);
            questionTextView.setText(currentAnswer.getQuestionName());
            if (currentAnswer.getVideoURL() != null)
            {
                videoView.setVideoURI(Uri.parse(currentAnswer.getVideoURL()));
                videoView.requestFocus();
                if (shouldAutoPlay)
                {
                    videoView.start();
                }
            }
        }
    }

    /**
     * Returns null when "answer_list" is missing or not an array, when an entry is not an object,
     * or as soon as one entry fails CandidateAnswer.loadJSON, so one bad answer rejects the whole
     * response. For example, if the second of three answers fails, the result is null. An empty
     * array gives an empty list.
     */
    private List<CandidateAnswer> getItemsFromJSON(JSONObject data)
    {
        List<CandidateAnswer> returnArray = null;
        Boolean answerParsed = false;
        try
        {
            JSONArray answersArray = data.getJSONArray("answer_list");
            returnArray = new ArrayList<>();
            for (int i = 0; i < answersArray.length(); i++)
            {
                JSONObject oneAnswerJSON = answersArray.getJSONObject(i);
                CandidateAnswer oneAnswer = new CandidateAnswer();
                // loadJSON returns false on failure, so false here ends parsing.
                answerParsed = oneAnswer.loadJSON(oneAnswerJSON);
                returnArray.add(oneAnswer);
                if (!answerParsed)
                {
                    returnArray = null;
                    break;
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            returnArray = null;
        }
        return returnArray;
    }

    private void loadAnswersFromServer()
    {
        // On success the list and index are replaced and the first answer is loaded; null data or
        // a parse failure shows an alert and closes the screen. A server error is passed to the
        // base handler and also closes the screen.
        OnCommunicationReady functionReady = new OnCommunicationReady()
        {
            @Override
            public void onReady(JSONObject data)
            {
                Boolean couldNotParseError = true;
                if (data != null)
                {
                    List<CandidateAnswer> newElements = getItemsFromJSON(data);
                    if (newElements != null)
                    {
                        couldNotParseError = false;

                        answersList = newElements;
                        // The index must be 0 before loadCurrentVideo, which does nothing at -1.
                        // With no answers it stays -1, so nothing indexes the empty list.
                        currentVideoIndex = answersList.isEmpty() ? -1 : 0;
                        toggleNextPreviousButtonsState();
                        loadCurrentVideo();
                    }
                }
                if (couldNotParseError) // error happened during json parsing - do not show this record
                {
                    Helpers.showAlert(SentApplicationAnswersActivity.this, getString(R.string.message_could_not_parse_data), getString(R.string.button_ok));
                    finish();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage)
            {
                super.onError(errorCode, errorMessage);
                finish();
            }
        };
        JSONObject functionParameters = new JSONObject();
        try
        {
            // A failure here only prints the stack trace; the request is still sent.
            functionParameters.put("application_id", sentApplicationForm.getApplicationID());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
         serverCommunication.call("candidate-get", functionReady, functionParameters);
    }


    /**
     * The home arrow finishes this activity rather than navigating to a parent screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean returnValue = false;
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                returnValue = true;
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }
        return returnValue;
    }

}
