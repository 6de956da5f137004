/*
 * Runs a first-launch introduction as a swipeable pager of four or five pages, the extra one being
 * a root-access page added when SysFile finds su. onCreate decides the page count and stores it in
 * the static pageCount, which SectionsPagerAdapter reports. IntroFragment repeats the same su
 * check so that it maps each section number to the matching layout. A page-change listener tints
 * the background, fades the tutorial during the last swipe, closes the activity on reaching the
 * final page, and sends the user back from the calibrate page until the app may write system
 * settings. RootCheckTask and CalibrationTask run their checks off the UI thread and lock swiping
 * while they run.
 */
package flar2.hbmwidget;

import android.animation.ArgbEvaluator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import flar2.hbmwidget.utils.CircleIndicator;
import flar2.hbmwidget.utils.CustomViewPager;
import flar2.hbmwidget.utils.Prefs;
import flar2.hbmwidget.utils.SysFile;

import java.lang.ref.WeakReference;

public class StartActivity extends FragmentActivity {
    /**
     * Blends two colours by a fraction; onPageScrolled uses it to shift the pager background from
     * one page's colour to the next.
     */
    private ArgbEvaluator argbEvaluator = new ArgbEvaluator();
    /**
     * Static, so its value is shared by every instance of the activity; it starts at 4 and
     * onCreate raises it to 5 when su is found. getCount returns it, and lastIndex in onCreate is
     * derived from it.
     */
    private static int pageCount = 4;
    /**
     * True when the root page is shown; it raises the fade scale in onPageScrolled from 3000 to
     * 4000.
     */
    private boolean hasExtraPage = false;

    /**
     * Takes a View so that its signature matches the form Android expects for click handlers named
     * in a layout; it just closes the activity.
     */
    public void finishStartActivity(View view) {
        finish();
    }

    /**
     * Checks for root access in the background when the root page's button is pressed, stores the
     * outcome under the rooted preference and reports it on that page. Only a weak reference to
     * the activity is held, so a pending task does not keep a closed activity reachable.
     */
    private static class RootCheckTask extends AsyncTask<Void, Void, Boolean> {
        private final WeakReference<Activity> activityRef;

        RootCheckTask(Activity context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            // Paging and the button stay disabled until onPostExecute, so the user cannot leave
            // the page or start a second check while one is running.
            Activity activity = activityRef.get();
            final CustomViewPager viewPager = activity.findViewById(R.id.viewPager);
            viewPager.setPagingDisabled(true);
            final Button rootButton = activity.findViewById(R.id.root_button);
            rootButton.setEnabled(false);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return SysFile.isDeviceRooted();
        }

