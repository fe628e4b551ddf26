/*
 * Shows a four-page swipeable intro, each page with a background image and a caption, advances it
 * automatically, and offers buttons that open registration or the login screen. A Handler started
 * in onResume ticks every 100 ms and counts down delayTimeout. The pager's scroll listener resets
 * that countdown on any movement, so a manual swipe restarts the wait. onPause removes the pending
 * tick and nulls the handler, which also stops the tick from posting itself again. The inner
 * adapter decodes each page's bitmap when the pager creates the page and detaches its drawables
 * when the pager destroys it.
 */
package com.sylera.geegjob;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylera.geegjob.helpers.Helpers;
import com.sylera.geegjob.helpers.OnSingleClickListener;

public class IntroActivity extends Activity {

    /**
     * Background images, one per page in display order. Its length sets the page count, so
     * introTexts needs at least as many entries, in matching order.
     */
    private int[] introResources = new int[]{
            R.drawable.intro1,
            R.drawable.intro2,
            R.drawable.intro3,
            R.drawable.intro4
    };

    private int[] introTexts = new int[]{
            R.string.intro_text1,
            R.string.intro_text2,
            R.string.intro_text3,
            R.string.intro_text4
    };

    /**
     * Tick period and per-page wait: 2500 / 100 gives 25 ticks before the pager moves on.
     */
    private static final int heartBeatIntervalms = 100;
    private static final int introSlideDelayms = 2500;

    /**
     * Counts down by heartBeatIntervalms on each tick. It is shared by the tick runnable and the
     * scroll listener, and both run on the main thread.
     */
    private int delayTimeout = introSlideDelayms;

    private LayoutInflater inflater;
    private ViewPager viewPager;
    private Handler moveHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requests fullscreen before the content view is set; onStart repeats the request each
        // time the activity becomes visible.
        hideStatus();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        TextView loginRegisterButton = findViewById(R.id.loginRegisterButton);
        loginRegisterButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                Intent i = new Intent();
                i.setClass(IntroActivity.this, RegistrationActivity.class);
                startActivity(i);
            }
        });

        TextView loginAsAdvertiserButton = findViewById(R.id.loginAsAdvertiserButton);
        loginAsAdvertiserButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                loginAsAdvertiser();
            }
        });

        inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        viewPager = findViewById(R.id.image_switcher);

        ImagePagerAdapter adapter = new ImagePagerAdapter();

        viewPager.setAdapter(adapter);
        // Keeps up to two pages on either side of the current one alive, so moving by one page
        // among four rarely needs a fresh decode in instantiateItem.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Fires for manual swipes and for the animated setCurrentItem in the tick alike,
                // so every movement restarts the full 2500 ms wait.
                delayTimeout = introSlideDelayms;
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Creates a fresh Handler on each resume; together with the cleanup in onPause, only one
        // tick chain is live after resuming.
        startScrollerHandler();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops the pending tick, so the chain a later resume starts is the only one.
        moveHandler.removeCallbacksAndMessages(null);
        moveHandler = null;
    }

    @Override
    protected void onStart() {
        hideStatus();
        super.onStart();
    }

    protected void hideStatus() {
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
    }

    private void startScrollerHandler(){
        moveHandler = new Handler();
        moveHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int currentItemPosition = viewPager.getCurrentItem();
                // Example: starting at 2500, the 25th tick brings the count to 0, the page
                // advances and the count restarts at 2500.
                delayTimeout -= heartBeatIntervalms;
                if(delayTimeout<=0){
                    delayTimeout = introSlideDelayms;
                    // Stops at the last page instead of wrapping; ticks keep running there but
                    // change nothing.
                    if(currentItemPosition < viewPager.getAdapter().getCount()-1){
                        viewPager.setCurrentItem(currentItemPosition + 1, true);
                    }
                }
                // Posts itself again to keep the chain going; the null check ends the chain once
                // onPause has cleared the field.
                if(moveHandler!=null){
                    moveHandler.postDelayed(this, heartBeatIntervalms);
                }
            }
        }, heartBeatIntervalms);

    }

    /**
     * Opens LoginActivity in job-seeker mode. It takes a View so it has a click-handler signature,
     * and the View is not used.
     */
    public void loginAsJobseeker(View v){
        Intent i = new Intent();
        i.setClass(this, LoginActivity.class);
        i.putExtra("isAdvertiserLogin", false);
        startActivity(i);

    }

    /**
     * Same as loginAsJobseeker but with isAdvertiserLogin true; onCreate wires it to the
     * advertiser button.
     */
    public void loginAsAdvertiser(){
        Intent i = new Intent();
        i.setClass(this, LoginActivity.class);
        i.putExtra("isAdvertiserLogin", true);
        startActivity(i);
    }

    /**
     * Builds each page on demand from the parallel resource arrays. Each page view is also its own
     * key object, which isViewFromObject compares by identity.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return introResources.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view==o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = LayoutInflater.from(IntroActivity.this).inflate(R.layout.intro_page, container, false);
            ImageView imageView = itemView.findViewById(R.id.bgImage);

            BitmapDrawable bitmapDrawable = (BitmapDrawable) imageView.getDrawable();
            if (bitmapDrawable != null && bitmapDrawable.getBitmap().isRecycled()) {
                bitmapDrawable.getBitmap().recycle();
            }

            Runtime.getRuntime().gc();

            imageView.setImageBitmap(Helpers.decodeSampledBitmapFromResource(getResources(),introResources[position], 500, 500));
            TextView introTextView = itemView.findViewById(R.id.introText);
            // A -1 entry in introTexts leaves the caption empty instead of looking up a string.
            if(introTexts[position] == -1){
                introTextView.setText(null);
            } else {
                introTextView.setText(getResources().getString(introTexts[position]));
            }
            // The page is attached to the container before it is returned, and the returned view
            // is the key the pager later hands to destroyItem.
            container.addView(itemView);

            return itemView;
        }

        @Override
        public void destroyItem (ViewGroup container, int position, Object object){
            // Removes the page, then walks it to detach background drawable callbacks and empty
            // every nested group.
            container.removeView((ViewGroup) object);
            unbindDrawables((View) object);
        }

        /**
         * Recursive: clears this view's background callback, then handles each child, then removes
         * the children of a group.
         */
        private void unbindDrawables(View view) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                ((ViewGroup) view).removeAllViews();
            }
        }
    }
}
