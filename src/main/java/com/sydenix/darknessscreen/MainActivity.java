package com.sydenix.darknessscreen;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;

/**
 * Screen dimmer front end. The toggle shows whether OverlayService is actually running, not the
 * value of mBound.
 */
public class MainActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    ToggleButton mToggleButton = null;
    SeekBar seekBar = null;
    SharedPreferences sharedPreferences = null;
    private OverlayService mService;
    /**
     * Guards against binding or unbinding twice. Only doBindService and doUnbindService change it.
     */
    private boolean mBound = false;
    private OverlayNotification mOverlayNotification = new OverlayNotification();
    /**
     * Matched in onActivityResult to pick out the overlay settings screen's result.
     */
    private static int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 1000;

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.v("onServiceConnected()", "");
            // This is called when the connection with the service has been established, giving us the service object we can use to interact with the service.  Because we have bound to a explicit service that we know is running in our own process, we can cast its IBinder to a concrete class and directly access it.
            OverlayService.LocalBinder binder = (OverlayService.LocalBinder)service;
            // Until this runs, mService is null, so SeekBar moves are saved but not applied.
            mService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.v("onServiceDisconnected()", "");
            // This is called when the connection with the service has been unexpectedly disconnected, that is, its process crashed.
            mService = null;
        }
    };

    /**
     * 生成時処理
     * @param savedInstanceState 画面状態
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Advertisement
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);

        // Load saved SeekBar value
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The default of 4 matches the default in OverlayService.onBind, so both start at the same
        // darkness.
        int progressChanged = sharedPreferences.getInt("PROGRESS_CHANGED", 4);

        mToggleButton = findViewById(R.id.toggleButton);
        if (mToggleButton != null) {
            // Sets the toggle from the real service state before the SeekBar is wired up.
            initView();
            // A new instance binds again to a service that is still running, so the toggle can
            // stop it and the SeekBar can change it.
            if (mToggleButton.isChecked()) {
                doBindService(progressChanged);
            }

            seekBar = findViewById(R.id.seekBar);
            if (seekBar != null) {
                // Progress is limited to 0..9, which is exactly the range changeOverlayColor maps.
                seekBar.setMax(9);
                // Restored before the listener is attached, so restoring the saved value does not
                // write it back.
                seekBar.setProgress(progressChanged);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        Log.v("onProgressChanged()", String.valueOf(progress) + ", " + String.valueOf(fromUser));

                        // save SeekBar Value
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putInt("PROGRESS_CHANGED", progress);
                        // commit() writes synchronously on every step while dragging.
                        editor.commit();

                        // The service may be running without this activity being bound to it
                        if (getServiceStatus(OverlayService.class.getName()) && mService != null) {
                            mService.changeOverlayColor(progress);
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        Log.v("onStartTrackingTouch()", String.valueOf(seekBar.getProgress()));
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        Log.v("onStopTrackingTouch()", String.valueOf(seekBar.getProgress()));
                    }
                });

                // The permission prompt is shown only once both views exist.
                if (!checkOverlayPermission()) {
                    requestOverlayPermission();
                }
            }
        }
    }

    /**
     * アクティブ移行時処理
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * フォアグランド復帰時処理
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Resyncs the toggle, since the service may have started or stopped while the activity was
        // hidden.
        initView();
    }

    /**
     * バックグランド遷移時処理
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 非アクティブ遷移時処理
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * 消滅時処理
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the connection is released; the started service keeps running.
        if (mBound) {
            unbindService(mConnection);
        }
    }

    /**
     * Bind Service
     * @param seekBarProgress SeekBar status
     */
    void doBindService(int seekBarProgress) {
        if (!mBound) {
            // Set before binding, so a second click cannot bind twice.
            mBound = true;

            Intent intent = new Intent(this, OverlayService.class);
            intent.putExtra("SeekBarProgress", seekBarProgress);

            // Bind to the service.
            startService(intent);
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            mOverlayNotification.launcherAppNotification(this);
        }
    }

    /**
     * UnBind Service
     */
    void doUnbindService() {
        if (mBound) {
            // Both steps are needed to destroy the service, because it was started as well as
            // bound. OverlayService.onDestroy removes the overlay.
            unbindService(mConnection);

            Intent intent = new Intent(this, OverlayService.class);
            stopService(intent);
            mOverlayNotification.stopAppNotification();

            mBound = false;
        }
    }

    /**
     * ボタン状態初期化処理
     */
    public void initView() {
        if (getServiceStatus(OverlayService.class.getName())) {
            mToggleButton.setChecked(true);
        } else {
            mToggleButton.setChecked(false);
        }
    }

    /**
     * ボタンイベントを制御する
     * @param view Toggle Button
     */
    public void onClickButton(View view) {
        if (view.getId() == R.id.toggleButton) {
            if (getServiceStatus(OverlayService.class.getName())) {
                doUnbindService();
            } else {
                // The overlay opens at the level currently shown on the SeekBar.
                SeekBar seekBar = findViewById(R.id.seekBar);
                doBindService(seekBar.getProgress());
            }
        }
    }

    /**
     * Matches on the fully qualified class name. Returns false when no services are listed.
     */
    public boolean getServiceStatus(String serviceName) {
        ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> listServiceInfo = manager.getRunningServices(Integer.MAX_VALUE);

        boolean isRunning = false;
        for (ActivityManager.RunningServiceInfo curr : listServiceInfo) {
            if (curr.service.getClassName().equals(serviceName)) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    /**
     * Overlay permission check
     */
    public Boolean checkOverlayPermission() {
        // Below API 23 there is no runtime overlay permission to ask for, so this returns true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        return Settings.canDrawOverlays(this);
    }


    /**
     * Request Overlay permission
     */
    public void requestOverlayPermission() {
        // The package URI opens this app's own entry in the overlay settings.
        Intent requestIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:com.sydenix.darknessscreen"));
        startActivityForResult(requestIntent, ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE) {
            Log.v("onActivityResult()", String.valueOf(resultCode));
            // The permission is checked again rather than relying on resultCode. Without it the
            // activity closes.
            if (!checkOverlayPermission()) {
                finish();
            }
        }

        // Other request codes go through to the superclass unchanged.
        super.onActivityResult(requestCode, resultCode, intent);
    }
}
