/*
 * Hosts a ResumesListFragment in selection mode so the user can pick a resume, optionally
 * preselecting one passed in through the "selectedResume" intent extra. The fragment is added
 * directly into the activity's content root under a fixed tag, and the Up button looks it up by
 * that tag. Pressing Up returns RESULT_OK with the currently selected resume, if any, and finishes
 * the activity.
 */
package com.sylera.geegjob;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.sylera.geegjob.models.Resume;

public class ResumeSelectActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true); // show back button
        }

        setTitle(R.string.title_choose_resume);

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the FragmentManager has already restored the tagged fragment, so a new
        // one is added only when none exists; otherwise a duplicate would be stacked.
        ResumesListFragment resumeFragment = (ResumesListFragment)fm.findFragmentByTag("resumeFragmentTag");
        if (resumeFragment == null) {
            FragmentTransaction ft = fm.beginTransaction();

            resumeFragment = ResumesListFragment.newInstance();
            resumeFragment.setAllowsResumeSelection(true);

            //Ha átadtak nekünk kiválasztott resume-t, azt beállítjuk válaszottnak
            if ((getIntent() != null) && (getIntent().hasExtra("selectedResume"))) {
                Resume selectedResume = (Resume)getIntent().getSerializableExtra("selectedResume");
                resumeFragment.setSelectedResume(selectedResume);
            }

            // The fragment fills android.R.id.content, so no layout of its own is set, and it is
            // kept off the back stack so that Back cannot leave an empty activity.
            ft.add(android.R.id.content, resumeFragment, "resumeFragmentTag");
            ft.disallowAddToBackStack();

            ft.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                Intent resultIntent = new Intent();
                // The selection is read from the fragment, so a resume deselected there is
                // returned as no extra at all.
                ResumesListFragment resumeFragment = (ResumesListFragment)getSupportFragmentManager().findFragmentByTag("resumeFragmentTag");
                if (resumeFragment != null) {
                    Resume selectedResume = resumeFragment.getSelectedResume();
                    if (selectedResume != null) {
                        resultIntent.putExtra("selectedResume",selectedResume);
                    }
                }
                setResult(RESULT_OK, resultIntent);
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
