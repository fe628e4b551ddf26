/*
 * Robolectric checks of the launcher activity: each case builds and sets it up, expects it to be
 * finishing already, and reads which screen it started, which depends on whether the default
 * preferences hold a session_id.
 */
package com.sylera.geegjob;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launch job: the launcher entry routes by the stored session. */
public class MainActivityTest extends AppTest {

    /**
     * The launcher only forwards, so it must finish during setup; the returned intent is the next
     * activity it asked to start.
     */
    private Intent launch() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(a.isFinishing());
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void noSessionOpensIntro() {
        assertEquals(IntroActivity.class.getName(), launch().getComponent().getClassName());
        Robolectric.buildActivity(IntroActivity.class).setup();
    }

    @Test
    public void storedSessionOpensMainContent() {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.sylera.geeg.default_values", Context.MODE_PRIVATE)
                .edit().putString("session_id", "s1").commit();
        assertEquals(MainContentActivity.class.getName(), launch().getComponent().getClassName());
    }
}
