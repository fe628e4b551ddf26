/*
 * Hosts a WebBrowserFragment that shows the URL from the "urlToLoad" extra, with the action bar
 * set according to the "shouldUpdateTitle" extra. The fragment is tagged so that, when the
 * activity is recreated, the existing one is found instead of a second one being added.
 */
package com.sylera.geegjob;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

public class WebBrowserActivity
        extends AppCompatActivity
{
    private Fragment browserFragment;
    private boolean shouldUpdateTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();
        browserFragment = fm.findFragmentByTag("browserFragmentTag");

        String urlToLoad = null;
        if (getIntent() != null)
        {
            urlToLoad = getIntent().getStringExtra("urlToLoad");
            shouldUpdateTitle = getIntent().getBooleanExtra("shouldUpdateTitle", false);
        }

        // Without title updates the bar shows the logo and the up arrow in place of a title. With
        // them, only the up arrow is added, the title stays on, and the flag is also passed to the
        // fragment.
        if (!shouldUpdateTitle)
        {
            if (getSupportActionBar() != null)
            {
                getSupportActionBar().setDisplayShowTitleEnabled(false);
                getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME);
                getSupportActionBar().setLogo(R.drawable.toolbar_logo);
                getSupportActionBar().setDisplayUseLogoEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
        else
        {
            if (getSupportActionBar() != null)
            {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        // Nothing is added when no URL was given, which leaves the screen empty.
        if ((browserFragment == null) && (urlToLoad != null))
        {
            FragmentTransaction ft = fm.beginTransaction();
            browserFragment = WebBrowserFragment.newInstance(urlToLoad, shouldUpdateTitle);
            // The transaction is kept off the back stack, so Back does not remove just the
            // fragment.
            ft.disallowAddToBackStack();
            ft.add(android.R.id.content, browserFragment,"browserFragmentTag");
            ft.commit();
        }
    }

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