        @Override
        protected void onPostExecute(Boolean state) {
            try {
                // The result is saved before any view lookup, so it is stored even if the activity
                // is gone and a lookup below throws into the empty catch.
                Prefs.putBoolean("rooted", state);

                Activity activity = activityRef.get();
                final TextView rootAccess = activity.findViewById(R.id.root_access);
                final CustomViewPager viewPager = activity.findViewById(R.id.viewPager);
                viewPager.setPagingDisabled(false);

                if (state) {
                    rootAccess.setText(R.string.root_granted);
                }

                if (!state) {
                    // On a failed check, a Motorola device or one whose board, product or device
                    // matches a listed identifier gets root_denied, and every other device gets
                    // permission_denied. For example, a device with product sailfish shows
                    // root_denied.
                    if (!Build.MANUFACTURER.equalsIgnoreCase("motorola") && !Build.BOARD.equals("shamu") && !Build.PRODUCT.equals("marlin") && !Build.PRODUCT.equals("sailfish") && !Build.PRODUCT.equals("walleye") && !Build.BOARD.equals("angler") && !Build.DEVICE.equals("angler")) {
                        rootAccess.setText(R.string.permission_denied);
                    } else {
                        rootAccess.setText(R.string.root_denied);
                    }
                    // Only a failure re-enables the button so the user can retry; after success it
                    // stays disabled.
                    activity.findViewById(R.id.root_button).setEnabled(true);
                }
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Runs SysFile.detectBrightnessPath off the UI thread, then shows the finished state. Swiping
     * stays locked until onPostExecute runs.
     */
    private static class CalibrationTask extends AsyncTask<Void, Void, Boolean> {
        private final WeakReference<Activity> activityRef;

        CalibrationTask(Activity context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            Activity activity = activityRef.get();
            final CustomViewPager viewPager = activity.findViewById(R.id.viewPager);
            viewPager.setPagingDisabled(true);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            SysFile.detectBrightnessPath(activityRef.get());

            try {
                // Keeps the progress spinner on screen for at least 1.6 seconds after detection
                // finishes; the returned false is not read by onPostExecute.
                Thread.sleep(1600);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                Activity activity = activityRef.get();

                // Swaps the spinner for the done mark and the ready text, the same end state
                // onPageSelected shows directly when calibration is already recorded.
                ProgressBar calib_progress = activity.findViewById(R.id.calib_progress);
                calib_progress.setVisibility(View.GONE);
                ImageView calib_done = activity.findViewById(R.id.calib_done);
                calib_done.setVisibility(View.VISIBLE);
                ((TextView) activity.findViewById(R.id.calib_text)).setText(activity.getString(R.string.ready));
                final CustomViewPager viewPager = activity.findViewById(R.id.viewPager);
                viewPager.setPagingDisabled(false);

            } catch (Exception ignored) {
            }
        }
    }

    @SuppressLint("ValidFragment")
    public static class IntroFragment extends Fragment {
        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
            // The window flags are set on the host activity each time any page's view is created;
            // a SecurityException is only logged.
            try {
                // Translucent status bar and system bar background drawing
                ((Activity) getContext()).getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                ((Activity) getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            } catch (SecurityException e) {
                e.printStackTrace();
            }

            // section_number is set by SectionsPagerAdapter.getItem and equals the page's position
            // in the pager.
            final int sectionNumber = getArguments().getInt("section_number");
            // Default layout, kept if the section number matches none of the cases below.
            View rootView = inflater.inflate(R.layout.intro_fragment_welcome, container, false);

            // Repeats the su test from onCreate so the section-to-layout mapping agrees with
            // pageCount. Without su, sections 0 to 3 are welcome, settings, calibrate and end.
            if (!SysFile.hasSuBinary() && !SysFile.hasSuFiles()) {

                switch (sectionNumber) {
                    case 0:
                        rootView = inflater.inflate(R.layout.intro_fragment_welcome, container, false);
                        ImageView gplus = rootView.findViewById(R.id.gplus);
                        // Opens the community page with ACTION_VIEW, so the system picks which app
                        // handles it.
                        gplus.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://community.example/"));
                                startActivity(intent);
                            }
                        });
                        break;
                    case 1:
                        rootView = inflater.inflate(R.layout.intro_fragment_settings, container, false);
                        final TextView writeAccess = rootView.findViewById(R.id.write_access);
                        final Button settingsButton = rootView.findViewById(R.id.settings_button);
                        // On API 23 and above without write permission, a tap asks for it; once
                        // permission exists, the next tap disables the button and shows the
                        // allowed text. Below API 23 the first tap goes straight to the allowed
                        // state.
                        settingsButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(getActivity())) {
                                    SysFile.requestWriteSettings(getActivity());
                                } else {
                                    settingsButton.setEnabled(false);
                                    writeAccess.setText(R.string.settings_allowed);
                                }
                            }
                        });
                        break;
                    case 2:
                        rootView = inflater.inflate(R.layout.intro_fragment_calibrate, container, false);

