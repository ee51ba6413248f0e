/*
 * The app's main screen: it shows whether protection is on, lets the user toggle it, runs a scan
 * with live progress, and lists the threats found so they can be uninstalled. onCreate starts and
 * binds the WidgetNotification foreground service. Protection changes go through that service, and
 * while it is unbound they are queued and applied in onServiceConnected. Scan progress reaches the
 * screen through the public progressUpdate, updateGUI and dismissScan methods. The modeScan and
 * modeDetails flags decide which of these updates are applied. Uninstall requests leave through
 * startActivityForResult and finish in onActivityResult.
 */
package com.renneza.guardproject.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.renneza.deepdetective.scan.Scan;
import com.renneza.deepdetective.scan.signature.Spyware;
import com.renneza.guardproject.R;
import com.renneza.guardproject.WidgetNotification;
import com.renneza.guardproject.protection.Protection;
import com.renneza.guardproject.utility.CustomDialog;
import com.renneza.guardproject.utility.Utility;
import com.renneza.guardproject.utility.adapter.DetailsAdapter;
import com.renneza.guardproject.utility.admin.Admin;
import com.renneza.guardproject.utility.view.MainButton;
import com.renneza.guardproject.utility.view.StatusImage;

public class StartActivity extends SideBar implements DetailsAdapter.DetailsListener {

    /**
     * REQUEST_PERMISSION tags the microphone request. The two delete codes tell a lone or last
     * uninstall (SINGLE) apart from one inside a batch (MULTIPLE). Only MULTIPLE makes
     * onActivityResult go on to the next deletion.
     */
    private static final int REQUEST_PERMISSION = 410, KEY_DELETE_APP_SINGLE = 320, KEY_DELETE_APP_MULTIPLE = 330;
    /**
     * Glow rotation period in milliseconds. Idle uses 5000 ms per turn; scanning uses 2500 ms, so
     * the glow spins twice as fast.
     */
    private static final int animationDurationLong = 5000, animationDurationShort = 2500;
    private Utility.AppPermission appPermission;
    private AppCompatImageView mLogo, expand;
    private RelativeLayout mAnimation, iconMain, mContent;
    private LinearLayout layoutStatus, mBanner, mDetailsView;
    private LottieAnimationView mButtonMain;
    private ImageView mGlow;
    private Protection mProtection;
    private RecyclerView recyclerView;
    private DetailsAdapter threatAdapter;
    private StatusImage statusSafe, statusThreat;
    private TextView textProtection, textPercent;
    private MainButton buttonScan;
    private String oldLang = "";
    /**
     * Set just before the usage-access settings screen opens, so that onResume knows, once, that
     * the user is coming back from it.
     */
    private boolean askingDeepDetective = false;
    private boolean doubleBackToExitPressedOnce = false;
    private WidgetNotification mService;
    /**
     * On connect it keeps the service and gives it this activity. If protectDevice queued a change
     * while unbound, the change is applied here and the flag is cleared first, so it runs only
     * once per request.
     */
    private ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mService = ((WidgetNotification.WidgetService) binder).getService();
            mService.setActivity(StartActivity.this);
            if (changeProtectionService) {
                changeProtectionService = false;
                if (changeProtectionServiceInfo)
                    mService.startProtection(false);
                else
                    mService.stopProtection(false);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };
    /**
     * changeProtectionService marks a queued protection change and changeProtectionServiceInfo
     * holds its target state. changeAnimation tells the glow animator to pick up animationDuration
     * on its next repeat.
     */
    private boolean changeProtectionService = false, changeProtectionServiceInfo = false, changeAnimation = false;
    private int animationDuration = animationDurationLong;
    /**
     * The package and list position being uninstalled are kept across startActivityForResult,
     * because onActivityResult only gets the result code. A position of -1 means nothing is
     * pending.
     */
    private String pkgGettingUninstalled;
    private int positionGettingUninstalled = -1;
    private boolean modeScan = false, modeDetails = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The service is started, or bound if already running, before any view setup that may read
        // protection state.
        startService();
        openSidebar = findViewById(R.id.openSidebar);
        // In details mode the sidebar button works as a back arrow (showDetails swaps its icon),
        // so a tap closes the details instead of opening the drawer.
        openSidebar.setOnClickListener(v -> {
            if (isModeDetails()) {
                dismissDetails();
            } else openDrawer();
        });

