/*
 * Plays one question's video and shows its text and maximum answer length. loadAndPlayVideo either
 * restarts an already prepared video or sets the URI and shows a spinner. The prepared listener
 * waits 400 ms, then enables the view, seeks to 100 ms and sets couldLoadVideo, so later taps only
 * restart playback. A short tap on the video pauses it or calls loadAndPlayVideo, and
 * shouldAutoPlay records which of the two happened. Completion and errors show the play overlay
 * again; an error also resets couldLoadVideo, so the next tap loads the URI anew.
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

import com.sylera.geegjob.helpers.Helpers;
import com.sylera.geegjob.models.QuestionListQuestion;

import java.util.Calendar;

public class QuestionListQuestionPlayerActivity extends AppCompatActivity
{


	private ProgressBar loadingIndicatorProgressBar;
	private VideoView videoView;
	private TextView questionTextView;
	private TextView maximumDurationTextView;

	/**
	 * Becomes true only in the delayed prepared callback, and false again on an error.
	 */
	private boolean couldLoadVideo = false;

	private QuestionListQuestion questionListQuestion;
	private ImageView playPauseButtonImageView;

	/**
	 * Decides whether loading starts playback and whether the prepared callback hides the play
	 * overlay.
	 */
	private boolean shouldAutoPlay = true;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question_list_question_player);

		if(getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		if (getIntent().hasExtra("question"))
		{
			questionListQuestion = (QuestionListQuestion) getIntent().getSerializableExtra("question");
		} else
		{
			finish();
		}

		setTitle(R.string.title_question_videoplayer);

		videoView = findViewById(R.id.videoView);
		if(videoView != null)
		{
			// Kept disabled until the video is prepared or fails.
			videoView.setEnabled(false);
		}

		loadingIndicatorProgressBar = findViewById(R.id.loadingIndicatorProgressBar);
		questionTextView = findViewById(R.id.questionTitleTextView);
		maximumDurationTextView = findViewById(R.id.maximumDurationTextView);
		playPauseButtonImageView = findViewById(R.id.playPauseButtonImageView);



		loadingIndicatorProgressBar.setVisibility(View.INVISIBLE);

		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				// Posted to the current thread's looper and run 400 ms after preparation.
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
						if(shouldAutoPlay)
						{
							playPauseButtonImageView.setVisibility(View.GONE);
						}
						else
						{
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
				videoView.setEnabled(true);
				couldLoadVideo = false;
				Helpers.showAlert(QuestionListQuestionPlayerActivity.this,
					getString(R.string.could_not_play_video),
					getString(R.string.button_ok));
				loadingIndicatorProgressBar.setVisibility(View.INVISIBLE);
				playPauseButtonImageView.setVisibility(View.VISIBLE);
				// Returning true marks the error as handled, so VideoView shows no dialog of its
				// own and the completion listener is not called.
				return true;
			}
		});

		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				playPauseButtonImageView.setVisibility(View.VISIBLE);
				// Rewinds the video, so a later tap restarts from the beginning through start(),
				// since couldLoadVideo stays true.
				videoView.seekTo(0);
			}
		});

		videoView.setOnTouchListener(new View.OnTouchListener()
		{
			// A press counts as a tap only if it is shorter than 200 ms. For example, down then up
			// 150 ms later toggles playback; 300 ms does nothing.
			private static final int MAX_CLICK_DURATION = 200;
			private long startClickTime;

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
					{
						startClickTime = Calendar.getInstance().getTimeInMillis();
						break;
					}
					case MotionEvent.ACTION_UP:
					{
						long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
						if (clickDuration < MAX_CLICK_DURATION)
						{

							// Pausing sets shouldAutoPlay to false, so a reload after an error
							// waits on the overlay instead of starting by itself.
							if (videoView.isPlaying() && videoView.canPause())
							{
								videoView.pause();
								playPauseButtonImageView.setVisibility(View.VISIBLE);
								shouldAutoPlay = false;
							}
							else
							{
								shouldAutoPlay = true;
								loadAndPlayVideo();
							}
						}
					}
				}

				// Every touch event is consumed, so the view gets no other touch handling.
				return true;
			}
		});

		loadAndPlayVideo();

	}

	private void loadAndPlayVideo()
	{
		videoView.setVisibility(View.GONE);
		videoView.setVisibility(View.VISIBLE);
		videoView.setBackgroundColor(Color.BLACK);

		// A prepared video is restarted without setting its URI again.
		if(couldLoadVideo)
		{
			playPauseButtonImageView.setVisibility(View.INVISIBLE);
			videoView.start();
		}
		else
		{
			playPauseButtonImageView.setVisibility(View.INVISIBLE);
			loadingIndicatorProgressBar.setVisibility(View.VISIBLE);
			questionTextView.setText(questionListQuestion.getQuestionText());
			maximumDurationTextView.setText(String.format(getString(R.string.title_answer_video_maximum_duration), questionListQuestion.getAnswerMaximumLength()));
			// With no URL, nothing is loaded and the spinner shown above stays visible.
			if(questionListQuestion.getVideoURL() != null)
			{
				videoView.setVideoURI(Uri.parse(questionListQuestion.getVideoURL()));
				videoView.requestFocus();
				// With shouldAutoPlay false the video only prepares, and the prepared callback
				// then shows the play overlay.
				if(shouldAutoPlay)
				{
					videoView.start();
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}


}
