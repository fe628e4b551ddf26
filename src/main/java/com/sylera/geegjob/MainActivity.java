/*
 * Routes the app at launch. It reads session_id from the default_values preferences, which
 * LoginActivity writes after a successful login. If a session is present it opens
 * MainContentActivity, otherwise IntroActivity, and then it finishes itself so it does not stay in
 * the back stack.
 */
package com.sylera.geegjob;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //check if a session exists
        SharedPreferences settings = getSharedPreferences("com.sylera.geeg.default_values", MODE_PRIVATE);
        String savedSessionID = settings.getString("session_id", null);

        if (savedSessionID == null) {
            Intent introActivity = new Intent(this, IntroActivity.class);
            startActivity(introActivity);
        } else {
            Intent mainContentActivity = new Intent(this, MainContentActivity.class);
            startActivity(mainContentActivity);
        }

        finish();
    }
}