        setupCardViewFront();
        initStatus();
        initScan();
        initDetails();

        // Snapshot of the language setting. onResume compares it with the current value and
        // restarts the activity if they differ.
        oldLang = tinyDB.getString("language", "en");

        // The show-details extra opens the threat list at once. It is posted to the RecyclerView
        // so it runs after the first layout pass.
        if (getIntent().getBooleanExtra("show-details", false)) {
            recyclerView.post(this::showDetails);
        }
    }

    /* CardView Top */

    private void startService() {
        // The foreground service is started only when it isn't already running. Binding always
        // happens, and BIND_AUTO_CREATE creates the service if it is missing.
        if (!Utility.isMyServiceRunning(this, WidgetNotification.class))
            ContextCompat.startForegroundService(this, new Intent(this, WidgetNotification.class));
        bindService(new Intent(this, WidgetNotification.class), mServiceConn, Context.BIND_AUTO_CREATE);
    }

    private void setupCardViewFront() {
        mGlow = findViewById(R.id.mGlow);
        textProtection = findViewById(R.id.status);
        iconMain = findViewById(R.id.mIcon);
        mButtonMain = findViewById(R.id.animation_view);
        mProtection = new Protection(this);
        appPermission = new Utility.AppPermission(this, this.getPackageName());

        mButtonMain.setOnClickListener(v -> {
            if (isModeScan())
                return;

            // Before protection can toggle, isCG builds need an active device admin and other
            // builds need RECORD_AUDIO. Each missing requirement starts its own request and
            // returns without toggling.
            if (isCG) {
                if (!Admin.isActive(this)) {
                    Admin.open(this);
                    return;
                }
            } else {
                if (!appPermission.granted(Manifest.permission.RECORD_AUDIO)) {
                    askMicroPermission();
                    return;
                }
            }

            // Toggles to the opposite of the current protection state.
            protectDevice(!mProtection.isEnabled());
        });

        // The glow rotates endlessly at a constant speed. Its speed only changes through
        // changeAnimation.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mGlow, View.ROTATION, 0f, 360f);
        objectAnimator.setDuration(animationDurationLong);
        objectAnimator.setRepeatCount(Animation.INFINITE);
        objectAnimator.setInterpolator(new LinearInterpolator());
        objectAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationRepeat(Animator animation) {
                // The new duration is applied at a repeat boundary, between full turns, rather
                // than in the middle of a rotation.
                if (changeAnimation) {
                    changeAnimation = false;
                    objectAnimator.setDuration(animationDuration);
                }
                super.onAnimationRepeat(animation);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // When the animator is cancelled, the glow fades out over one second instead of
                // freezing in place.
                mGlow.animate().alpha(0F).setDuration(1000);
            }
        });
        objectAnimator.start();
    }

    private void changeAnimation(int animationDuration) {
        this.animationDuration = animationDuration;
        // applied by the glow animator on its next repeat
        this.changeAnimation = true;
    }

    public void updateCardViewFront(boolean animate, boolean animateGlow) {
        mButtonMain.cancelAnimation();
        // animate=true means protected and plays red-to-green; false plays green-to-red. Each has
        // a dark and a light variant chosen by isDarkMode.
        mButtonMain.setAnimation(animate ? isDarkMode ? R.raw.red_to_green_dark : R.raw.red_to_green_light : isDarkMode ? R.raw.green_to_red_dark : R.raw.green_to_red_light);
        mButtonMain.setRepeatCount(0);
        if (animateGlow) {
            // Without the glow animation, setting the frame far past the end shows the final state
            // straight away instead of playing it.
            mButtonMain.playAnimation();
        } else mButtonMain.setFrame(Integer.MAX_VALUE);

        // During a scan the status text shows scan progress, so the label and glow colour are left
        // alone.
        if (!isModeScan()) {
            textProtection.setText(getString(animate ? R.string.main_device_protected : R.string.main_device_unprotected));
            setAnimationColor(animate);
        }
    }

    /**
     * The glow drawable cross-fades from the first image to the second. For example, animate=true
     * goes from red lines to green lines.
     */
    private void setAnimationColor(boolean animate) {
        Utility.Anim.transitionImageView(mGlow,
                ContextCompat.getDrawable(this, animate ? isDarkMode ? R.drawable.ic_lines_red_dark : R.drawable.ic_lines_red_light : isDarkMode ? R.drawable.ic_lines_green_dark : R.drawable.ic_lines_green_light),
                ContextCompat.getDrawable(this, animate ? isDarkMode ? R.drawable.ic_lines_green_dark : R.drawable.ic_lines_green_light : isDarkMode ? R.drawable.ic_lines_red_dark : R.drawable.ic_lines_red_light));
    }

    /**
     * There are three paths. A bound service is called directly. A service that is running but not
     * yet bound gets the request queued for onServiceConnected. If the service is not running, the
     * wanted state is written under the protection settings key before the service is started.
     */
    private void protectDevice(boolean protection) {
        if (mService != null) {
            if (protection)
                mService.startProtection(false);
            else mService.stopProtection(false);
        } else {
            if (Utility.isMyServiceRunning(this, WidgetNotification.class)) {
                changeProtectionService = true;
                changeProtectionServiceInfo = protection;
            } else tinyDB.putBoolean(Settings.getSaveKeyProtection(this), protection);
            startService();
        }
    }

    private void askMicroPermission() {
        // Runtime permissions exist only from Marshmallow on. Below that, no dialog is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            new CustomDialog(this)
                    .setTitle(R.string.app_name)
                    .setMessage(getString(R.string.need_permissions2))
                    .setPositiveButton(R.string.permit, (dialog, which) ->
                            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSION))
                    .setNegativeButton(android.R.string.no, null)
                    .show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION) {
            // An empty grantResults array, as when the request is interrupted, counts as a denial.
            // On a grant, performClick runs the main button handler again; the permission check
            // now passes and protection is toggled.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mButtonMain.performClick();
                askDeepDetective();
            } else Toast.makeText(this, getString(R.string.need_permissions), Toast.LENGTH_LONG).show();
        }
    }

    private void askDeepDetective() {
        // firstAsk is cleared as soon as the prompt is reached, so the usage-stats dialog appears
        // at most once even if the user cancels it. It is skipped if the standard deep detective
        // is already enabled.
        if (tinyDB.getBoolean("firstAsk", true)) {
            if (!Settings.isDeepDetectiveStdEnabled(this)) {
                tinyDB.putBoolean("firstAsk", false);

                if (Utility.postLollipop() && !Utility.AppPermission.hasUsageStats(this)) {
                    // The dialog is delayed 750 ms. BadTokenException is swallowed in case the
                    // activity window has gone by the time it fires.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        try {
                            new CustomDialog(StartActivity.this)
                                    .setTitle(R.string.dialog_deepDetectiveStd_title)
                                    .setMessage(R.string.dialog_deepDetectiveStd_desc)
                                    .setPositiveButton(R.string.permit, (dialog, which) -> {
                                        try {
                                            askingDeepDetective = true;
                                            startActivity(new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS));
                                        } catch (Exception e) {
                                            askingDeepDetective = false;
                                            Toast.makeText(StartActivity.this, getString(R.string.error_occurred), Toast.LENGTH_SHORT).show();
                                        }
                                    })
                                    .setNegativeButton(android.R.string.cancel, null)
                                    .show();
                        } catch (WindowManager.BadTokenException ignored) {
                        }
                    }, 750);
                }
            }
        }
    }

    /* CardView Top - END */

    /* Status Monitor */

    private void initStatus() {
        statusSafe = findViewById(R.id.mSafe);
        statusThreat = findViewById(R.id.mThreats);
        layoutStatus = findViewById(R.id.statusIndication);

        statusSafe.setTint(StatusImage.Status.Safe);
        statusThreat.setTint(StatusImage.Status.Threat);
        // The status row starts hidden and is shown only while scanning (see showScan).
        Utility.Anim.hide(layoutStatus, 0, true);
        updateStatus();
    }

    public void updateStatus() {
        if (!isModeDetails()) {
            // Exactly one indicator is at full opacity: safe when getApp reports safe, threat
            // otherwise; the other is dimmed to StatusImage.disabledAlpha. Details mode leaves the
            // icons alone but still refreshes the count.
            Utility.Anim.show(statusSafe, 200, isDeviceSafe() ? 1f : StatusImage.disabledAlpha);
            Utility.Anim.show(statusThreat, 200, isDeviceSafe() ? StatusImage.disabledAlpha : 1f);
        }
        updateStatusNumbers(getApp().getThreats().size());
    }

    private void updateStatusNumbers(int threatNumbers) {
        // The badge shows only for a positive count. For example, 3 threats shows "3" and 0 hides
        // it.
        statusThreat.showNumber(threatNumbers > 0, String.valueOf(threatNumbers));
    }

    /* Status Monitor - END */

    /* Scan Mode - Part 1 of 2 */

    private boolean isDeviceSafe() {
        return getApp().isSafe();
    }

    /**
     * Disabled wins over colour: with scanning not allowed the button is Disabled even when
     * threats exist.
     */
    private MainButton.ButtonMode getButtonStatus() {
        if (!isScanAllowed())
            return MainButton.ButtonMode.Disabled;
        else if (isDeviceSafe())
            return MainButton.ButtonMode.Green;
        return MainButton.ButtonMode.Red;
    }

    private void initScan() {
        textPercent = findViewById(R.id.mPercent);
        // 0.6 is the collapsed scale that showScan animates up to 1 and dismissScan brings back
        // down.
        textPercent.setScaleX(0.6f);
        textPercent.setScaleY(0.6f);

        layoutStatus.setScaleX(0.6f);
        layoutStatus.setScaleY(0.6f);

        buttonScan = findViewById(R.id.mScan);
        buttonScan.setMode(getButtonStatus());
        // In details mode the button either removes every threat (Fix) or closes the list once the
        // device is safe. Otherwise it stops or starts a scan, or explains that scanning needs a
        // subscription.
        buttonScan.addOnClickListener(v -> {
            if (isModeDetails()) {
                if (!isDeviceSafe())
                    threatAdapter.deleteAll();
                else dismissDetails();
            } else if (isScanAllowed()) {
                if (isModeScan())
                    askStopScan();
                else startScan();
            } else Toast.makeText(this, getString(R.string.only_subs), Toast.LENGTH_SHORT).show();
        });

        iconMain.setOnClickListener(v -> {
            if (!isModeDetails() && !isModeScan() && isScanAllowed()) {
                startScan();
            }
        });
    }

    private void showScan() {
        // progressUpdate calls this on every progress tick, so the guard keeps the entry
        // animations from restarting.
        if (isModeScan()) return;

        modeScan = true;
        buttonScan.setMode(getButtonStatus());
        buttonScan.setText(getString(R.string.stop));
        updateStatus();
        Utility.Anim.hide(expand, 200, false);
        // Switches the glow to the short period. The change takes effect on the glow's next turn.
        changeAnimation(animationDurationShort);
        setAnimationColor(isDeviceSafe());

        // The work is posted so the views are laid out first. The text changes to "preparing" only
        // after the shrink animation ends.
        textProtection.post(() -> Utility.Anim.scaleView(textProtection, 0.8f, 200).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                textProtection.setText(getString(R.string.preparing_scan));
                super.onAnimationEnd(animation);
            }
        }));

        iconMain.post(() -> {
            Utility.Anim.scaleView(iconMain, 0.6f, 200);
            Utility.Anim.hide(iconMain, 300, true);
        });

        // The 150 ms delay lets the percent label grow in after the icon and main button have
        // begun shrinking away.
        textPercent.postDelayed(() -> {
            Utility.Anim.scaleView(textPercent, 1f, 200);
            Utility.Anim.show(textPercent, 200);
        }, 150);

        mButtonMain.post(() -> {
            Utility.Anim.scaleView(mButtonMain, 0.6f, 200);
            Utility.Anim.hide(mButtonMain, 300, true);
        });

        layoutStatus.post(() -> {
            Utility.Anim.scaleView(layoutStatus, 1f, 200);
            Utility.Anim.show(layoutStatus, 300);
        });
    }

    /**
     * The scan UI appears before the service is reached. If the service is unbound it is
     * restarted, and the scan request is sent as a broadcast. Callers check isScanAllowed first,
     * so manual-scan is true when sent from here.
     */
    private void startScan() {
        showScan();
        if (mService == null)
            startService();
        sendBroadcast(new Intent(Utility.IntentFilter.deepDetectiveScan(this)).putExtra("manual-scan", isScanAllowed()));
    }

    /**
     * Ignored while details are shown. A non-null spyware means a new find, so the status icons,
     * glow colour and button colour are refreshed.
     */
    public void progressUpdate(String scanProgressText, Spyware spyware) {
        if (isModeDetails()) return;

        showScan();
        textProtection.setText(scanProgressText);

        if (spyware != null) {
            updateStatus();
            setAnimationColor(isDeviceSafe());

            buttonScan.setMode(getButtonStatus());
            buttonScan.setText(getString(R.string.stop));
        }
    }

    public void updateGUI(String scanProgressPercent) {
        if (isModeDetails()) return;

        // The caller passes only the number; the percent sign is added here, so "42" shows as
        // "42%".
        textPercent.setText(scanProgressPercent + "%");
    }

    private void askStopScan() {
        new CustomDialog(this)
                .setTitle("Deep Detective™ Live")
                .setMessage(getString(R.string.stop_scan_desc))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> Scan.stop())
                .show();
    }

    /**
     * Reverses showScan. interrupted=false means the scan finished: the free first scan is marked
     * used, the adapter is rebuilt with the new items and the details open. An interrupted scan
     * only restores the button, glow and expand arrow.
     */
    public void dismissScan(boolean interrupted) {
        if (isModeDetails()) return;

        if (isModeScan()) {
            changeAnimation(animationDurationLong);
            Utility.Anim.scaleView(textProtection, 1f, 200).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    textProtection.setText(getString(mProtection.isEnabled() ? R.string.main_device_protected : R.string.main_device_unprotected));
                    super.onAnimationEnd(animation);
                }
            });

            Utility.Anim.show(iconMain, 200);
            Utility.Anim.scaleView(iconMain, 1f, 200);

            Utility.Anim.scaleView(textPercent, 0.6f, 200);
            Utility.Anim.hide(textPercent, 300, true).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    textPercent.setText("");
                }
            });

            Utility.Anim.scaleView(mButtonMain, 1f, 200);
            Utility.Anim.show(mButtonMain, 300);

            Utility.Anim.scaleView(layoutStatus, 0.6f, 200);
            Utility.Anim.hide(layoutStatus, 300, true);

            if (!interrupted) {
                // Once a scan completes, isScanAllowed depends only on hasDDLive.
                tinyDB.putBoolean("edeepdetective_live_first_scan", false);
                setAdapter();
            }

            // The scan flag is cleared only after the exit animations have been started.
            modeScan = false;
            if (!interrupted) {
                showDetails();
            } else {
                buttonScan.setMode(getButtonStatus());
                setAnimationColor(mProtection.isEnabled());
                if (!isDeviceSafe())
                    Utility.Anim.show(expand, 200);
            }
        }
    }

    /* Scan Mode - Part 1 of 2 - END */

    /* Details List */

    private void initDetails() {
        mLogo = findViewById(R.id.mLogo);
        expand = findViewById(R.id.expand);
        mContent = findViewById(R.id.mContent);
        mBanner = findViewById(R.id.mBanner);
        recyclerView = findViewById(R.id.mDetails);
        mDetailsView = findViewById(R.id.mDetailsView);
        mAnimation = findViewById(R.id.mAnimation);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Keeps up to 20 off-screen rows bound, so scrolling a short threat list doesn't rebind
        // them.
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setHasFixedSize(true);

        // The expand arrow only makes sense when there are threats to list.
        if (isDeviceSafe())
            Utility.Anim.hide(expand, 0, false);

        setAdapter();
        expand.setOnClickListener(v -> {
            if (!isModeScan() && !isDeviceSafe())
                showDetails();
        });
    }

    public void setAdapter() {
        // A new adapter is built from the current items each time, with this activity as the
        // listener for delete callbacks.
        threatAdapter = new DetailsAdapter(this, getApp().getItems(), this);
        recyclerView.setAdapter(threatAdapter);
    }

    /* Details List - END */

    /* Scan Mode - Part 2 of 2 */

    private void showDetails() {
        // Content and list weights move from 80/20 to 10/90, so the list takes most of the screen.
        // A safe device shows the banner and hides the scan button; otherwise the button turns
        // into Fix.
        if (isModeDetails()) return;

        modeDetails = true;
        openSidebar.setImageResource(R.drawable.vector_arrow_back);
        mBanner.setVisibility(isDeviceSafe() ? View.VISIBLE : View.GONE);
        Utility.Anim.hide(expand, 200, false);
        Utility.Anim.hide(textProtection, 150, true);
        Utility.Anim.hide(mAnimation, 150, true);
        Utility.Anim.scaleView(mAnimation, 0f);
        Utility.Anim.show(mDetailsView, 400);

        Utility.Anim.changeWeight(mContent, 80f, 10f, 400, null);
        Utility.Anim.changeWeight(mDetailsView, 20f, 90f, 400, null);
        if (isDeviceSafe()) {
            Utility.Anim.hide(buttonScan, 200, true);
        } else {
            buttonScan.setMode(MainButton.ButtonMode.Fix);
        }
    }

    /**
     * Reverses showDetails. The list scrolls back to the top only in the weight animation's end
     * callback, once it is collapsed.
     */
    private void dismissDetails() {
        if (!isModeDetails()) return;

        openSidebar.setImageResource(R.drawable.ic_round_menu);
        setAnimationColor(mProtection.isEnabled());
        if (!isDeviceSafe()) {
            Utility.Anim.show(expand, 200);
        }
        Utility.Anim.hide(mDetailsView, 400, true);
        Utility.Anim.changeWeight(mContent, 10f, 80f, 400, null);
        Utility.Anim.changeWeight(mDetailsView, 90f, 20f, 400, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recyclerView.scrollToPosition(0);
            }
        });
        textProtection.setText(getString(mProtection.isEnabled() ? R.string.main_device_protected : R.string.main_device_unprotected));
        // The text size is reset to 20sp.
        textProtection.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
        buttonScan.setMode(getButtonStatus());
        if (buttonScan.getVisibility() != View.VISIBLE)
            Utility.Anim.show(buttonScan, 200);
        // The protection text and animation reappear 200 ms later, once the list has started
        // collapsing.
        new Handler().postDelayed(() -> {
            Utility.Anim.show(textProtection, 300);
            Utility.Anim.scaleView(mAnimation, 1f);
            Utility.Anim.show(mAnimation, 300);
        }, 200);

        // The details flag is cleared last.
        modeDetails = false;
    }

    /* Scan Mode - Part 2 of 2 - END */

    /* Details Listener */

    @Override
    public void onDeleteApp(String pkg, int position, boolean last) {
        // An installed package opens the system uninstall screen, and the package and position are
        // kept for onActivityResult. If no activity handles the intent, it is treated as a
        // cancelled uninstall. A package that is already gone is dropped from the list right away.
        if (Utility.isPackageInstalled(pkg, getPackageManager())) {
            try {
                Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
                intent.setData(Uri.parse("package:" + pkg));
                intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);

                pkgGettingUninstalled = pkg;
                positionGettingUninstalled = position;

                startActivityForResult(intent, last ? KEY_DELETE_APP_SINGLE : KEY_DELETE_APP_MULTIPLE);
            } catch (ActivityNotFoundException e) {
                onActivityResult(last ? KEY_DELETE_APP_SINGLE : KEY_DELETE_APP_MULTIPLE, android.app.Activity.RESULT_CANCELED, null);
            }
        } else {
            getApp().removeThreat(pkg);
            threatAdapter.removeItem(position);
            if (getApp().isSafe()) {
                // Once the last threat is removed the Fix button is hidden; otherwise only the
                // badge count changes.
                Utility.Anim.hide(buttonScan, 200, true);
            } else updateStatusNumbers(getApp().getThreats().size());
        }
    }

    /* Details Listener - END */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A successful uninstall removes the remembered package from the threat list and the
        // adapter. A safe result shows the banner. Any other result shows a failure toast.
        if (requestCode == KEY_DELETE_APP_SINGLE || requestCode == KEY_DELETE_APP_MULTIPLE) {
            if (resultCode == android.app.Activity.RESULT_OK) {
                getApp().removeThreat(pkgGettingUninstalled);
                threatAdapter.removeItem(positionGettingUninstalled);
                if (getApp().isSafe()) {
                    mBanner.setVisibility(View.VISIBLE);
                    Utility.Anim.hide(buttonScan, 200, true);
                } else updateStatusNumbers(getApp().getThreats().size());
            } else {
                Toast.makeText(this, getString(R.string.uninstall_failed), Toast.LENGTH_SHORT).show();
            }

            // The pending uninstall is reset for both results, so a stale position is never
            // reused.
            pkgGettingUninstalled = "";
            positionGettingUninstalled = -1;
            // In a batch, success moves on through deleteAll. After a failure the user chooses
            // between continuing with deleteAll and cancelling the rest via resetUninstall.
            if (requestCode == KEY_DELETE_APP_MULTIPLE) {
                if (resultCode == android.app.Activity.RESULT_OK) {
                    threatAdapter.deleteAll();
                } else {
                    new CustomDialog(this)
                            .setTitle(getString(R.string.multiple_uninstall_title))
                            .setMessage(getString(R.string.multiple_uninstall_msg))
                            .setNegativeButton(getString(android.R.string.cancel), (dialog, which) -> threatAdapter.resetUninstall())
                            .setPositiveButton(getString(R.string.s_continue), (dialog, which) -> threatAdapter.deleteAll())
                            .show();
                }
            }
        } else if (Admin.REQUEST_CODE == requestCode && resultCode == android.app.Activity.RESULT_OK) {
            mButtonMain.performClick();
            askDeepDetective();
        }
    }

    private boolean isModeScan() {
        return modeScan;
    }

    private boolean isModeDetails() {
        return modeDetails;
    }

    private boolean isScanAllowed() {
        // A scan is allowed with hasDDLive, or while the free first scan is unused (the flag
        // defaults to true).
        return hasDDLive || tinyDB.getBoolean("edeepdetective_live_first_scan", true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A changed language restarts the activity so resources reload.
        if (!oldLang.equals(tinyDB.getString("language", "en"))) {
            Utility.restartActivity(this);
        }

        // Redraws the protection state without playing the glow animation.
        // IllegalArgumentException from the update is ignored.
        try {
            updateCardViewFront(mProtection.isEnabled(), false);
        } catch (IllegalArgumentException ignored) {
        }

        try {
            // Coming back from usage-access settings: if access was granted, deep detective is
            // enabled and confirmed. Otherwise askDeepDetective is called again, subject to its
            // own firstAsk check.
            if (askingDeepDetective) {
                askingDeepDetective = false;
                if (Utility.AppPermission.hasUsageStats(this)) {
                    tinyDB.putBoolean("enable_deepdetective", true);
                    Toast.makeText(this, getString(R.string.deepDetectiveStd_permissionSet), Toast.LENGTH_LONG).show();
                } else askDeepDetective();
            }
        } catch (IllegalArgumentException ignored) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the bind made in startService.
        unbindService(mServiceConn);
    }

    @Override
    public void onBackPressed() {
        // Back is handled in priority order: close the drawer, confirm stopping a scan, close
        // details, and otherwise require a second press within 2000 ms to leave.
        if (isDrawerOpen())
            closeDrawer();
        else if (isModeScan())
            askStopScan();
        else if (isModeDetails())
            dismissDetails();
        else {
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
                return;
            }

            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, getString(R.string.main_backAgain), Toast.LENGTH_SHORT).show();

            new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
        }
    }
}
