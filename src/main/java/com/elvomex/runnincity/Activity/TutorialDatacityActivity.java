/*
 * Runs a swipeable tutorial of six slides, picking the language variant of the slides from the
 * LOCALISATION string resource and falling back to English. onCreate logs an analytics event, lays
 * the content out behind a transparent status bar and builds the slide array before the pager and
 * dots use it. Each page change rebuilds the dot indicator and shows the start button only on the
 * last slide. Both the start button and the back key go through launchHomeScreen, which either
 * opens MainActivity or just finishes.
 */
package com.elvomex.runnincity.Activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.elvomex.runnincity.R;
import com.elvomex.runnincity.Util.AppUtils;

public class TutorialDatacityActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private MyViewPagerAdapter myViewPagerAdapter;
    private LinearLayout dotsLayout;
    /**
     * Rebuilt on each page change, one TextView per slide.
     */
    private TextView[] dots;
    /**
     * Slide layout ids; its length sets both the pager's page count and the number of dots.
     */
    private int[] layouts;
    private Button dataCityCommencer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtain the FirebaseAnalytics instance.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Logs the tutorial event with no parameters each time the activity is created.
        mFirebaseAnalytics.logEvent("tuto_datacity_paris", null);

        // Check if we're running on Android 5.0 or higher
        if (Build.VERSION.SDK_INT >= 21) {
            // Apply changes
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        // The fullscreen layout flags above are set before the content view is attached.
        setContentView(R.layout.tutorial_datacity_screen_slider);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        dotsLayout = (LinearLayout) findViewById(R.id.layoutDots);
        dataCityCommencer = (Button) findViewById(R.id.BTN_DataCityCommencer);

        // The start button is only visible on the last slide, per addBottomDots.
        dataCityCommencer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchHomeScreen();
            }
        });

        // layouts of all welcome sliders
        switch (getString(R.string.LOCALISATION)) {
            // Slides 1 and 6 are shared by every language; only slides 2 to 5 differ.
            case "EN":
                layouts = new int[]{
                        R.layout.tutorial_datacity_1,
                        R.layout.tutorial_datacity_2_en,
                        R.layout.tutorial_datacity_3_en,
                        R.layout.tutorial_datacity_4_en,
                        R.layout.tutorial_datacity_5_en,
                        R.layout.tutorial_datacity_6};

                break;
            case "FR":
                layouts = new int[]{
                        R.layout.tutorial_datacity_1,
                        R.layout.tutorial_datacity_2_fr,
                        R.layout.tutorial_datacity_3_fr,
                        R.layout.tutorial_datacity_4_fr,
                        R.layout.tutorial_datacity_5_fr,
                        R.layout.tutorial_datacity_6};
                break;
            case "IT":
                layouts = new int[]{
                        R.layout.tutorial_datacity_1,
                        R.layout.tutorial_datacity_2_it,
                        R.layout.tutorial_datacity_3_it,
                        R.layout.tutorial_datacity_4_it,
                        R.layout.tutorial_datacity_5_it,
                        R.layout.tutorial_datacity_6};
                break;
            case "ES":
                layouts = new int[]{
                        R.layout.tutorial_datacity_1,
                        R.layout.tutorial_datacity_2_es,
                        R.layout.tutorial_datacity_3_es,
                        R.layout.tutorial_datacity_4_es,
                        R.layout.tutorial_datacity_5_es,
                        R.layout.tutorial_datacity_6};
                break;
            case "DE":
                layouts = new int[]{
                        R.layout.tutorial_datacity_1,
                        R.layout.tutorial_datacity_2_de,
                        R.layout.tutorial_datacity_3_de,
                        R.layout.tutorial_datacity_4_de,
                        R.layout.tutorial_datacity_5_de,
                        R.layout.tutorial_datacity_6};

                break;
            // Any other LOCALISATION value uses the English slides.
            default:
                layouts = new int[]{
                        R.layout.tutorial_datacity_1,
                        R.layout.tutorial_datacity_2_en,
                        R.layout.tutorial_datacity_3_en,
                        R.layout.tutorial_datacity_4_en,
                        R.layout.tutorial_datacity_5_en,
                        R.layout.tutorial_datacity_6};

                break;

        }

        // adding bottom dots
        addBottomDots(0);

        // making notification bar transparent
        changeStatusBarColor();

        // The adapter reads layouts, so it is created only after the switch has filled that array.
        myViewPagerAdapter = new MyViewPagerAdapter();
        viewPager.setAdapter(myViewPagerAdapter);
        viewPager.addOnPageChangeListener(viewPagerPageChangeListener);
    }

    //  viewpager change listener
    ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {

        // Called on swipes as well as programmatic page changes, keeping dots and button in step.
        @Override
        public void onPageSelected(int position) {
            addBottomDots(position);
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    };


    /**
     * Back does not step through slides; it leaves the tutorial the same way the start button
     * does.
     */
    @Override
    public void onBackPressed() {
        launchHomeScreen();
    }

    /**
     * Clears and recreates every dot on each call instead of recoloring the existing ones.
     */
    private void addBottomDots(int currentPage) {

        // show the start button on the last page only
        if (currentPage == layouts.length - 1) {

            dataCityCommencer.setVisibility(View.VISIBLE);
        } else {

            dataCityCommencer.setVisibility(View.INVISIBLE);
        }

        // Example: with 6 layouts the button shows only when currentPage is 5.
        dots = new TextView[layouts.length];

        // Both color arrays are indexed by page, so each needs at least as many entries as there
        // are slides; the whole indicator changes color as the page changes.
        int[] colorsActive = getResources().getIntArray(R.array.array_datacity_dot_active);
        int[] colorsInactive = getResources().getIntArray(R.array.array_datacity_dot_inactive);

        // Removing the old dots first keeps the layout at exactly layouts.length children.
        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            // API 24 and up use the flags overload of Html.fromHtml, since the single-argument
            // form is deprecated there.
            if (Build.VERSION.SDK_INT >= 24) {
                dots[i].setText(Html.fromHtml("&#8226;", Html.FROM_HTML_MODE_LEGACY));
            } else {
                dots[i].setText(Html.fromHtml("&#8226;"));
            }
            dots[i].setTextSize(35);
            // Every dot starts in the current page's inactive color; only the current dot is
            // recolored below.
            dots[i].setTextColor(colorsInactive[currentPage]);
            dotsLayout.addView(dots[i]);
        }

        // Guards against an empty layouts array, where dots[currentPage] would not exist.
        if (dots.length > 0)
            dots[currentPage].setTextColor(colorsActive[currentPage]);
    }

    private int getItem(int i) {
        return viewPager.getCurrentItem() + i;
    }

    /**
     * Decides where to go by asking AppUtils whether MainActivity or RouteListActivity is the base
     * activity of the task.
     */
    private void launchHomeScreen() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // if neither MainActivity nor RouteListActivity is the base activity, start MainActivity.
        if (!AppUtils.isBaseActivity("MainActivity", activityManager) && !AppUtils.isBaseActivity("RouteListActivity", activityManager)) {


            // Neither is at the base, so MainActivity is started first and the tutorial then
            // finishes.
            startActivity(new Intent(TutorialDatacityActivity.this, MainActivity.class));
            finish();
        } else {
            // An existing MainActivity or RouteListActivity is below, so finishing returns to it.
            finish();
        }

    }

    /**
     * Making notification bar transparent
     */
    private void changeStatusBarColor() {
        // Status bar color can only be set from Lollipop (API 21) onward; older versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * View pager adapter
     */
    public class MyViewPagerAdapter extends PagerAdapter {
        /**
         * Refreshed from the system service on each instantiateItem call.
         */
        private LayoutInflater layoutInflater;

        public MyViewPagerAdapter() {
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflates with attachToRoot false and adds the view explicitly, so the returned view
            // is the same object the pager later passes to destroyItem.
            View view = layoutInflater.inflate(layouts[position], container, false);
            container.addView(view);

            return view;
        }

        @Override
        public int getCount() {
            return layouts.length;
        }

        /**
         * The inflated view itself is the page key, so identity comparison is enough.
         */
        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }


        /**
         * Removes the page view the pager no longer keeps; it is inflated again if the user swipes
         * back.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }
    }

}
