/*
 * Shows a paged grid of logos from "choosers/logos" and returns the tapped one to the caller as
 * the "logo" extra with RESULT_OK. The add menu item opens an image picker, then a square crop,
 * then scales the crop and uploads it in two steps. A first call fetches an upload URL, a
 * multipart upload to that URL follows, and the list then reloads from its first page. Errors from
 * either call, from reading the bitmap and from the crop all show one shared upload-error alert.
 */
package com.sylera.geegjob;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.sylera.geegjob.communication.OnCommunicationReady;
import com.sylera.geegjob.communication.ServerCommunication;
import com.sylera.geegjob.helpers.Helpers;
import com.sylera.geegjob.models.Logo;
import com.loopj.android.http.AsyncHttpClient;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogoChooserActivity extends GeneralGEEGListActivity<Logo> {

    /**
     * Request code for the image picker. The crop step uses the library's own request code, so
     * onActivityResult can tell the two results apart.
     */
    private static int REQUEST_PICTURE = 1;

    private ServerCommunication uploadFileNameServerCommunication;
    private ServerCommunication uploadServerCommunication;
    private AsyncHttpClient uploadFileNameClient;
    private AsyncHttpClient uploadClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These paging settings for the inherited list loading are assigned before
        // loadListObjects(true) is called at the end of onCreate.
        pageSize = 50;
        functionURL = "choosers/logos";
        serialParameterName = "last_ad_serial";

        mAdapter = new LogoListAdapter(listElements, this, recyclerView);
        LogoChooserClickListener clickListener = new LogoChooserClickListener() {
            @Override
            void onClickOnLogo(Logo logo) {
                // Passes the chosen logo back to the activity that started this one and closes the
                // chooser.
                super.onClickOnLogo(logo);
                Intent resultIntent = new Intent();
                resultIntent.putExtra("logo", logo);
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        };
        ((LogoListAdapter)mAdapter).setClickListener(clickListener);
        recyclerView.setAdapter(mAdapter);
        // Converts 100 dp to pixels using the physical horizontal density. For example, an xdpi of
        // 320 gives 200 px, which is the column width passed to GridAutofitLayoutManager.
        int px = Math.round(100 * (getResources().getDisplayMetrics().xdpi/ 160));
        GridAutofitLayoutManager layoutManager = new GridAutofitLayoutManager(this, px);
        recyclerView.setLayoutManager(layoutManager);

        loadListObjects(true);
    }

    private void selectNewLogo() {
        Intent imageSelectIntent = new Intent();
        imageSelectIntent.setType("image/*");
        imageSelectIntent.setAction(Intent.ACTION_GET_CONTENT);
        // Wraps a get-content request for any image type in a chooser. Its result returns to
        // onActivityResult under REQUEST_PICTURE.
        startActivityForResult(Intent.createChooser(imageSelectIntent, getString(R.string.select_picture_chooser)), REQUEST_PICTURE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_logochooser, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;

        switch (item.getItemId()) {
            case R.id.action_menu_add:
                selectNewLogo();
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }

        return retVal;
    }

    @Override
    protected List<Logo> getItemsFromJSON(JSONObject data) {
        List<Logo> list;
        try {
            JSONArray logosArray = data.getJSONArray("logo_list");
            list = new ArrayList<>();
            for(int i=0; i<logosArray.length(); i++) {
                JSONObject oneLogoJSONObject = logosArray.getJSONObject(i);
                Logo oneLogo = new Logo();
                Boolean objectParseSuccess = oneLogo.loadJSON(oneLogoJSONObject);
                list.add(oneLogo);
                if (!objectParseSuccess){
                    return null;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            list = null;
        }
        return list;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_PICTURE && resultCode == RESULT_OK) {
            //crop the picked image to a square
            Uri selectedImgURI = data.getData();
            CropImage.activity(selectedImgURI)
                    .setAspectRatio(1, 1)
                    .start(this);
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();
                try {
                    Bitmap logoBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), resultUri);
                    // The square crop is scaled to the 300 by 300 box before upload. An
                    // IOException while reading it shows the upload-error alert.
                    logoBitmap = resizeBitmap(logoBitmap, 300, 300);
                    this.uploadLogo(logoBitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                    showUploadError();
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                result.getError();
                showUploadError();
            }
        }
    }

    private void uploadLogo(final Bitmap logoBitmap) {
        // The first call shows progress and an upload progress bar. The second call, made inside
        // its reply, turns both off.
        uploadFileNameServerCommunication = new ServerCommunication(this);
        uploadFileNameServerCommunication.mShowUploadProgressBar = true;
        uploadFileNameServerCommunication.mShowProgress = true;

        // Asks the server for a one-off upload target. The multipart upload starts only from this
        // call's reply, so the two requests run strictly in order.
        uploadFileNameClient = uploadFileNameServerCommunication.call("logo-get-upload-url", new OnCommunicationReady() {
            @Override
            public void onReady(JSONObject data) {
                if (data.has("upload_url")) {
                    try {
                        final String uploadURL = data.getString("upload_url");
                        uploadServerCommunication = new ServerCommunication(LogoChooserActivity.this);
                        uploadServerCommunication.mShowUploadProgressBar = false;
                        uploadServerCommunication.mShowProgress = false;

                        Map<String, Bitmap> uploadBitmaps = new HashMap<>();
                        // The map key "logo" names the multipart part that carries the bitmap.
                        uploadBitmaps.put("logo", logoBitmap);

                        uploadClient = uploadServerCommunication.multipartUploadToURL(uploadURL, new OnCommunicationReady() {
                            @Override
                            public void onReady(JSONObject data) {
                                Log.d("Upload", "upload OK");
                                // Reloads from the first page so the newly uploaded logo appears
                                // in the grid.
                                loadListObjects(true);
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                super.onError(errorCode, errorMessage);
                                showUploadError();
                            }

                            @Override
                            public void onProgress(long bytesWritten, long totalSize) {
                                super.onProgress(bytesWritten, totalSize);
                            }
                        }, null, null, uploadBitmaps);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showUploadError();
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                super.onError(errorCode, errorMessage);
                showUploadError();
            }
        }, "");
    }

    private void showUploadError() {
        Helpers.showAlert(LogoChooserActivity.this, getString(R.string.err_could_not_upload_logo), getString(R.string.button_ok));
    }


    /**
     * Scales to fit the limits while keeping the aspect ratio; non-positive limits return the
     * image unchanged. When maxWidth is not greater than maxHeight, width is fixed at maxWidth and
     * height is maxWidth divided by the ratio. With 300 by 300 a 900x900 crop becomes 300x300, a
     * 600x400 image becomes 300x200, and a 100x100 image is scaled up to 300x300. When maxWidth is
     * greater, height is fixed instead.
     */
    private static Bitmap resizeBitmap(Bitmap image, int maxWidth, int maxHeight) {
        if (maxHeight > 0 && maxWidth > 0) {
            int width = image.getWidth();
            int height = image.getHeight();
            float ratioBitmap = (float) width / (float) height;
            float ratioMax = (float) maxWidth / (float) maxHeight;

            int finalWidth = maxWidth;
            int finalHeight = maxHeight;
            if (ratioMax > 1) {
                finalWidth = (int) ((float)maxHeight * ratioBitmap);
            } else {
                finalHeight = (int) ((float)maxWidth / ratioBitmap);
            }
            image = Bitmap.createScaledBitmap(image, finalWidth, finalHeight, true);
            return image;
        } else {
            return image;
        }
    }
}
