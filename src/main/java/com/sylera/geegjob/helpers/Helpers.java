package com.sylera.geegjob.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers shared by the screens and the models.
 */
public class Helpers {

    /**
     * Server date-times, e.g. "2016-01-12 14:54:10", in UTC. Parsed values are shown with
     * formatters in the device's zone.
     */
    public static final DateTimeFormatter serverDateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withLocale(Locale.US).withZone(DateTimeZone.UTC);

    /**
     * Server date-times with milliseconds, e.g. "2016-01-12 14:54:10.123", in UTC.
     */
    public static final DateTimeFormatter serverDateWithMillisecondsTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS").withLocale(Locale.US).withZone(DateTimeZone.UTC);

    /**
     * Medium date with short time, in the device's default zone fixed at class load.
     */
    public static final DateTimeFormatter premiumUntildisplayDateFormatter = DateTimeFormat.forStyle("MS").withZone(DateTimeZone.getDefault());

    private static final String TAG = "Helpers";

    /**
     * A dialog with the message and one button that dismisses it. A dialog needs an Activity
     * window, so for any other context (e.g. the Application, used for silent background calls)
     * the message is only logged.
     */
    public static void showAlert(Context context, String message, String buttonText) {
        if (!(context instanceof Activity)) {
            Log.w(TAG, "Alert without an Activity: " + message);
            return;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * The value of key as a string (numbers and booleans as their text). A JSON null gives null.
     * A missing key throws JSONException, like JSONObject.getString.
     */
    public static String getStringFromJSONObject(JSONObject jsonObject, String key) throws JSONException {
        if (jsonObject.isNull(key) && jsonObject.has(key)) {
            return null;
        }
        return jsonObject.getString(key);
    }

    /**
     * A copy of the array without the element at index. An index outside the array gives an
     * unchanged copy.
     */
    public static JSONArray removeFromJSONArray(JSONArray jsonArray, int index) {
        JSONArray result = new JSONArray();
        for (int i = 0; i < jsonArray.length(); i++) {
            if (i != index) {
                result.put(jsonArray.opt(i));
            }
        }
        return result;
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /**
     * Moves focus to the view and, when it took the focus, opens the soft keyboard.
     */
    public static void requestFocus(Activity activity, View view) {
        if (view.requestFocus()) {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Closes the soft keyboard of the focused view, if any.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View focusedView = activity.getCurrentFocus();
        if (focusedView != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }

    /**
     * Adds permission to permissionsList when it is not granted yet. Returns false when the
     * permission is missing and the system says the user should be told why it is needed (it was
     * denied before); true otherwise.
     */
    public static boolean addPermission(Activity activity, List<String> permissionsList, String permission) {
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The first locale of the app's configuration, e.g. hu_HU.
     */
    @SuppressWarnings("deprecation")
    public static Locale getCurrentLocale(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return configuration.getLocales().get(0);
        }
        return configuration.locale;
    }

    /**
     * The lower-case file extension of the uri without the dot, e.g. "pdf". For content: uris it
     * comes from the resolver's MIME type. Never null: "" when there is none.
     */
    public static String getExtensionFromUri(Context context, Uri uri) {
        String extension = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            String mimeType = context.getContentResolver().getType(uri);
            if (mimeType != null) {
                extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            }
        } else {
            extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            if (TextUtils.isEmpty(extension) && uri.getLastPathSegment() != null) {
                // getFileExtensionFromUrl gives "" for names it does not accept (e.g. spaces).
                String lastSegment = uri.getLastPathSegment();
                int dotIndex = lastSegment.lastIndexOf('.');
                if (dotIndex >= 0) {
                    extension = lastSegment.substring(dotIndex + 1);
                }
            }
        }
        return extension == null ? "" : extension.toLowerCase(Locale.US);
    }

    /**
     * The MIME type of the uri: the resolver's for content: uris, otherwise the one of its file
     * extension. Null when unknown.
     */
    public static String getMimeType(Context context, Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return context.getContentResolver().getType(uri);
        }
        String extension = getExtensionFromUri(context, uri);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    /**
     * Seconds as minutes and seconds, e.g. 75 gives "1:15". Negative values count as 0.
     */
    public static String formatTimeInSec(int seconds) {
        int positiveSeconds = Math.max(seconds, 0);
        return String.format(Locale.US, "%d:%02d", positiveSeconds / 60, positiveSeconds % 60);
    }

    public static boolean isExternalStorageAvailableAndWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Free space usable by the app on the file system holding file, in megabytes.
     */
    public static double megabytesAvailable(File file) {
        return file.getUsableSpace() / (1024.0 * 1024.0);
    }

    /**
     * Decodes a drawable resource with the largest power-of-two subsampling that still keeps it
     * at least reqWidth x reqHeight.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
