/*
 * Shows a five-slide introduction in a ViewPager with a row of dot indicators and Skip, Next and
 * login buttons. A page-change listener redraws the dots and sets which buttons are visible for
 * each slide. Next moves forward one slide at a time. On the last slide it finishes if both
 * location permissions are granted, or requests them with code 1, and onRequestPermissionsResult
 * then finishes whatever the outcome. Back either finishes or opens MainActivity, depending on
 * AppUtils.isBaseActivity checks. The inner pager adapter builds each slide from three parallel
 * arrays indexed by position.
 */
package com.elvomex.runnincity.Activity;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvomex.runnincity.R;
import com.elvomex.runnincity.Util.AppUtils;
import com.elvomex.runnincity.Util.ScreenUtils;

import de.hdodenhof.circleimageview.CircleImageView;



public class IntroSliderActivity extends AppCompatActivity
{
    private final static String TAG = "IntroSliderActivity";
    /**
     * This listener is created with the activity but only fires once the adapter is attached in
     * onCreate, after btnSkip and loginBtn are assigned. Each page change redraws the dots for the
     * new position and resets the visibility of both buttons.
     */
    ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener()
    {
        @Override
        public void onPageSelected(int position)
        {
            addBottomDots(position);

            // Skip is hidden on the first slide only; from slide index 1 onward it is shown.
            if (position == 0) {
                btnSkip.setVisibility(View.GONE);
            } else {
                btnSkip.setVisibility(View.VISIBLE);
            }

            // The login button is only offered on the fourth slide when opened from the navigation
            if (position == 3) {
                if (getIntent().getBooleanExtra("fromNavigation", false)) {
                    loginBtn.setVisibility(View.VISIBLE);
                } else {
                    loginBtn.setVisibility(View.GONE);
                }
            } else {
                loginBtn.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
    };
    private ViewPager viewPager;
    private IntroductionSliderPager mIntroSliderPager;
    private LinearLayout dotsLayout;
    /**
     * Rebuilt on every page change by addBottomDots; it holds five views to match the five slides.
     */
    private TextView[] dots;
    private Button btnSkip, btnNext,loginBtn;
    private ActivityManager activityManager;
    private RelativeLayout logoContainer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // From API 21 the layout extends under the status bar.
        if (Build.VERSION.SDK_INT >= 21){

            View decorView =getWindow().getDecorView();

            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        setContentView(R.layout.activity_slider_intro_screen);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        dotsLayout = (LinearLayout) findViewById(R.id.layoutDots);
        btnSkip = (Button) findViewById(R.id.btn_skip);
        btnNext = (Button) findViewById(R.id.btn_next);
        activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        loginBtn = (Button) findViewById(R.id.BTN_LogIn);
        logoContainer = (RelativeLayout) findViewById(R.id.logo_container);

        // onPageSelected does not fire for the starting page, so the dots for page 0 are drawn
        // here.
        addBottomDots(0);

        changeStatusBarColor();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The top margin equals ScreenUtils.getStatusBarHeight(). It offsets the full-screen
        // layout flags set above, so the logo is not drawn under the status bar.
        params.setMargins(0,ScreenUtils.getStatusBarHeight(),0,0);
        logoContainer.setLayoutParams(params);

        mIntroSliderPager = new IntroductionSliderPager(this);
        viewPager.setAdapter(mIntroSliderPager);

        viewPager.addOnPageChangeListener(viewPagerPageChangeListener);

        btnSkip.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // getItem(1) is the index after the current page. On slides 0 to 3 it is 1 to 4,
                // and the pager moves there. On the last slide (index 4) it is 5, the page count,
                // so the location permission branch runs instead.
                int current = getItem(1);
                if (current < 5)
                {
                    viewPager.setCurrentItem(current);
                }
                else if (current == 5) {
                    if (ContextCompat.checkSelfPermission(IntroSliderActivity.this,
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(IntroSliderActivity.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        // Both fine and coarse location must already be granted to leave directly.
                        finish();
                    } else {
                        // Permissions are requested with code 1, which onRequestPermissionsResult
                        // handles. Below API 23, with a permission missing, this click has no
                        // effect.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            ActivityCompat.requestPermissions(IntroSliderActivity.this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                            Manifest.permission.ACCESS_COARSE_LOCATION},
                                    1);
                        }
                    }
                }
            }
        });

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent goToLogIn = new Intent(IntroSliderActivity.this, LogInActivity.class);
                // The extra tells LogInActivity it was opened from this carousel. This activity is
                // not finished here, so it stays on the back stack.
                goToLogIn.putExtra("idCaller", "CALL_FROM_CAROUSSEL");
                startActivity(goToLogIn);

            }
        });


    }

    @Override
    public void onBackPressed() {

        // When AppUtils.isBaseActivity returns true for MainActivity, back simply finishes.
        // Otherwise launchHomeScreen decides whether MainActivity must be started.
        if (AppUtils.isBaseActivity("MainActivity", activityManager)) {
            finish();
        } else {
            launchHomeScreen();
        }
    }




    private void addBottomDots(int position) {
        // A new array of five bullets is built on every call, matching the five slides. position
        // must be 0 to 4 because it indexes both color arrays and dots.
        dots = new TextView[5];


        // Colors depend on the page. On page 2, every dot takes colorsInactive[2] and dot 2 then
        // takes colorsActive[2], so each resource array needs at least five entries.
        int[] colorsActive = getResources().getIntArray(R.array.array_dot_active);
        int[] colorsInactive = getResources().getIntArray(R.array.array_dot_inactive);

        // Old dots are removed first so that repeated calls do not append more views.
        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++)
        {
            dots[i] = new TextView(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From API 24 the flagged overload is used, and older versions fall back to the
                // single-argument form. Both parse the HTML entity into a bullet character.
                dots[i].setText(Html.fromHtml("&#8226;", Html.FROM_HTML_MODE_LEGACY));
            } else {
                dots[i].setText(Html.fromHtml("&#8226;"));
            }
            dots[i].setTextSize(35);
            dots[i].setTextColor(colorsInactive[position]);
            dotsLayout.addView(dots[i]);
        }

        if (dots.length > 0)
            dots[position].setTextColor(colorsActive[position]);
    }


    private int getItem(int i) {
        // Returns the pager's current index offset by i. The result is not clamped, so callers
        // compare it against the page count.
        return viewPager.getCurrentItem() + i;
    }


    private void launchHomeScreen() {
        // Unless RouteListActivity is reported as the base activity, MainActivity is started with
        // FLAG_ACTIVITY_CLEAR_TOP, which closes any activities above an existing MainActivity in
        // the task. This activity finishes in both branches.
        if (!AppUtils.isBaseActivity("RouteListActivity", (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE))) {
            Intent intenthHome = new Intent(this, MainActivity.class);
            intenthHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intenthHome);
            finish();
        } else {
            finish();
        }
    }


    private void changeStatusBarColor()
    {
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = this.getWindow();
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for setStatusBarColor to take effect.
            // The transparent bar lets the full-screen layout show through.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        String permissionDenied = getApplicationContext().getResources().getString(R.string.PERMISSION_MISSING);
        String permissionReturnedMessage = getApplicationContext().getResources().getString(R.string.ERROR_LOCALISATION_PERMISSION);

        switch (requestCode)
        {
            // Request code 1 comes from the Next button. The activity finishes whatever
            // grantResults holds, so a denial also ends the intro.
            case 1:
                finish();
                break;
        }

    }


    /**
     * This is an inner, non-static class so that its field initializers can call the activity's
     * getString. The three arrays are parallel and indexed by page position, and getCount follows
     * the length of slides_picto, which is five.
     */
    public class IntroductionSliderPager extends PagerAdapter
    {
        private LayoutInflater layoutInflater;
        private Context context;
        public int[] slides_picto = {
                R.drawable.caroussel1,
                R.drawable.caroussel2,
                R.drawable.caroussel3,
                R.drawable.caroussel4,
                R.drawable.caroussel_need_location
        };
        public String[] slides_title = {
                getString(R.string.TITLE_INTRO_ROUTES),
                getString(R.string.TITLE_INTRO_DIRECTION),
                getString(R.string.TITLE_INTRO_AUDIOGUIDE),
                getString(R.string.TITLE_INTRO_STATS),
                getString(R.string.TITLE_INTRO_LOCATION)
        };
        public String[] slides_description = {
                getString(R.string.TITLE_DESCRIPTION_ROUTES),
                getString(R.string.TITLE_DESCRIPTION_DIRECTION),
                getString(R.string.TITLE_DESCRIPTION_AUDIOGUIDE),
                getString(R.string.TITLE_DESCRIPTION_STATS),
                getString(R.string.TITLE_DESCRIPTION_LOCATION)
        };

        public IntroductionSliderPager(Context context) {
            this.context = context;
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The inflater is obtained from the activity on each call.
            layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The view is inflated without attaching so it can be added explicitly below. The
            // returned view is itself the page key that isViewFromObject and destroyItem compare
            // against.
            View view = layoutInflater.inflate(R.layout.layout_introduction_caroussel, container, false);
            CircleImageView img_Slide = (CircleImageView) view.findViewById(R.id.IMG_Carroussel_intro);
            TextView title = (TextView) view.findViewById(R.id.TXT_Title_Carroussel_Intro);
            TextView description = (TextView) view.findViewById(R.id.TXT_Description_Carroussel_Intro);

            img_Slide.setImageResource(slides_picto[position]);
            title.setText(slides_title[position]);
            description.setText(slides_description[position]);

            container.addView(view);

            return view;
        }

        @Override
        public int getCount() {
            return slides_picto.length;
        }


            @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            // Removes a page the pager no longer keeps, the counterpart of addView in
            // instantiateItem.
            container.removeView(view);
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }
    }

}
