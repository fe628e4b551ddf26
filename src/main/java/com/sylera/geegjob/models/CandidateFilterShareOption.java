/*
 * Describes the fixed set of candidate filters ("not_evaluated", "ok", "x", "maybe"). Each option
 * pairs the request string sent to the server with a localized label and a drawable id.
 * allFilterShareOptions builds a fresh list of all four on every call. The two static preference
 * methods store a chosen subset in a named SharedPreferences file as JSON of the form
 * {"optionStrings":[...]} under the key "optionStrings". They rebuild that subset by matching
 * request strings against the full list. equals and hashCode use only the request string, so
 * options built in separate calls compare equal and can be found by list lookups.
 */
package com.sylera.geegjob.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.sylera.geegjob.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CandidateFilterShareOption implements Serializable {
    private String APIRequestString;
    private String filterName;
    /**
     * -1 means the option has no image; every other value is a drawable resource id.
     */
    private Integer imageResource = -1;

    /**
     * Returns new instances in a fixed order: not evaluated, ok, x, maybe. Labels are resolved
     * from ctx on each call, so they follow the current locale.
     */
    public static List<CandidateFilterShareOption> allFilterShareOptions(Context ctx) {
        List allOptions = new ArrayList<CandidateFilterShareOption>();

        CandidateFilterShareOption notEvaluatedShareOption = new CandidateFilterShareOption();
        notEvaluatedShareOption.setAPIRequestString("not_evaluated");
        notEvaluatedShareOption.setFilterName(ctx.getString(R.string.candidate_filter_not_yet_evaluated));
        // The not-evaluated option explicitly keeps the -1 "no image" marker.
        notEvaluatedShareOption.setImageResource(-1);
        allOptions.add(notEvaluatedShareOption);

        CandidateFilterShareOption yesEvaluatedShareOption = new CandidateFilterShareOption();
        yesEvaluatedShareOption.setAPIRequestString("ok");
        yesEvaluatedShareOption.setFilterName(ctx.getString(R.string.candidate_filter_yes_evaluated));
        yesEvaluatedShareOption.setImageResource(R.drawable.large_ok);
        allOptions.add(yesEvaluatedShareOption);

        CandidateFilterShareOption noEvaluatedShareOption = new CandidateFilterShareOption();
        noEvaluatedShareOption.setAPIRequestString("x");
        noEvaluatedShareOption.setFilterName(ctx.getString(R.string.candidate_filter_no_evaluated));
        noEvaluatedShareOption.setImageResource(R.drawable.large_no);
        allOptions.add(noEvaluatedShareOption);

        CandidateFilterShareOption maybeEvaluatedShareOption = new CandidateFilterShareOption();
        maybeEvaluatedShareOption.setAPIRequestString("maybe");
        maybeEvaluatedShareOption.setFilterName(ctx.getString(R.string.candidate_filter_maybe_evaluated));
        maybeEvaluatedShareOption.setImageResource(R.drawable.large_maybe);
        allOptions.add(maybeEvaluatedShareOption);

        return allOptions;
    }

    public String getAPIRequestString() {
        return APIRequestString;
    }

    public void setAPIRequestString(String APIRequestString) {
        this.APIRequestString = APIRequestString;
    }

    public Integer getImageResource() {
        return imageResource;
    }

    public void setImageResource(Integer imageResource) {
        this.imageResource = imageResource;
    }

    public String getFilterName() {
        return filterName;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CandidateFilterShareOption that = (CandidateFilterShareOption) o;

        // Compares request strings only, so label and image are ignored. Calling this on an option
        // whose request string is null throws NullPointerException.
        return APIRequestString.equals(that.APIRequestString);
    }

    /**
     * Returns an empty list when the key is missing or the stored text is not valid JSON. The
     * result follows the order of allFilterShareOptions, not the stored order: stored
     * ["maybe","ok"] gives [ok, maybe]. Stored strings that match no option are ignored, and
     * duplicates yield one option because each option is tested once.
     */
    public static List<CandidateFilterShareOption> filteredOutCandidateFilterShareOptionsFromPreferences(Context ctx, String preferenceName) {
        List filteredOutOptions = new ArrayList<CandidateFilterShareOption>();
        List<String> filteredOutAPINames = new ArrayList<>();

        SharedPreferences prefs = ctx.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        String filteredOutIDsString = prefs.getString("optionStrings", null);
        if (filteredOutIDsString != null) {
            try {
                JSONObject filteredOutIDsJSON = new JSONObject(filteredOutIDsString);
                JSONArray filteredOutIDsJSONArray = filteredOutIDsJSON.getJSONArray("optionStrings");
                for(int i = 0; i < filteredOutIDsJSONArray.length(); i++) {
                    String currentFilterAPIString = filteredOutIDsJSONArray.getString(i);
                    filteredOutAPINames.add(currentFilterAPIString);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        for (CandidateFilterShareOption oneOption : CandidateFilterShareOption.allFilterShareOptions(ctx)) {
            if (filteredOutAPINames.contains(oneOption.getAPIRequestString())) {
                filteredOutOptions.add(oneOption);
            }
        }

        return filteredOutOptions;
    }

    /**
     * Stores only the request strings, so labels and images are rebuilt from resources on the next
     * read.
     */
    public static void savePreferenceContents(Context ctx, String preferenceName, List<CandidateFilterShareOption> filteredOutOptions) {
        List<String> filteredOutAPINames = new ArrayList<>();
        for (CandidateFilterShareOption oneOption: filteredOutOptions) {
            filteredOutAPINames.add(oneOption.getAPIRequestString());
        }

        SharedPreferences filterPreferences = ctx.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = filterPreferences.edit();
        JSONObject optionStringsJSONObject = new JSONObject();
        // An empty selection removes the key instead of storing an empty array, so the next read
        // gives the same empty list as when nothing was ever saved.
        if (filteredOutAPINames.size() == 0) {
            editor.remove("optionStrings");
            editor.apply();
        }
        else {
            JSONArray idsArray = new JSONArray(filteredOutAPINames);
            try {
                optionStringsJSONObject.put("optionStrings", idsArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            editor.putString("optionStrings", optionStringsJSONObject.toString());
            // apply() updates the in-memory preferences at once and writes them to disk in the
            // background.
            editor.apply();
        }
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals by hashing only the request string; a null request string
        // throws NullPointerException.
        return APIRequestString.hashCode();
    }
}
