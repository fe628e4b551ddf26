/*
 * Shows the user's resumes in a list loaded from the server function "cv-list" through the
 * GeneralGEEGListFragment base, and lets the user download, delete or, in selection mode, pick
 * one. A download click stores the resume in resumeToDownload and checks storage permission. It
 * then either enqueues a DownloadManager request or asks for permission, and
 * onRequestPermissionsResult starts the download once permission is granted. The receiver
 * registered in onResume and removed in onPause waits for download completion and offers to open
 * the finished file. Swipe-to-delete calls "cv-delete" and removes the row when the server
 * replies.
 */
package com.sylera.geegjob;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.sylera.geegjob.communication.OnCommunicationReady;
import com.sylera.geegjob.helpers.Helpers;
import com.sylera.geegjob.models.Resume;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResumesListFragment extends GeneralGEEGListFragment<Resume>
{
	/**
	 * Request code that onRequestPermissionsResult matches to recognise the answer to the storage
	 * permission request.
	 */
	private final static int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 1;

	/**
	 * Read in onCreateView when the adapter is built, so it must be set before the view is created
	 * to take effect.
	 */
	private boolean allowsResumeSelection = false;
	/**
	 * Selection held while no ResumesListAdapter exists, for example when restored from saved
	 * state; it is handed to the adapter as its initial selection.
	 */
	private Resume selectedResume;
	/**
	 * Resume waiting to be downloaded until the storage permission answer arrives.
	 */
	private Resume resumeToDownload;
	/**
	 * Set together when a download is enqueued; the completion receiver asks this manager about
	 * the id held in downloadEnqueue.
	 */
	private DownloadManager downloadManager;
	private long downloadEnqueue;
	private BroadcastReceiver resumeDownloadedBroadcastReceiver;

	public boolean isAllowsResumeSelection()
	{
		return allowsResumeSelection;
	}

	public void setAllowsResumeSelection(boolean allowsResumeSelection)
	{
		this.allowsResumeSelection = allowsResumeSelection;
	}

	/**
	 * Prefers the adapter's live selection once a ResumesListAdapter exists, and falls back to the
	 * stored field before onCreateView or when the adapter is of another type.
	 */
	public Resume getSelectedResume()
	{
		Resume selectedResume;
		if (mAdapter != null && mAdapter instanceof ResumesListAdapter)
		{
			ResumesListAdapter listAdapter = (ResumesListAdapter) mAdapter;
			selectedResume = listAdapter.getSelectedResume();
		}
		else
		{
			selectedResume = this.selectedResume;
		}
		return selectedResume;
	}

	public void setSelectedResume(Resume selectedResume)
	{
		this.selectedResume = selectedResume;
	}

	public static ResumesListFragment newInstance()
	{
		ResumesListFragment fragment = new ResumesListFragment();
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// A fragment restored after recreation gets back its selection mode and selection.
		if (savedInstanceState != null)
		{
			allowsResumeSelection = savedInstanceState.getBoolean("allowsResumeSelection");
			selectedResume = (Resume) savedInstanceState.getSerializable("selectedResume");
		}
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("allowsResumeSelection", allowsResumeSelection);
		// Saves getSelectedResume rather than the field, so the choice made in the adapter is
		// kept, not only the initial one.
		outState.putSerializable("selectedResume", getSelectedResume());
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// A new receiver is made on each resume and paired with the unregister in onPause, so it
		// listens only while the fragment is in the foreground; a download that finishes while
		// paused does not open the file.
		resumeDownloadedBroadcastReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();
				if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action))
				{
					long downloadId = intent.getLongExtra(
							DownloadManager.EXTRA_DOWNLOAD_ID, 0);
					DownloadManager.Query query = new DownloadManager.Query();
					// Filters on the last enqueued id, so the status checked is that of this
					// fragment's most recent download.
					query.setFilterById(downloadEnqueue);
					Cursor c = downloadManager.query(query);
					// An empty cursor skips opening the file, but the cursor is still closed
					// below.
					if (c.moveToFirst())
					{
						int columnIndex = c
								.getColumnIndex(DownloadManager.COLUMN_STATUS);
						if (DownloadManager.STATUS_SUCCESSFUL == c
								.getInt(columnIndex))
						{

							String uriString = c
									.getString(c
											.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
							Intent openResumeIntent = new Intent(
									android.content.Intent.ACTION_VIEW);
							PackageManager packageManager = getActivity()
									.getPackageManager();
							// The MIME type of the local file lets the system offer only apps that
							// can view that kind of file.
							String mimeType = Helpers.getMimeType(getActivity(),
									Uri.parse(uriString));
							openResumeIntent.setDataAndType(
									Uri.parse(uriString), mimeType);
							List<ResolveInfo> infos = packageManager
									.queryIntentActivities(openResumeIntent, 0);
							// Checks that at least one app handles the file before showing the
							// chooser; when none does, an alert is shown instead.
							if (infos.size() > 0)
							{
								mActivity.startActivity(Intent.createChooser(
										openResumeIntent,
										getString(R.string.open_with)));
							}
							else
							{
								Helpers.showAlert(
										mActivity,
										getString(R.string.error_no_app_found_to_open_this_file),
										getString(R.string.button_ok));
							}
						}
					}
					c.close();
				}
			}
		};
		mActivity.registerReceiver(
				resumeDownloadedBroadcastReceiver,
				new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Guards the unregister so it only runs when a receiver was created.
		if (resumeDownloadedBroadcastReceiver != null)
		{
			mActivity.unregisterReceiver(resumeDownloadedBroadcastReceiver);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Server function and empty parameters that the base class uses when loadListObjects
		// fetches the list.
		functionURL = "cv-list";
		functionParameters = new JSONObject();

		// The adapter receives the selection mode and initial selection restored in onCreate.
		mAdapter = new ResumesListAdapter(listElements, allowsResumeSelection,
				selectedResume, getContext(), recyclerView);
		recyclerView.setAdapter(mAdapter);
		ResumesListAdapter listAdapter = (ResumesListAdapter) mAdapter;
		listAdapter.setClickListener(new ResumeListClickListener()
		{
			@Override
			void onClickDownloadResume(Resume resume)
			{
				super.onClickDownloadResume(resume);
				// Kept, apart from the selection, so that onRequestPermissionsResult can start this
				// download after the user grants storage permission.
				resumeToDownload = resume;
				// From API 9, where DownloadManager exists, the file is downloaded locally after a
				// permission check; older devices hand the remote URL to another app.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
				{
					boolean externalStorageWritePermissionGranted;
					if (ContextCompat.checkSelfPermission(getActivity(),
							Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
					{
						externalStorageWritePermissionGranted = true;
					}
					else
					{
						externalStorageWritePermissionGranted = false;
					}
					if (!externalStorageWritePermissionGranted)
					{
						// When the user has declined before, an explanation dialog is shown and
						// the request is made only after they tap OK.
						if (ActivityCompat
								.shouldShowRequestPermissionRationale(
										getActivity(),
										Manifest.permission.WRITE_EXTERNAL_STORAGE))
						{
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
									getActivity());
							alertDialogBuilder
									.setMessage(
											getString(R.string.external_storage_download_cv_permission_reason));
							alertDialogBuilder
									.setPositiveButton(
											getString(R.string.button_ok),
											new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(
														DialogInterface dialog,
														int which)
												{
													dialog.dismiss();
													// The fragment's own requestPermissions routes the
													// answer to this fragment's
													// onRequestPermissionsResult.
													requestPermissions(
															new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
															PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
												}

											});
							AlertDialog alertDialog = alertDialogBuilder
									.create();
							alertDialog.show();
						}
						else
						{
							requestPermissions(
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
						}
					}
					else
					{
						downloadResumeWithDownloadManager(resume);
					}
				}
				else
				{
					// No DownloadManager available, let another app open the link
					Intent openLinkIntent = new Intent(
							android.content.Intent.ACTION_VIEW,
							Uri.parse(resume.getRemoteURL()));
					mActivity.startActivity(Intent.createChooser(openLinkIntent,
							getString(R.string.open_with)));
				}
			}
		});
		listAdapter.setSwipeListener(new ResumeListSwipeListener()
		{
			@Override
			void onResumeDeleteSwipeButtonPressed(Resume resume, int position)
			{
				super.onResumeDeleteSwipeButtonPressed(resume, position);
				deleteResumeAtPosition(resume, position);
			}
		});
		loadListObjects(true);

		return view;
	}

	/**
	 * Saves the file under the public Downloads directory using the resume's file name, and on API
	 * 11+ shows a notification during and after the download; the returned id is kept for the
	 * completion receiver.
	 */
	private void downloadResumeWithDownloadManager(Resume resume)
	{
		DownloadManager.Request request = new DownloadManager.Request(
				Uri.parse(resume.getRemoteURL()));
		request.setTitle(resume.getFileName());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			request.allowScanningByMediaScanner();
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		}
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
				resume.getFileName());
		downloadManager = (DownloadManager) mActivity
				.getSystemService(Context.DOWNLOAD_SERVICE);
		downloadEnqueue = downloadManager.enqueue(request);
	}

	private void deleteResumeAtPosition(final Resume resume,
			final int position)
	{
		// Swipes are ignored while the list is loading. The row is removed only in onReady, at the
		// resume's position at that time.
		if (!loading)
		{
			// The request body carries only the resume id under "cv_id".
			JSONObject deleteFunctionParameters = new JSONObject();
			try
			{
				deleteFunctionParameters.put("cv_id", resume.getResumeID());
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			serverCommunication.call("cv-delete", new OnCommunicationReady()
			{
				@Override
				public void onReady(JSONObject jsonObject)
				{
					// Looks the resume up again by equality, since rows may have moved since the
					// swipe; the element list and the adapter are trimmed at the same index so
					// they stay in step.
					int index = listElements.indexOf(resume);
					listElements.remove(index);
					mAdapter.removeAt(index);
				}
			}, deleteFunctionParameters);
		}
	}

	@Override
	protected List<Resume> getItemsFromJSON(JSONObject itemsJSON)
	{
		try
		{
			// Parses "cv_list" into Resume objects. A missing key, a JSON error or any entry whose
			// loadJSON fails gives null instead of a partial list; for example, three entries
			// where the second fails return null after parsing two.
			if (itemsJSON.has("cv_list"))
			{
				JSONArray resumesListJSONArray = itemsJSON
						.getJSONArray("cv_list");

				List<Resume> list = new ArrayList<Resume>();
				for (int i = 0; i < resumesListJSONArray.length(); i++)
				{
					JSONObject oneResumeJSONObject = resumesListJSONArray
							.getJSONObject(i);

					Resume oneResume = new Resume();
					Boolean objectParseSuccess = oneResume.loadJSON(oneResumeJSONObject);
					list.add(oneResume);
					if (!objectParseSuccess)
					{
						return null;
					}
				}

				return list;
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Adds the add-resume item before the base class contributes its own items.
		inflater.inflate(R.menu.menu_resumeslist, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
		// Opens AddResumeActivity; every other item falls through to the base class.
		case R.id.action_menu_add:
			Intent addResumeActivity = new Intent(getActivity(),
					AddResumeActivity.class);
			startActivity(addResumeActivity);
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults)
	{
		switch (requestCode)
		{
		// On grant, the download uses the resumeToDownload saved at click time; a denial, or a
		// cancelled dialog with empty results, shows an alert instead.
		case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE:
		{
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// permission was granted!
				downloadResumeWithDownloadManager(resumeToDownload);
			}
			else
			{
				// permission not granted :(
				Helpers.showAlert(
						getActivity(),
						getString(R.string.error_need_external_storage_permission_to_use_feature),
						getString(R.string.button_ok));
			}
		}
		}
	}
}