                        // The quick settings image and text are hidden below API 24.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            rootView.findViewById(R.id.qs_image).setVisibility(View.GONE);
                            rootView.findViewById(R.id.qs_text).setVisibility(View.GONE);
                        }

                        // The tasker view is hidden on API 24+ when the screen is 1080 pixels wide or
                        // less.
                        int widthPixels = getActivity().getResources().getDisplayMetrics().widthPixels;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && widthPixels <= 1080) {
                            rootView.findViewById(R.id.tasker).setVisibility(View.GONE);
                        }

                        break;

                    case 3:
                        rootView = inflater.inflate(R.layout.intro_fragment_end, container, false);
                        break;
                }

            } else {
                // With su present, the root page is inserted at section 1 and the settings,
                // calibrate and end pages each move up by one, giving sections 0 to 4.
                switch (sectionNumber) {
                    case 0:
                        rootView = inflater.inflate(R.layout.intro_fragment_welcome, container, false);
                        ImageView gplus = rootView.findViewById(R.id.gplus);
                        gplus.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://community.example/"));
                                startActivity(intent);
                            }
                        });
                        break;
                    case 1:
                        rootView = inflater.inflate(R.layout.intro_fragment_root, container, false);
                        Button rootButton = rootView.findViewById(R.id.root_button);
                        rootButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                // Each tap starts a new task; RootCheckTask disables this button
                                // while it runs.
                                new RootCheckTask(getActivity()).execute();
                            }
                        });
                        break;
                    case 2:
                        rootView = inflater.inflate(R.layout.intro_fragment_settings, container, false);
                        final TextView writeAccess = rootView.findViewById(R.id.write_access);
                        final Button settingsButton = rootView.findViewById(R.id.settings_button);
                        settingsButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(getActivity())) {
                                    SysFile.requestWriteSettings(getActivity());
                                } else {
                                    settingsButton.setEnabled(false);
                                    writeAccess.setText(R.string.settings_allowed);
                                }
                            }
                        });
                        break;
                    case 3:
                        // Same calibrate page setup as in the branch without su, including the
                        // rule for hiding the tasker view.
                        rootView = inflater.inflate(R.layout.intro_fragment_calibrate, container, false);

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            rootView.findViewById(R.id.qs_image).setVisibility(View.GONE);
                            rootView.findViewById(R.id.qs_text).setVisibility(View.GONE);
                        }

                        int widthPixels = getActivity().getResources().getDisplayMetrics().widthPixels;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && widthPixels <= 1080) {
                            rootView.findViewById(R.id.tasker).setVisibility(View.GONE);
                        }

                        break;
                    case 4:
                        rootView = inflater.inflate(R.layout.intro_fragment_end, container, false);
                        break;
                }
            }

            return rootView;

        }
    }

    /**
     * Supplies one new IntroFragment per page, telling it its position through the section_number
     * argument; getCount returns the shared pageCount.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            IntroFragment introFragment = new IntroFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("section_number", position);
            introFragment.setArguments(bundle);
            // A retained fragment is kept across configuration changes instead of being destroyed
            // and recreated.
            introFragment.setRetainInstance(true);
            return introFragment;
        }

        @Override
        public int getCount() {
            return pageCount;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        // Decides between four and five pages before lastIndex is computed and before the adapter
        // is attached.
        if (SysFile.hasSuBinary() || SysFile.hasSuFiles()) {
            hasExtraPage = true;
            pageCount = 5;
        }

        // Index of the end page: 3 with four pages, 4 with five. The listener below treats
        // lastIndex - 1 as the calibrate page.
        final int lastIndex = pageCount - 1;

        final View tutorialContainer = findViewById(R.id.tutorial_container);
        final CustomViewPager viewPager = findViewById(R.id.viewPager);
        final CircleIndicator circleIndicator = findViewById(R.id.circle_indicator);

        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(sectionsPagerAdapter);

        // The indicator is bound to the pager and then given the page listener, so the listener is
        // registered through the indicator rather than on the pager directly.
        circleIndicator.setViewPager(viewPager);

        // One colour per possible page, blue for the welcome page and colorPrimary after it. Five
        // entries cover the five-page case, and position < lastIndex keeps position + 1 within
        // range.
        final int colors[] = new int[]{ContextCompat.getColor(this, R.color.blue),
                ContextCompat.getColor(this, R.color.colorPrimary),
                ContextCompat.getColor(this, R.color.colorPrimary), ContextCompat.getColor(this, R.color.colorPrimary), ContextCompat.getColor(this, R.color.colorPrimary)};

        circleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Example with four pages: position 0 at offset 0.5 sets the colour halfway
                // between blue and colorPrimary.
                if (position < lastIndex) {
                    viewPager.setBackgroundColor((int) argbEvaluator.evaluate(positionOffset, colors[position], colors[position + 1]));
                } else {
                    viewPager.setBackgroundColor(colors[colors.length - 1]);
                }

                int animLength = 3000;
                if (hasExtraPage) {
                    animLength += 1000;
                }

                // With four pages and no root page, animLength 3000 equals lastIndex 3 times 1000,
                // and with five pages 4000 equals 4 times 1000. So alpha / 1000 reduces to
                // position + positionOffset, and fading starts only after the user swipes past
                // lastIndex - 1. Example with four pages: position 2 at offset 0.5 gives alpha
                // 2500, which is above 2000, so the tutorial alpha becomes 3 - 2.5 = 0.5 and the
                // indicator's becomes 0. The lastIndex check guards the division.
                if (lastIndex != 0) {
                    // Fade out the tutorial over the last page
                    float alpha = ((positionOffset + position)/(float) lastIndex) * animLength;
                    if (alpha > animLength - 1000) {
                        tutorialContainer.setAlpha(lastIndex - alpha / 1000);
                        // The indicator lags the tutorial by 0.5, so it is fully hidden halfway
                        // through the last swipe.
                        circleIndicator.setAlpha(lastIndex - alpha / 1000 - 0.5f);
                    } else {
                        tutorialContainer.setAlpha(1f);
                        circleIndicator.setAlpha(1f);
                    }
                }

                // Once scrolling settles on the end page, the activity closes, so that page never
                // stays on screen.
                if (position == lastIndex) {
                    finish();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {

                // The check fires when the calibrate page (lastIndex - 1) becomes selected.
                if (position == lastIndex - 1) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(StartActivity.this)) {
                        viewPager.setCurrentItem(position - 1);
                    } else {
                        // The calibrated flag is only read here; when it is set, the done state is
                        // shown directly with no background work.
                        if (!Prefs.getBoolean("calibrated")) {
                            new CalibrationTask(StartActivity.this).execute();
                        } else {
                            ProgressBar calib_progress = findViewById(R.id.calib_progress);
                            calib_progress.setVisibility(View.GONE);
                            ImageView calib_done = findViewById(R.id.calib_done);
                            calib_done.setVisibility(View.VISIBLE);
                            ((TextView) findViewById(R.id.calib_text)).setText(getString(R.string.ready));
                        }
                    }
                }
            }

        });

    }
}
