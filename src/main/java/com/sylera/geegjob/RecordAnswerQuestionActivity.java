/*
 * Drives a screen that records video answers to a list of questions, or records a single new
 * question video, with the device camera. The flow is a small state machine over camera preview,
 * question playback and recording, advanced by one start button. Each take follows the same path:
 * camera preview, a three-second countdown, a MediaRecorder capture to a fixed cache file, an
 * optional FFmpeg crop to a square copy, then a two-step upload that first asks the server for an
 * upload URL. Answers collected for all questions are handed to RecordedAnswersActivity, and its
 * returned list becomes this activity's result.
 */
package com.sylera.geegjob;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.sylera.geegjob.communication.OnCommunicationReady;
import com.sylera.geegjob.communication.ServerCommunication;
import com.sylera.geegjob.helpers.CameraCropContainer;
import com.sylera.geegjob.helpers.CameraPreview;
import com.sylera.geegjob.helpers.GeegRemoteLogger;
import com.sylera.geegjob.helpers.Helpers;
import com.sylera.geegjob.helpers.OnSingleClickListener;
import com.sylera.geegjob.models.AdQuestion;
import com.sylera.geegjob.models.AdQuestionAnswer;
import com.sylera.geegjob.models.Advertisement;
import com.sylera.geegjob.models.QuestionListQuestion;
import com.loopj.android.http.AsyncHttpClient;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordAnswerQuestionActivity extends AppCompatActivity {
	/**
	 * Request code matched in onActivityResult to recognise the return from
	 * RecordedAnswersActivity.
	 */
	private static final int REQUEST_CODE_SHOW_RECORDEDANSWERS = 1;
	/**
	 * Space check factor: the original recording and its square copy both sit in the same cache
	 * directory, so the estimated size is counted twice.
	 */
	private static final int SQUARE_VIDEO_SPACEREQUIRED_MULTIPLIER = 2;

	/**
	 * Fixed cache file names, so each new recording overwrites the last, and deleteTemporaryFiles
	 * can find both files by name in either cache directory.
	 */
	private static final String VIDEOFILEFULLNAME = "geeg_capture.mp4";
	private static final String SQUAREVIDEOFILEFULLNAME = "geeg_capt_sq.mp4";

	/**
	 * Recording limit in seconds for question recordings; answers use the per-question limit from
	 * AdQuestion instead.
	 */
	private static final int QUESTION_VIDEO_MAXIMUM_LENGTH = 30;
	
	private Button startButton;
	private ProgressBar loadingIndicatorProgressBar;
	private ImageButton switchCameraButton;
	private Button cancelConvertAndUploadButton;

    private VideoView videoView;
    private TextView countDownTextView;
	private TextView recordRemainingTimeTextView;
	
	private ImageView playPauseButtonImageView;
	private ImageView advertisementImageView;

	private LinearLayout commercialContainerLinearLayout;
	
	private SurfaceView cameraPreviewSurfaceView;
	private CameraCropContainer cameraCropContainer;
	private ProgressBar convertUploadProgressBar;
	private TextView questionTextView;

	/**
	 * Kept so onPause can cancel a countdown that is still running.
	 */
	private CountDownTimer countDownToRecordingTimer;
    private List<AdQuestion> questionList;

	private CameraPreview preview;
    private Camera mCamera;
    private MediaRecorder recorder;
    /**
     * Absolute path of the raw capture, set by prepareRecorder and read by the converter and both
     * upload methods.
     */
    private String recordFilePath;
	/**
	 * Target path for the FFmpeg square copy; it sits in the same directory as recordFilePath.
	 */
	private String squareRecordFilePath;
    
    /**
     * Index into questionList of the question being answered; only goToNextQuestionIfPossible
     * advances it.
     */
    private int currentQuestionIndex = 0;
	/**
	 * True when the intent carried "questionListQuestion": one question video is recorded and
	 * returned instead of answers to questionList.
	 */
	private boolean isQuestionRecording = false;
	private boolean couldLoadVideo = false;

	/**
	 * The three screen states; toggleViewBasedOnCurrentState sets view visibility for each, and
	 * the start button handler moves between them.
	 */
	private final int STATE_PREVIEWCAMERA = 0;
	private final int STATE_PLAYQUESTIONVIDEO = 1;
	private final int STATE_RECORDANSWER = 2;

	private int currentState = STATE_PREVIEWCAMERA;
	/**
	 * Start value only; setupViewAfterPermissionsChecked picks front or back before the camera is
	 * first opened.
	 */
	private int currentCameraID = Camera.CameraInfo.CAMERA_FACING_BACK;
	
	/**
	 * Camera preview size in pixels, used for the recorder frame size and for the aspect ratio in
	 * the square crop.
	 */
	private int previewWidth = 0;
	private int previewHeight = 0;

	private Advertisement advertisement;
	private boolean recording = false;
	private QuestionListQuestion questionListQuestion;
	
	/**
	 * ServerCommunication instances for the two upload steps are kept so a skip can cancel them
	 * with cancelImmediatelly.
	 */
	private ServerCommunication commercialAPIHandler;
	private ServerCommunication uploadFileNameServerCommunication;
	private ServerCommunication uploadServerCommunication;
	/**
	 * Set true only by a successful FFmpeg run; the upload methods then send squareRecordFilePath
	 * instead of recordFilePath.
	 */
	private Boolean shouldUploadTheSquareVideo = false;
	
	/**
	 * Uptime in milliseconds when recording started; elapsed time is measured against it, so time
	 * spent in deep sleep is not counted.
	 */
	private long startRecordingTime = 0L;
	private Handler recordingTimerHandler = new Handler();
	/**
	 * Elapsed recording time; reset to zero in loadAndPlayVideo and sent as duration_in_sec with
	 * the answer upload.
	 */
	private long recordingTimeInMilliseconds = 0L;
	/**
	 * HTTP clients kept so the home button can cancel their requests.
	 */
	private AsyncHttpClient commercialClient;
	private AsyncHttpClient uploadFileNameClient;
	private AsyncHttpClient uploadClient;

	/**
	 * Updates the remaining-time label; it reposts itself with no delay, so it keeps running on
	 * the main thread until finishVideoRecording removes its callbacks.
	 */
	private Runnable recordRemainingTimerThread = new Runnable() {

		public void run() {
			recordingTimeInMilliseconds = SystemClock.uptimeMillis() - startRecordingTime;
			updateRemainingRecordingTimeTextView();
			recordingTimerHandler.postDelayed(this, 0);
		}

	};

	/**
	 * Answers that uploaded and parsed, in upload order; skipped or failed questions add nothing.
	 */
	private ArrayList<AdQuestionAnswer> recordedAnswers = new ArrayList<>();
	/**
	 * Same value as REQUEST_CODE_SHOW_RECORDEDANSWERS, but used for the permission callback, a
	 * different channel.
	 */
	private static final int PERMISSION_REQUEST_CODE_MULTIPLE_PERMISSIONS = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_record_answer_question);

		// Clears leftover capture files from a prior session before anything is recorded.
		deleteTemporaryFiles();

		if(getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// Without any camera the screen cannot work, so it shows an error whose OK button finishes
		// the activity.
		if (Camera.getNumberOfCameras() < 1)
		{
			showErrorMessageAndFinish(getString(R.string.error_need_tohave_camera_to_use_feature));
		}
		else {
			checkForPermissionsOrSetupView();
		}
	}

	/**
	 * Builds the list of missing permissions with Helpers.addPermission, and a rationale line for
	 * each call that returned false. If any rationale exists, a dialog explains them and its OK
	 * button requests the permissions. If only the list is non-empty, permissions are requested
	 * directly. With nothing missing, the view is set up at once. The result arrives in
	 * onRequestPermissionsResult.
	 */
	private void checkForPermissionsOrSetupView() {
		List<String> permissionsNeeded = new ArrayList<>();
		final List<String> permissionsList = new ArrayList<>();
		if (!Helpers.addPermission(this, permissionsList, Manifest.permission.CAMERA))
			permissionsNeeded.add(getString(R.string.function_needs_access_camera));
		if (!Helpers.addPermission(this, permissionsList, Manifest.permission.RECORD_AUDIO))
			permissionsNeeded.add(getString(R.string.function_needs_access_microphone));
		if (!Helpers.addPermission(this, permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			permissionsNeeded.add(getString(R.string.function_needs_access_external_storage));

		if (permissionsList.size() > 0) {
			if (permissionsNeeded.size() > 0) {
				// Need Rationale
				String message = getString(R.string.function_needs_access_to_hardware) + "\n";
				// Each rationale line is appended on its own line below the header text.
				for (int i = 0; i < permissionsNeeded.size(); i++)
					message = message + "\n" + permissionsNeeded.get(i);

				message += "\n\n" + getString(R.string.record_answer_permission_reason);

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

				alertDialogBuilder.setMessage(message);
				alertDialogBuilder.setPositiveButton(getString(R.string.button_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								ActivityCompat.requestPermissions(RecordAnswerQuestionActivity.this,
										permissionsList.toArray(new String[permissionsList.size()]),
										PERMISSION_REQUEST_CODE_MULTIPLE_PERMISSIONS);
							}
						});

				AlertDialog alertDialog = alertDialogBuilder.create();

				alertDialog.show();

				// Return here so the system request is made only from the dialog's OK button.
				return;
			}
			ActivityCompat.requestPermissions(this,
											  permissionsList.toArray(new String[permissionsList.size()]),
											  PERMISSION_REQUEST_CODE_MULTIPLE_PERMISSIONS);
		} else {
			setupViewAfterPermissionsChecked();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_CODE_MULTIPLE_PERMISSIONS: {
				Map<String, Integer> perms = new HashMap<>();
				perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
				perms.put(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
				perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
				for (int i = 0; i < permissions.length; i++)
					perms.put(permissions[i], grantResults[i]);
				if (perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
						&& perms.get(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
						&& perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
					setupViewAfterPermissionsChecked();
				} else if (perms.get(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
					showErrorMessageAndFinish(getString(R.string.error_need_camera_permission_to_use_feature));
				} else if (perms.get(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
					showErrorMessageAndFinish(getString(R.string.error_need_audio_record_permission_to_use_feature));
				} else if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					showErrorMessageAndFinish(getString(R.string.error_need_external_storage_permission_to_use_feature));
				}
			}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	/**
	 * Reads the intent extras, wires every view and listener, chooses the first camera and starts
	 * loading the commercial image. It runs only after all three permissions are granted. Its
	 * views and fields are used by every later method, so none of them may be called before it.
	 */
	private void setupViewAfterPermissionsChecked() {
		if (this.getIntent().hasExtra("questions") && this.getIntent().getSerializableExtra("questions") instanceof List<?>) {
			// The title shows a 1-based position, for example "1 of 3" at index 0 with three
			// questions.
			this.questionList = ((ArrayList<AdQuestion>) this.getIntent().getSerializableExtra("questions"));

			this.setTitle(String.format(this.getResources().getString(R.string.title_record_answer),
					currentQuestionIndex + 1, questionList.size()));
		}
		if (this.getIntent().hasExtra("advertisement")) {
			this.advertisement = (Advertisement) this.getIntent().getSerializableExtra("advertisement");
		}
		if (this.getIntent().hasExtra("questionListQuestion")) {
			this.questionListQuestion = (QuestionListQuestion) this.getIntent().getSerializableExtra("questionListQuestion");
			// A question-recording extra overrides the answer title and switches every later
			// branch to the single-question path.
			this.isQuestionRecording = true;
			this.setTitle(R.string.title_question_recording);
		}

		this.loadingIndicatorProgressBar = findViewById(R.id.loadingIndicatorProgressBar);

		this.cameraPreviewSurfaceView = findViewById(R.id.cameraPreviewSurfaceView);
		this.cameraCropContainer = findViewById(R.id.cameraCropContainer);
		// The crop container gets the preview surface; later it receives the preview size and
		// supplies lastStartY to the converter.
		this.cameraCropContainer.cameraPreview = this.cameraPreviewSurfaceView;
		this.convertUploadProgressBar = findViewById(R.id.uploadProgressBar);

		this.advertisementImageView = findViewById(R.id.advertisementImageView);
		this.commercialContainerLinearLayout = findViewById(R.id.commercialContainerLinearLayout);
		assert this.commercialContainerLinearLayout != null;
		this.commercialContainerLinearLayout.setVisibility(View.GONE);

		this.cancelConvertAndUploadButton = findViewById(R.id.cancelConvertAndUploadButton);
		this.cancelConvertAndUploadButton.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				RecordAnswerQuestionActivity.this.cancelConvertAndUploadAndMoveToNextIfPossible();
			}
		});

		this.cancelConvertAndUploadButton.setVisibility(View.GONE);
		// The skip button only shows when answering more than one question; with a single answer
		// there is no next question to skip to.
		if (!this.isQuestionRecording && this.questionList.size() > 1)
		{
			this.cancelConvertAndUploadButton.setVisibility(View.VISIBLE);
		}

		this.videoView = findViewById(R.id.videoView);
		// The video view stays disabled until onPrepared or onError runs.
		if (this.videoView != null) {
			this.videoView.setEnabled(false);
		}

		this.countDownTextView = findViewById(R.id.countDownTextView);
		assert this.countDownTextView != null;
		this.countDownTextView.setVisibility(View.GONE);

		this.questionTextView = findViewById(R.id.questionTitleTextView);
		this.playPauseButtonImageView = findViewById(R.id.playPauseButtonImageView);

		this.playPauseButtonImageView.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				RecordAnswerQuestionActivity.this.loadAndPlayVideo();
			}
		});

		this.advertisementImageView = findViewById(R.id.advertisementImageView);

		this.recordRemainingTimeTextView = findViewById(R.id.recordRemainingTimeTextView);
		this.recordRemainingTimeTextView.setVisibility(View.GONE);

		this.startButton = findViewById(R.id.startButton);
		// One button does three jobs depending on currentState: leave preview, start the countdown
		// after the question video, or stop the recording.
		this.startButton.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				if (RecordAnswerQuestionActivity.this.currentState == STATE_PREVIEWCAMERA)
				{
					// The preview camera is released here;
					// startButtonActionSetupStartRecordingCountDownView opens it again for
					// recording.
					RecordAnswerQuestionActivity.this.stopCurrentCameraPreview();

					if (RecordAnswerQuestionActivity.this.isQuestionRecording)
					{
						// Question recordings have no question video, so they go straight from
						// preview to the countdown.
						recordRemainingTimeTextView.setText("");
						startButtonActionSetupStartRecordingCountDownView();
					}
					else
					{
						RecordAnswerQuestionActivity.this.currentState = STATE_PLAYQUESTIONVIDEO;
						RecordAnswerQuestionActivity.this.toggleViewBasedOnCurrentState();
						loadAndPlayVideo();
					}
				}
				else if (RecordAnswerQuestionActivity.this.currentState == STATE_PLAYQUESTIONVIDEO)
				{
					// A visible loading indicator means the question video is still preparing, and
					// the tap is then ignored; onPrepared and onError both hide it.
					if (RecordAnswerQuestionActivity.this.loadingIndicatorProgressBar.getVisibility() != View.VISIBLE) {
						// Start the countdown to recording
						startButtonActionSetupStartRecordingCountDownView();
					}
				}
				else if (RecordAnswerQuestionActivity.this.currentState == STATE_RECORDANSWER)
				{
					// Same result as reaching the maximum duration, which also calls
					// finishedRecording.
					finishedRecording();
				}
			}
		});

		this.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// After a 200 ms delay the view is enabled, its black background cleared, playback
				// positioned at 50 ms and the loading indicator hidden.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						RecordAnswerQuestionActivity.this.videoView.setEnabled(true);
						RecordAnswerQuestionActivity.this.videoView.setBackgroundColor(Color.TRANSPARENT);
						RecordAnswerQuestionActivity.this.videoView.seekTo(50);
						RecordAnswerQuestionActivity.this.couldLoadVideo = true;
						RecordAnswerQuestionActivity.this.loadingIndicatorProgressBar.setVisibility(View.INVISIBLE);
					}
				}, 200);
			}
		});
		this.videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning true marks the error as handled by this listener. couldLoadVideo is
				// cleared and the play button is shown so the user can retry.
				RecordAnswerQuestionActivity.this.videoView.setEnabled(true);
				RecordAnswerQuestionActivity.this.couldLoadVideo = false;
				Helpers.showAlert(
						RecordAnswerQuestionActivity.this,
						RecordAnswerQuestionActivity.this
								.getString(R.string.could_not_play_video),
						RecordAnswerQuestionActivity.this
								.getString(R.string.button_ok));
				RecordAnswerQuestionActivity.this.loadingIndicatorProgressBar
						.setVisibility(View.INVISIBLE);
				RecordAnswerQuestionActivity.this.playPauseButtonImageView
						.setVisibility(View.VISIBLE);
				return true;
			}
		});

		this.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// When playback ends, the video is rewound to the start and the play button is
				// shown again for replay.
				RecordAnswerQuestionActivity.this.playPauseButtonImageView.setVisibility(View.VISIBLE);
				RecordAnswerQuestionActivity.this.videoView.seekTo(0);
			}
		});


		// Create our Preview view and set it as the content of our activity.
		preview = new CameraPreview(this, this.cameraPreviewSurfaceView);
		preview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		preview.setKeepScreenOn(true);

		FrameLayout previewContainerLayout = findViewById(R.id.previewContainerLayout);

		if (previewContainerLayout != null) {
			previewContainerLayout.addView(preview);
		}

		switchCameraButton = findViewById(R.id.switch_camera_button);
		
		// With one camera there is nothing to switch to, so the button is hidden and gets no
		// listener.
		if (Camera.getNumberOfCameras() == 1)
		{
			switchCameraButton.setVisibility(View.GONE);
		}
		else
		{
			switchCameraButton.setOnClickListener(new OnSingleClickListener() {
				@Override
				public void onSingleClick(View v) {
					// The open camera must be released before Camera.open is called for the other
					// facing.
					stopCurrentCameraPreview();
					
					if (currentCameraID == Camera.CameraInfo.CAMERA_FACING_BACK)
					{
						currentCameraID = Camera.CameraInfo.CAMERA_FACING_FRONT;
					}
					else
					{
						currentCameraID = Camera.CameraInfo.CAMERA_FACING_BACK;
					}
					
					// Open the next Camera
					mCamera = Camera.open(currentCameraID);
					// Unlike startCurrentCameraPreview, this path hands the new camera to
					// preview.switchCamera and does not update the crop container or preview size.
					preview.switchCamera(mCamera);
					mCamera.startPreview();
				}
			});
		}

		// The first camera opened is the front one when more than one camera exists, otherwise the
		// back one.
		if (Camera.getNumberOfCameras() == 1)
		{
			// if there is no front camera, open the back camera.
			currentCameraID = Camera.CameraInfo.CAMERA_FACING_BACK;
		}
		else
		{
			currentCameraID = Camera.CameraInfo.CAMERA_FACING_FRONT;
		}

		// Fetches a commercial for the "answer-upload" display code without a progress dialog; the
		// returned image is shown in the container made visible during conversion and upload.
		ServerCommunication advertisementCommunication = new ServerCommunication(this);
		advertisementCommunication.mShowProgress = false;
		JSONObject parameterJSON = new JSONObject();

		try {
			parameterJSON.put("display_code", "answer-upload");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.commercialClient = advertisementCommunication.call("get-a-commercial", new OnCommunicationReady() {
			@Override
			public void onReady(JSONObject data) {
				if (data.has("commercial_url")) {
					// A JSONException leaves the URL null, and then no image is loaded.
					String commercialURLString = null;
					try {
						commercialURLString = data.getString("commercial_url");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (commercialURLString != null) {
						Picasso.with(RecordAnswerQuestionActivity.this).load(commercialURLString).placeholder(R.drawable.logo_placeholder).into(RecordAnswerQuestionActivity.this.advertisementImageView);
					}
				}
			}
		}, parameterJSON);

	}

	/**
	 * Skipping stops a running recording, conversion and both upload calls and deletes the files.
	 * No answer is stored for this question before moving on or showing the answers.
	 */
	private void cancelConvertAndUploadAndMoveToNextIfPossible() {
		// FFmpeg instance held by the application; it is null when the library could not be
		// loaded.
		FFmpeg ffmpeg = ((GEEGApplication) getApplication()).ffmpeg;

		if (ffmpeg != null) {
			ffmpeg.killRunningProcesses();
		}
		if (this.uploadServerCommunication != null) {
			this.uploadServerCommunication.cancelImmediatelly();
		}
		if (this.uploadFileNameServerCommunication != null) {
			this.uploadFileNameServerCommunication.cancelImmediatelly();
		}
		this.finishVideoRecording();
		this.deleteTemporaryFiles();
		this.goToNextQuestionIfPossible();
	}

	/**
	 * Moves to the recording state, reopens the camera for recording and starts the countdown. For
	 * question recordings it also shows the question text during the countdown; onFinish hides it
	 * again.
	 */
	private void startButtonActionSetupStartRecordingCountDownView() {
		this.currentState = STATE_RECORDANSWER;
		this.toggleViewBasedOnCurrentState();
		this.startCurrentCameraPreview();
		recordRemainingTimeTextView.setText("");
		if (this.isQuestionRecording) {
			this.questionTextView.setVisibility(View.VISIBLE);
			this.questionTextView.setText(this.questionListQuestion.getQuestionText());
		}

		this.countDownToRecord();
	}

	/**
	 * Removes both fixed-name capture files from the external cache when one exists and from the
	 * internal cache. Any exception is swallowed, so a failed delete never stops the flow. It runs
	 * at start, before each recording, after a successful upload, on skip and in onDestroy.
	 */
	private void deleteTemporaryFiles() {
		try 
		{
			if (this.getExternalCacheDir() != null)
			{
				File deleteFileName = new File(this.getExternalCacheDir().getAbsolutePath()
						+ File.separator + VIDEOFILEFULLNAME);

				if (deleteFileName.exists()) {
					deleteFileName.delete();
				}
				
				deleteFileName = new File(this.getExternalCacheDir().getAbsolutePath()
						+ File.separator + SQUAREVIDEOFILEFULLNAME);

				if (deleteFileName.exists()) {
					deleteFileName.delete();
				}
			}
			
			File deleteFileName = new File(this.getCacheDir().getAbsolutePath() + File.separator + VIDEOFILEFULLNAME);
			if (deleteFileName.exists()) {
				deleteFileName.delete();
			}
			
			deleteFileName = new File(this.getCacheDir().getAbsolutePath() + File.separator + SQUAREVIDEOFILEFULLNAME);
			if (deleteFileName.exists()) {
				deleteFileName.delete();
			}
		} 
		catch (Exception ex)
		{
			// Nothing to do here;
		}
	}

	/**
	 * Sets view visibility for currentState. Only the preview state has a side effect: it reopens
	 * the camera, so calling it in that state while a camera is already held opens it again.
	 */
	private void toggleViewBasedOnCurrentState()
	{		
		if (currentState == STATE_PREVIEWCAMERA)
		{
			// If we're in preview state, start the camera again in case we've temporarily stopped it.
			// Show preview and image drawn over, and show start recording button
			this.startCurrentCameraPreview();
			this.startButton.setText(this.getString(R.string.start_recording));
			this.startButton.setVisibility(View.VISIBLE);
			this.switchCameraButton.setVisibility(View.VISIBLE);
			this.videoView.setVisibility(View.GONE);
			this.cameraPreviewSurfaceView.setVisibility(View.VISIBLE);
			this.questionTextView.setVisibility(View.GONE);
			this.commercialContainerLinearLayout.setVisibility(View.GONE);
		}
		else if (currentState == STATE_PLAYQUESTIONVIDEO)
		{
			// Show question video, question and show start recording button
			this.startButton.setVisibility(View.VISIBLE);
			this.recordRemainingTimeTextView.setVisibility(View.GONE);
			this.startButton.setText(this.getString(R.string.start_recording));
			this.switchCameraButton.setVisibility(View.GONE);
			this.videoView.setVisibility(View.VISIBLE);
			this.cameraPreviewSurfaceView.setVisibility(View.GONE);
			this.questionTextView.setVisibility(View.VISIBLE);
			this.recordRemainingTimeTextView.setVisibility(View.GONE);
			this.commercialContainerLinearLayout.setVisibility(View.GONE);
		}
		else if (currentState == STATE_RECORDANSWER)
		{
			// Show camera preview, remaining time and the stop recording button
			this.startButton.setVisibility(View.VISIBLE);
			this.videoView.setVisibility(View.GONE);
			this.cameraPreviewSurfaceView.setVisibility(View.VISIBLE);
			this.questionTextView.setVisibility(View.GONE);
			this.switchCameraButton.setVisibility(View.GONE);
			this.recordRemainingTimeTextView.setVisibility(View.VISIBLE);
            this.commercialContainerLinearLayout.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The video view is null only before setup has run, so the view is restored only after
		// permissions were granted.
		if (this.videoView != null) {
			this.toggleViewBasedOnCurrentState();
		}
	}

	/**
	 * Opens the camera for currentCameraID, attaches it to the preview and starts it. It records
	 * the preview size for the recorder and the crop, and chooses a focus mode. RuntimeException,
	 * for example when the camera is busy, is printed and ignored, which leaves mCamera unchanged.
	 */
	private void startCurrentCameraPreview()
	{
		try
		{
			cameraPreviewSurfaceView.setVisibility(View.VISIBLE);
			
			// Open the currently selected camera.
			mCamera = Camera.open(currentCameraID);
	        preview.setCamera(mCamera);
			mCamera.startPreview();

			previewWidth = mCamera.getParameters().getPreviewSize().width;
			previewHeight = mCamera.getParameters().getPreviewSize().height;

			Camera.Parameters params = mCamera.getParameters();

			// Continuous video focus wins when both modes are supported, because it is set after
			// the picture mode.
			if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			}
			if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			}

			mCamera.setParameters(params);
			// The size is read again after setParameters, so the crop container gets the size in
			// effect after the change.
			this.cameraCropContainer.actualPreviewHeight = mCamera.getParameters().getPreviewSize().height;
			this.cameraCropContainer.actualPreviewWidth = mCamera.getParameters().getPreviewSize().width;
		}
		catch (RuntimeException ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Stops any recorder, then stops the preview, detaches the camera from the preview view,
	 * relocks and releases it, and sets mCamera to null so the next open starts fresh.
	 */
	private void stopCurrentCameraPreview()
	{
		try
		{
			if (recording || recorder != null)
			{
				try {
					// MediaRecorder.stop throws when nothing valid was recorded; that is ignored
					// here because the recorder is released right after.
					recorder.stop();
				} catch (RuntimeException ignored) {

				}
				recording = false;
		        
	            recorder.release();
			}
			
			if (mCamera != null)
			{
		        // stop preview before making changes
		        mCamera.stopPreview();
	            preview.setCamera(null);
	            
	            // Release the camera so other applications can use it.
	            mCamera.lock();
	            mCamera.release();
				mCamera = null;
			}
		}
		catch (RuntimeException ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Builds and prepares a MediaRecorder for the open camera: sources, a 480p or best profile
	 * sized to the preview, an output file in a cache directory with enough space, and a duration
	 * limit that stops recording through finishedRecording. If no directory has enough space, a
	 * dialog finishes the activity and no output file is set. countDownToRecord calls this before
	 * the countdown starts.
	 */
	private void prepareRecorder()
	{
		deleteTemporaryFiles();
		
	    recorder = new MediaRecorder();

	    File newFile = null;
		File newSquareFile = null;
		
	    if (mCamera != null)
	    {
	    	mCamera.getParameters().getSupportedPreviewSizes();
	    	
		    previewWidth = mCamera.getParameters().getPreviewSize().width;
		    previewHeight = mCamera.getParameters().getPreviewSize().height;
				
			try {
				// MediaRecorder can only take a Camera that has been unlocked; an unlock failure
				// is ignored and setCamera is still tried.
				mCamera.unlock();
			} catch (Exception e) {
				// Ignored
			}
			
			recorder.setCamera(mCamera);
			// Rotation written into the file: 90 degrees for the back camera and 270 for the front
			// camera.
			if (this.currentCameraID == Camera.CameraInfo.CAMERA_FACING_BACK)
			{
				recorder.setOrientationHint(90);
			}
			else
			{
				recorder.setOrientationHint(270);
			}
	    }
	    // Sources must be set before setProfile, and setProfile before setOutputFile and prepare,
	    // as MediaRecorder requires.
	    recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
	    recorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);

	    // Step 3: Set a CamcorderProfile (requires API Level 8 or higher)
	    CamcorderProfile recordProfile;
	    
	    if (CamcorderProfile.hasProfile(this.currentCameraID, CamcorderProfile.QUALITY_480P))
	    {
	    	recordProfile = CamcorderProfile.get(this.currentCameraID, CamcorderProfile.QUALITY_480P);
	    }
        else
        {
	    	recordProfile = CamcorderProfile.get(this.currentCameraID, CamcorderProfile.QUALITY_HIGH);
        }

	    // The profile keeps its codecs and bitrates, but its frame size is replaced by the preview
	    // size, so the file matches what the user saw.
	    recordProfile.videoFrameWidth = previewWidth;
	    recordProfile.videoFrameHeight = previewHeight;
	    recorder.setProfile(recordProfile);
	    
	    // The index is past the list only for answer recordings; finish() does not end this
	    // method, so the lines below still run.
	    if (!this.isQuestionRecording && this.currentQuestionIndex >= this.questionList.size()) {
			// SHould never come here
			this.finish();
		}

		int maxAllowedDurationInSec = QUESTION_VIDEO_MAXIMUM_LENGTH;

    	if (!isQuestionRecording) {
	    	AdQuestion currentQuestion = this.questionList.get(currentQuestionIndex);
			maxAllowedDurationInSec = currentQuestion.getAnswerMaxAllowedDurationInSec();
	    }

	    // 5. Make sure space is writable and available
	    boolean foundFileLocationWithAvailableSpace = false;
	    double oneSecondSizeInMegabytes = 1.5;
	    // Estimated space in MB: for example, a 30 second limit needs 30 × 1.5 × 2 = 90 MB in the
	    // chosen directory.
	    double spaceRequiredToCapture = (maxAllowedDurationInSec * oneSecondSizeInMegabytes) * SQUARE_VIDEO_SPACEREQUIRED_MULTIPLIER;

		// The external cache is tried first; it is used only when external storage is writable,
		// the directory exists and the free space exceeds the estimate.
		if (Helpers.isExternalStorageAvailableAndWritable())
	    {
			if (this.getExternalCacheDir() != null)
			{
				newFile = new File(this.getExternalCacheDir().getAbsolutePath() + File.separator + VIDEOFILEFULLNAME);
				
				newSquareFile = new File(this.getExternalCacheDir().getAbsolutePath() + File.separator + SQUAREVIDEOFILEFULLNAME);

				try {
			        newFile.createNewFile();
					newSquareFile.createNewFile();
			    } catch (IOException e1) {
			        e1.printStackTrace();
			    }
			    if (Helpers.megabytesAvailable(newFile) > 
			    	spaceRequiredToCapture)
			    {
			    	foundFileLocationWithAvailableSpace = true;
			    }
			}
			else
			{
				Log.v("ShowAndAnswerQuestion", "Couldn't create file");
			}			
	    }

	    // Falls back to the internal cache with the same space check.
	    if (!foundFileLocationWithAvailableSpace)
	    {
			newFile = new File(this.getCacheDir().getAbsolutePath() + File.separator + VIDEOFILEFULLNAME);

			newSquareFile = new File(this.getCacheDir().getAbsolutePath() + File.separator + SQUAREVIDEOFILEFULLNAME);

			try {
		        newFile.createNewFile();
				newSquareFile.createNewFile();
		    } catch (IOException e1) {
		        e1.printStackTrace();
		    }
		    if (Helpers.megabytesAvailable(newFile) > 
		    		spaceRequiredToCapture)
		    {
		    	foundFileLocationWithAvailableSpace = true;
		    }
	    }

	    if (!foundFileLocationWithAvailableSpace)
	    {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			
			alertDialogBuilder.setMessage(this.getString(R.string.message_no_free_space_or_not_writable));

			alertDialogBuilder.setPositiveButton(this.getString(R.string.button_ok),
			        new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int which) {			            
			                dialog.dismiss();
			                RecordAnswerQuestionActivity.this.finish();
			            }
			        });

			AlertDialog alertDialog = alertDialogBuilder.create();
			
			alertDialog.show();
	    }
	    else
	    {
			// 6. Use the MediaRecorder API
		    recordFilePath = newFile.getAbsolutePath();
			squareRecordFilePath = newSquareFile.getAbsolutePath();

		    recorder.setOutputFile(newFile.getAbsolutePath());
	
			// The limit is given in milliseconds, for example 30 s becomes 30000.
			recorder.setMaxDuration(maxAllowedDurationInSec * 1000);
			recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
				@Override
				public void onInfo(MediaRecorder mr, int what, int extra) {
					if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
					{
						RecordAnswerQuestionActivity.this.finishedRecording();
					}
				}
			});
	
		    // Step 6: Prepare configured MediaRecorder
		    try {
		        // Any prepare failure ends the activity, because recorder.start would fail later
		        // anyway.
		        recorder.prepare();
		    } catch (IllegalStateException | IOException e1) {
		        e1.printStackTrace();
		        RecordAnswerQuestionActivity.this.finish();
		    }
	    }
	}
	
	/**
	 * Picks the upload path from the screen mode; it also serves as the retry action in
	 * showUploadErrorWithRetryOption.
	 */
	protected void uploadVideoFile()
	{
		if (this.isQuestionRecording)
		{
			this.uploadQuestionVideoFile();
		}
		else
		{
			this.uploadAnswerVideoFile();
		}
	}

	/**
	 * Two requests: "question-video-upload-get-url" returns an upload_url, then the video, its
	 * thumbnail and question_id are sent to it as multipart. On success the temporary files are
	 * deleted, and the server reply is parsed into a QuestionListQuestion and returned as the
	 * activity result. If parsing fails, the activity stays open with the recording views hidden.
	 * A failure in either step offers retry or cancel.
	 */
	private void uploadQuestionVideoFile()
	{
		// Step 1 - Get the upload URL
		this.setTitle(R.string.actionbar_title_uploading);
		this.convertUploadProgressBar.setVisibility(View.VISIBLE);
		this.convertUploadProgressBar.setMax(100);

		this.uploadFileNameServerCommunication = new ServerCommunication(this);
		this.uploadFileNameServerCommunication.mShowUploadProgressBar = false;
		this.uploadFileNameServerCommunication.mShowProgress = false;
		// The empty string is passed as the request parameter object.
		this.uploadFileNameClient = this.uploadFileNameServerCommunication.call("question-video-upload-get-url", new OnCommunicationReady() {
			@Override
			public void onReady(JSONObject data) {
				// Without an upload_url in the reply, nothing else happens and the progress bar
				// stays on screen.
				if (data.has("upload_url")) {
					try {
						String uploadURL = data.getString("upload_url");

						// Step 2 - Upload the video
						RecordAnswerQuestionActivity.this.uploadServerCommunication = new ServerCommunication(RecordAnswerQuestionActivity.this);
						// Show the progress bar by ourselves
						RecordAnswerQuestionActivity.this.uploadServerCommunication.mShowUploadProgressBar = false;
						// Multipart uploads don't show the progressbar...so show our own progress bar
						RecordAnswerQuestionActivity.this.uploadServerCommunication.mShowProgress = false;

						String uploadVideoPath = recordFilePath;

						// The square copy is sent only when FFmpeg reported success; otherwise the
						// raw recording is uploaded.
						if (shouldUploadTheSquareVideo)
						{
							uploadVideoPath = squareRecordFilePath;
						}

						Map<String, Object> inputData = new HashMap<>();
						inputData.put("question_id", RecordAnswerQuestionActivity.this.questionListQuestion.getQuestionID());

						Map<String, String> uploadFiles = new HashMap<>();

						uploadFiles.put("video", uploadVideoPath);

						Map<String, Bitmap> uploadBitmaps = new HashMap<>();
						// The thumbnail is made from whichever file is uploaded, at MINI_KIND
						// size.
						Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(uploadVideoPath, MediaStore.Video.Thumbnails.MINI_KIND);
						uploadBitmaps.put("thumbnail", thumbnail);
						RecordAnswerQuestionActivity.this.uploadClient = RecordAnswerQuestionActivity.this.uploadServerCommunication.multipartUploadToURL(uploadURL, new OnCommunicationReady() {
							@Override
							public void onReady(JSONObject data) {
								Log.d("Upload", "upload OK");
								RecordAnswerQuestionActivity.this.deleteTemporaryFiles();
								RecordAnswerQuestionActivity.this.commercialContainerLinearLayout.setVisibility(View.GONE);
								RecordAnswerQuestionActivity.this.videoView.setVisibility(View.GONE);
								RecordAnswerQuestionActivity.this.playPauseButtonImageView.setVisibility(View.GONE);
								RecordAnswerQuestionActivity.this.recordRemainingTimeTextView.setVisibility(View.GONE);

								QuestionListQuestion newQuestionListQuestion = new QuestionListQuestion();
								boolean parseOK = newQuestionListQuestion.loadJSON(data);

								if (parseOK) {
									final Intent resultIntent = new Intent();
									resultIntent.putExtra("questionListQuestion", newQuestionListQuestion);

									RecordAnswerQuestionActivity.this.setResult(Activity.RESULT_OK, resultIntent);
									RecordAnswerQuestionActivity.this.finish();
								}
							}

							@Override
							public void onError(int errorCode, String errorMessage) {
								super.onError(errorCode, errorMessage);
								RecordAnswerQuestionActivity.this.commercialContainerLinearLayout.setVisibility(View.GONE);
								RecordAnswerQuestionActivity.this.videoView.setVisibility(View.GONE);
								RecordAnswerQuestionActivity.this.playPauseButtonImageView.setVisibility(View.GONE);
								RecordAnswerQuestionActivity.this.recordRemainingTimeTextView.setVisibility(View.GONE);

								RecordAnswerQuestionActivity.this.showUploadErrorWithRetryOption();
							}

							@Override
							public void onProgress(long bytesWritten, long totalSize) {
								super.onProgress(bytesWritten, totalSize);
								// Upload percent, for example 512 of 2048 bytes gives 25; an
								// unknown total of 0 leaves -1, which is passed to the progress
								// bar as -1.
								double progressPercent = -1.0;
								if (totalSize > 0) {
									progressPercent = (bytesWritten * 1.0 / totalSize) * 100;
								}
								RecordAnswerQuestionActivity.this.convertUploadProgressBar.setProgress((int) progressPercent);
							}
						}, inputData, uploadFiles, uploadBitmaps);
					} catch (JSONException e) {
						e.printStackTrace();
						RecordAnswerQuestionActivity.this.commercialContainerLinearLayout.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void onError(int errorCode, String errorMessage) {

				super.onError(errorCode, errorMessage);
				RecordAnswerQuestionActivity.this.commercialContainerLinearLayout.setVisibility(View.GONE);
				RecordAnswerQuestionActivity.this.showUploadErrorWithRetryOption();
			}
		}, "");
	}

	/**
	 * Same two-step upload as the question path, but through "answer-get-upload-url", adding ad_id
	 * when known and the recorded duration. On success the temporary files are deleted, the parsed
	 * answer is stored and the flow moves on to the next question or to the answer list, even if
	 * parsing failed.
	 */
	private void uploadAnswerVideoFile()
	{
		// Step 1 - Get the upload URL
		this.setTitle(R.string.actionbar_title_uploading);
		this.convertUploadProgressBar.setVisibility(View.VISIBLE);
		this.convertUploadProgressBar.setMax(100);

		this.uploadFileNameServerCommunication = new ServerCommunication(this);
		this.uploadFileNameServerCommunication.mShowUploadProgressBar = false;
		this.uploadFileNameServerCommunication.mShowProgress = false;
		this.uploadFileNameClient = this.uploadFileNameServerCommunication.call("answer-get-upload-url", new OnCommunicationReady() {
			@Override
			public void onReady(JSONObject data) {
				if (data.has("upload_url")) {
					try {
						String uploadURL = data.getString("upload_url");

						// Step 2 - Upload the video
						RecordAnswerQuestionActivity.this.uploadServerCommunication = new ServerCommunication(RecordAnswerQuestionActivity.this);
						// Show the progress bar by ourselves
						RecordAnswerQuestionActivity.this.uploadServerCommunication.mShowUploadProgressBar = false;
						// Multipart uploads don't show the progressbar...so show our own progress bar
						RecordAnswerQuestionActivity.this.uploadServerCommunication.mShowProgress = false;

						String uploadVideoPath = recordFilePath;

						if (shouldUploadTheSquareVideo) {
							uploadVideoPath = squareRecordFilePath;
						}

						// Captured before the upload starts, so the stored answer is linked to
						// this question even though the index changes afterwards.
						final AdQuestion currentQuestion = questionList.get(currentQuestionIndex);

						Map<String, Object> inputData = new HashMap<>();
						inputData.put("question_id", currentQuestion.getQuestionID());
						if (RecordAnswerQuestionActivity.this.advertisement != null
								&& RecordAnswerQuestionActivity.this.advertisement.getAdID() != null) {
							inputData.put("ad_id", RecordAnswerQuestionActivity.this.advertisement.getAdID());
						}
						// Whole seconds with integer division: 12750 ms is sent as 12.
						inputData.put("duration_in_sec", RecordAnswerQuestionActivity.this.recordingTimeInMilliseconds / 1000);

						Map<String, String> uploadFiles = new HashMap<>();

						uploadFiles.put("video", uploadVideoPath);

						Map<String, Bitmap> uploadBitmaps = new HashMap<>();
						Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(uploadVideoPath, MediaStore.Video.Thumbnails.MINI_KIND);
						uploadBitmaps.put("thumbnail", thumbnail);
						RecordAnswerQuestionActivity.this.uploadClient = RecordAnswerQuestionActivity.this.uploadServerCommunication.multipartUploadToURL(uploadURL, new OnCommunicationReady() {
							@Override
							public void onReady(JSONObject data) {
								Log.d("Upload", "upload OK");
								RecordAnswerQuestionActivity.this.deleteTemporaryFiles();
								RecordAnswerQuestionActivity.this.commercialContainerLinearLayout.setVisibility(View.GONE);

								AdQuestionAnswer newAnswer = new AdQuestionAnswer();
								boolean parseOK = newAnswer.loadJSON(data);
								if (parseOK) {
									// A reply that does not parse adds nothing, but the flow still
									// moves on below.
									recordedAnswers.add(newAnswer);
									newAnswer.setAdQuestion(currentQuestion);
								}
								goToNextQuestionIfPossible();
							}

							@Override
							public void onError(int errorCode, String errorMessage) {
								super.onError(errorCode, errorMessage);
								RecordAnswerQuestionActivity.this.commercialContainerLinearLayout.setVisibility(View.GONE);
								RecordAnswerQuestionActivity.this.showUploadErrorWithRetryOption();
							}

							@Override
							public void onProgress(long bytesWritten, long totalSize) {
								super.onProgress(bytesWritten, totalSize);
								double progressPercent = -1.0;
								if (totalSize > 0) {
									progressPercent = (bytesWritten * 1.0 / totalSize) * 100;
								}
								RecordAnswerQuestionActivity.this.convertUploadProgressBar.setProgress((int) progressPercent);
							}
						}, inputData, uploadFiles, uploadBitmaps);
					} catch (JSONException e) {
						e.printStackTrace();
						RecordAnswerQuestionActivity.this.commercialContainerLinearLayout.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void onError(int errorCode, String errorMessage) {
				super.onError(errorCode, errorMessage);
				RecordAnswerQuestionActivity.this.commercialContainerLinearLayout.setVisibility(View.GONE);
				RecordAnswerQuestionActivity.this.showUploadErrorWithRetryOption();
			}
		}, "");
	}

	/**
	 * Retry runs the full two-step upload again on the same files, so they must not be deleted
	 * before a successful upload; cancel finishes the activity.
	 */
	private void showUploadErrorWithRetryOption()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setMessage(this.getString(R.string.error_could_not_upload_video));

		alertDialogBuilder.setPositiveButton(this.getString(R.string.btn_retry),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						RecordAnswerQuestionActivity.this.uploadVideoFile();
					}
				});

		alertDialogBuilder.setNegativeButton(this.getString(R.string.button_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						RecordAnswerQuestionActivity.this.finish();
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Preview only holds the camera. Recording is stopped and the state drops back one step.
		// Question playback is just paused.
		if (this.currentState == STATE_PREVIEWCAMERA)
		{
			this.stopCurrentCameraPreview();
		}
		else if (this.currentState == STATE_RECORDANSWER)
		{
			// Stops and releases the recorder and camera; anything recorded so far is not
			// uploaded.
			this.finishVideoRecording();
			
			if (countDownToRecordingTimer != null)
			{
				countDownToRecordingTimer.cancel();
				countDownTextView.setVisibility(View.GONE);
			}
						
			// After a paused recording, a question recording returns to preview, while an answer
			// returns to question playback so the user can start the answer again.
			if (this.isQuestionRecording)
			{
		    	this.currentState = STATE_PREVIEWCAMERA;
			}
			else
			{
		      	this.currentState = STATE_PLAYQUESTIONVIDEO;
			}

			playPauseButtonImageView.setVisibility(View.VISIBLE);

			if (this.isQuestionRecording)
			{
				playPauseButtonImageView.setVisibility(View.GONE);
				videoView.setVisibility(View.GONE);
				loadingIndicatorProgressBar.setVisibility(View.GONE);
			}
		}
		else if (this.currentState == STATE_PLAYQUESTIONVIDEO)
		{
			this.videoView.pause();
			this.playPauseButtonImageView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Loads and starts the current question's video from its URL. It updates the title and
	 * question text and resets the recording time. The loading indicator stays up until onPrepared
	 * or onError hides it, and that gates the start button.
	 */
	private void loadAndPlayVideo()
	{
		videoView.setBackgroundColor(Color.BLACK);
		// GONE then VISIBLE within one call leaves the view visible; the black background covers
		// it until onPrepared clears it.
		videoView.setVisibility(View.GONE);
		videoView.setVisibility(View.VISIBLE);
		this.setTitle(String.format(this.getResources().getString(R.string.title_record_answer),
				currentQuestionIndex + 1, questionList.size()));
		AdQuestion currentQuestion = this.questionList.get(currentQuestionIndex);

		recordingTimeInMilliseconds = 0;

		this.questionTextView.setText(currentQuestion.getQuestionText());
		videoView.setVideoURI(Uri.parse(
				currentQuestion.getQuestionVideoURL()));

		playPauseButtonImageView.setVisibility(View.INVISIBLE);
		loadingIndicatorProgressBar
				.setVisibility(View.VISIBLE);
		videoView.requestFocus();
		videoView.start();
	}

	/**
	 * Remaining whole seconds: the limit minus the elapsed seconds, for example 60 − 12750 / 1000
	 * = 48. The value can go below zero if the timer runs past the limit.
	 */
	private void updateRemainingRecordingTimeTextView()
	{
		this.recordRemainingTimeTextView.setVisibility(View.VISIBLE);
		int diff = QUESTION_VIDEO_MAXIMUM_LENGTH;

		if (!isQuestionRecording)
		{
			AdQuestion currentQuestion = this.questionList.get(currentQuestionIndex);
			diff = currentQuestion.getAnswerMaxAllowedDurationInSec();
		}

		diff = diff - (int) (recordingTimeInMilliseconds / 1000);
		this.recordRemainingTimeTextView.setText(Helpers.formatTimeInSec(diff));
	}

	private void showErrorMessageAndFinish(String message)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setMessage(message);

		alertDialogBuilder.setPositiveButton(this.getString(R.string.button_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						RecordAnswerQuestionActivity.this.finish();
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();
	}

	/**
	 * Prepares the recorder, hides the start button and runs a three-second countdown with a beep
	 * each second. When the countdown ends, the stop button appears and recordAnswer starts
	 * recording.
	 */
	private void countDownToRecord() {

		// Set up the recorder
		prepareRecorder();
		
		this.recordRemainingTimeTextView.setVisibility(View.GONE);

		// The index check comes after prepareRecorder, so on this path a recorder may already be
		// prepared when the method returns early.
		if (!this.isQuestionRecording && this.currentQuestionIndex >= this.questionList.size())
		{
			// SHould never come here
			return;
		}
		
		// Stops question playback so its audio does not end up in the recording.
		this.videoView.stopPlayback();
		this.startButton.setVisibility(View.GONE);
		this.countDownTextView.setText(null);
		this.countDownTextView.setVisibility(View.VISIBLE);

		class CountDownTimerToRecordAnswer extends CountDownTimer {

			private int ticks = 0;

			public CountDownTimerToRecordAnswer(long startTime, long interval) {
				super(startTime, interval);
			}

			@Override
			public void onTick(long millisUntilFinished)
			{
				// Ten ticks per second at 100 ms each: ticks 0, 10 and 20 show 3, 2 and 1 with a
				// beep, the ticks in between keep the number, and from tick 30 on the text is
				// cleared.
				int displayedNumber = 3 - (ticks / 10);
				if (displayedNumber == 0)
				{
					RecordAnswerQuestionActivity.this.countDownTextView.setText(null);
				}
				else if (ticks % 10 == 0)
				{
					RecordAnswerQuestionActivity.this.countDownTextView.setText(String.format("%s",displayedNumber));

					// A new player per beep releases itself on completion, so overlapping beeps do
					// not share one player.
					MediaPlayer tickPlayer = MediaPlayer.create(RecordAnswerQuestionActivity.this, R.raw.beep);
					tickPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						public void onCompletion(MediaPlayer mp) {
							mp.release();
						}
					});
					tickPlayer.start();
				}
				ticks++;
			}
			@Override
			public void onFinish()
			{
				if (RecordAnswerQuestionActivity.this.isQuestionRecording)
				{
					RecordAnswerQuestionActivity.this.questionTextView.setVisibility(View.GONE);
				}
				RecordAnswerQuestionActivity.this.startButton.setText(RecordAnswerQuestionActivity.this.getString(R.string.stop_recording));
				RecordAnswerQuestionActivity.this.startButton.setVisibility(View.VISIBLE);
				RecordAnswerQuestionActivity.this.countDownTextView.setVisibility(View.GONE);

				recordAnswer();
			}
		}

		// 3000 ms total with a 100 ms interval, matching the tick arithmetic above.
		countDownToRecordingTimer = new CountDownTimerToRecordAnswer(3000, 100);
		countDownToRecordingTimer.start();
	}
	/**
	 * Starts the remaining-time updates and then the recorder. If the recorder fails to start, the
	 * recorder and camera are released and a dialog finishes the activity.
	 */
	private void recordAnswer() {

		updateRemainingRecordingTimeTextView();
		
		// Set just before recorder.start, so elapsed time and duration_in_sec count from the start
		// of recording.
		startRecordingTime = SystemClock.uptimeMillis();
		recordingTimerHandler.postDelayed(recordRemainingTimerThread, 0);

		try {
			recorder.start();
		} catch (Exception e) {
			e.printStackTrace();

			finishVideoRecording();
			
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setMessage(this.getString(R.string.error_could_not_start_recording));

			alertDialogBuilder.setPositiveButton(this.getString(R.string.button_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							RecordAnswerQuestionActivity.this.finish();
						}
					});

			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
	}

	/**
	 * Stops and releases the recorder, stops the time updates and releases the camera. It returns
	 * false when stop threw, which happens when the recording has no usable data, for example when
	 * stopped right after starting. It is safe to call repeatedly because recorder is set to null.
	 */
	private boolean finishVideoRecording()
	{
		boolean success = true;
		
		if (recorder != null)
		{
			try {
		        recorder.stop();
	        } catch (IllegalStateException e){
	        	success = false;
	        } catch (RuntimeException e) {
	        	success = false;
	        }
			// The recorder is released even when stop failed, so the next prepareRecorder always
			// builds a new one.
			recorder.release();
			recorder = null;
		}

		if (recordingTimerHandler != null) {
			recordingTimerHandler.removeCallbacks(recordRemainingTimerThread);
		}

		this.stopCurrentCameraPreview();
		
		return success;
	}
	
	private void finishedRecording()
	{
		// Finished question recording
		// Stop the recording,
		// Convert it to a 1x1 video by cropping
		// Upload

		boolean success;
		
		// On success the commercial is shown while the video is converted and uploaded. On failure
		// a question recording finishes, and an answer goes back to replaying the question.
		success = this.finishVideoRecording();
		if (success)
		{
			// Stop the recording then start the process for uploading the video
			this.commercialContainerLinearLayout.setVisibility(View.VISIBLE);
			this.startButton.setVisibility(View.GONE);
			this.cameraPreviewSurfaceView.setVisibility(View.GONE);
			this.videoView.setVisibility(View.GONE);
			this.questionTextView.setVisibility(View.GONE);

			this.convertVideoToSquareAndUpload();
		}
		else
		{
			if (isQuestionRecording)
			{
				finish();
			}
			else
			{
				currentState = STATE_PLAYQUESTIONVIDEO;
				this.toggleViewBasedOnCurrentState();
				this.loadAndPlayVideo();
			}
		}
	}

	/**
	 * Converts an FFmpeg time "HH:MM:SS.ss" to whole seconds, dropping the fraction: "00:01:21.80"
	 * gives 0×3600 + 1×60 + 21 = 81. Any parse error, such as too few parts, returns -1, which
	 * callers skip.
	 */
	private long secondsFromFFMpegVideoTimeString(String timeString) {
		long result;

		// Video duration: 00:01:21.80 => video length in format 00:01:21.80
		try {
			String[] durationUnits = timeString.split(":");
			int hours = Integer.parseInt(durationUnits[0]);
			int minutes = Integer.parseInt(durationUnits[1]);
			int seconds = (int) Float.parseFloat(durationUnits[2]);

			result = (hours * 3600) + (minutes * 60) + seconds;

		} catch(Exception ex) {
			ex.printStackTrace();
			result = -1;
		}

		return result;
	}

	/**
	 * Crops the recording to a square with FFmpeg and then uploads. Without FFmpeg, or when a
	 * command is already running, it uploads at once with the flag still false, so the raw file is
	 * sent. Conversion progress is mapped onto the shared progress bar in seconds.
	 */
	private void convertVideoToSquareAndUpload()
	{
		// Reset per recording, so an earlier successful conversion cannot cause a stale square
		// file to be uploaded.
		shouldUploadTheSquareVideo = false;

		FFmpeg ffmpeg = ((GEEGApplication) getApplication()).ffmpeg;
		if (ffmpeg == null)
		{
			this.uploadVideoFile();

			return;
		}

		float rate = 1;

		float touchY = 0;

		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(recordFilePath);
			Bitmap bmp = retriever.getFrameAtTime();

			// Height over width of the first decoded frame; if decoding fails, rate stays 1.
			rate =  ((float) bmp.getHeight() / (float) bmp.getWidth());
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		try {
			retriever.release();
		} catch (IOException e3) {
			e3.printStackTrace();
		}

		// Relates the frame ratio to the preview ratio. Equal ratios give 1; otherwise, for
		// example, a 720×1280 frame (1.7778) and a 640×480 preview (1.3333) give 1.3333.
		float previewRate = (float) previewWidth / (float) previewHeight;
		if(Math.abs(previewRate - rate) < .00000001) {
			rate = 1;
		} else {
			rate /= previewRate;
		}

		touchY = cameraCropContainer.lastStartY;

		// Locale.US forces a dot as the decimal separator, so the filter reads "1.33" and not
		// "1,33" on comma locales.
		String rateAsString = String.format(Locale.US, "%.2f", rate);
		String startYString = Integer.toString((int) touchY);

		// Crop keeps the full input width and a height of rate × width, then scales to 320×320
		// with a 1:1 aspect; -y overwrites the square file from an earlier run.
		final String[] ffmpegCommand = {"-y", "-i",
				recordFilePath,
				"-vf", "crop=in_w:" + rateAsString + "*in_w, scale=320:320",
				"-threads", "5", "-aspect", "1:1", "-preset",
								"ultrafast", "-strict", "-2",
				squareRecordFilePath
		};
		// Both patterns are lowercase because they are matched against the lowercased progress
		// line.
		final Pattern currentTimePattern = Pattern.compile("time=(.*?) bitrate=");
		final Pattern durationPattern = Pattern.compile("duration: (.*?), start:");

		try {
			ffmpeg.execute(ffmpegCommand, new ExecuteBinaryResponseHandler() {

				@Override
				public void onFailure(String s) {
					Log.d("FFMPEG", "FAILED with output : " + s);
					GeegRemoteLogger.sharedLogger().sendWarningLog("Could not load FFMpeg library: " + s);
				}

				@Override
				public void onSuccess(String s) {
					shouldUploadTheSquareVideo = true;
					Log.d("FFMPEG", "SUCCESS with output : " + s);
				}

				@Override
				public void onProgress(String s) {
					Log.d("FFMPEG", "onProgress : ffmpeg " + Arrays.toString(ffmpegCommand));
					Log.d("FFMPEG", "progress : " +  s);

					String lowerProgressString = s.toLowerCase();

					// Read the total duration from the input info line
					if (lowerProgressString.contains("duration: ")
							&& lowerProgressString.contains("start:")
							&& lowerProgressString.contains("bitrate:"))
					{
						Matcher durationMatcher = durationPattern.matcher(lowerProgressString);

						while (durationMatcher.find()) {
							String videoDurationString = durationMatcher.group(1);

							long duration = secondsFromFFMpegVideoTimeString(videoDurationString);
							if (duration != -1) {
								RecordAnswerQuestionActivity.this.convertUploadProgressBar.setMax((int)duration);
							}
						}
					}
					else if (lowerProgressString.contains("frame=")
							&& lowerProgressString.contains("time=")
							&& lowerProgressString.contains("bitrate="))
					{
						// Progress lines carry the current output time, which becomes the progress
						// value in seconds on the same scale as the maximum.
						Matcher currentTimeMatcher = currentTimePattern.matcher(lowerProgressString);
						while (currentTimeMatcher.find()) {
							//   frame=  242 fps= 52 q=-1.0 Lsize=    4176kB time=00:00:09.60 bitrate=3564.0kbits/s
							String currentTimeString = currentTimeMatcher.group(1);

							long currentTimeSeconds = secondsFromFFMpegVideoTimeString(currentTimeString);

							if (currentTimeSeconds != -1) {
								RecordAnswerQuestionActivity.this.convertUploadProgressBar.setProgress((int)currentTimeSeconds);
							}
						}
					}
				}

				@Override
				public void onStart() {
					Log.d("FFMPEG", "Started command : ffmpeg " + Arrays.toString(ffmpegCommand));
					RecordAnswerQuestionActivity.this.convertUploadProgressBar.setVisibility(View.VISIBLE);
					RecordAnswerQuestionActivity.this.convertUploadProgressBar.setProgress(0);
					RecordAnswerQuestionActivity.this.setTitle(R.string.actionbar_title_converting);
				}

				@Override
				public void onFinish() {
					Log.d("FFMPEG", "Finished command : ffmpeg " + Arrays.toString(ffmpegCommand));
					RecordAnswerQuestionActivity.this.convertUploadProgressBar.setVisibility(View.GONE);
					// The upload starts here after success or failure; uploadVideoFile reads
					// shouldUploadTheSquareVideo, which only onSuccess sets to true.
					RecordAnswerQuestionActivity.this.uploadVideoFile();

				}
			});
		} catch (FFmpegCommandAlreadyRunningException e) {
			// Handle if FFmpeg is already running
			this.uploadVideoFile();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Stops any FFmpeg run so it does not keep writing the square file after the activity is
		// gone, then removes both capture files.
		FFmpeg ffmpeg = ((GEEGApplication) getApplication()).ffmpeg;
		if (ffmpeg != null) {
			ffmpeg.killRunningProcesses();
		}
		this.deleteTemporaryFiles();
	}

	/**
	 * Switches to question playback, then either plays the next question or, after the last one,
	 * opens the answer list. For example, with three questions and index 2, the list is shown.
	 * Upload success and skip both end here.
	 */
	private void goToNextQuestionIfPossible()
	{
		this.currentState = STATE_PLAYQUESTIONVIDEO;
		this.toggleViewBasedOnCurrentState();
		if (currentQuestionIndex < questionList.size() - 1) {
			currentQuestionIndex++;
			this.loadAndPlayVideo();
		}
		else {
			// Show recorded videos
			this.showRecordedAnswers();
		}
	}

	private void showRecordedAnswers() {
		Intent showRecordedAnswersIntent = new Intent(this, RecordedAnswersActivity.class);

		// Passes the answers collected so far; the list may be empty when every question was
		// skipped.
		showRecordedAnswersIntent.putExtra("recordedAnswers", this.recordedAnswers);
		startActivityForResult(showRecordedAnswersIntent, RecordAnswerQuestionActivity.REQUEST_CODE_SHOW_RECORDEDANSWERS);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result from the answer list with a "recordedAnswers" extra is forwarded as
		// this activity's result and ends it; any other return leaves this screen open.
		if (requestCode == RecordAnswerQuestionActivity.REQUEST_CODE_SHOW_RECORDEDANSWERS && resultCode == Activity.RESULT_OK && data != null && data.hasExtra("recordedAnswers")) {
			ArrayList<AdQuestionAnswer> recordedAnswers = (ArrayList<AdQuestionAnswer>) data.getSerializableExtra("recordedAnswers");

			Intent resultIntent = new Intent();
			resultIntent.putExtra("recordedAnswers", recordedAnswers);
			this.setResult(Activity.RESULT_OK, resultIntent);
			this.finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch(item.getItemId()) {
			// Home cancels all pending HTTP requests. If at least one answer exists it opens the
			// answer list, so the user can keep those answers; otherwise it simply finishes.
			case android.R.id.home:
				if (this.uploadFileNameClient != null) {
					this.uploadFileNameClient.cancelAllRequests(true);
				}

				if (this.uploadClient != null) {
					this.uploadClient.cancelAllRequests(true);
				}

				if (this.commercialClient != null) {
					this.commercialClient.cancelAllRequests(true);
				}

				if (this.recordedAnswers != null && this.recordedAnswers.size() > 0) {
					this.showRecordedAnswers();
				}
				else {
					this.finish();
				}
				break;
			default:
				handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}
}
