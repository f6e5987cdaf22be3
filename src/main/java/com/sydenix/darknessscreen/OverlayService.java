/*
 * Draws a full-screen translucent black overlay window whose darkness follows a level from 0 to 9.
 * MainActivity starts and binds the service. onBind adds the overlay view and applies the level
 * from the intent extra, and LocalBinder hands the bound client this instance so it can call
 * changeOverlayColor directly. The wm and view fields are set only in onBind, so
 * changeOverlayColor and onDestroy rely on a bind having happened first.
 */
package com.sydenix.darknessscreen;

import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class OverlayService extends Service {

    // Service Binder
    private final IBinder mBinder = new LocalBinder();

    // ウインドウマネージャ
    WindowManager wm;

    // オーバーレイ表示するView
    View view;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate the service after its process is
        // killed.
        return START_NOT_STICKY;
    }

    public class LocalBinder extends Binder {
        OverlayService getService() {
            return OverlayService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Inflate the layout
        LayoutInflater inflater = LayoutInflater.from(this);

        // レイアウト生成
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, // MATCH_PARENT = -1
                WindowManager.LayoutParams.MATCH_PARENT, // MATCH_PARENT = -1
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // レイアウトに適用
        wm = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);

        // Inflated with no parent because the window manager, not a view hierarchy, hosts the
        // view.
        view = inflater.inflate(R.layout.overlay, null, false);
        wm.addView(view, params);

        // Falls back to level 4 when the extra is missing.
        changeOverlayColor(intent.getIntExtra("SeekBarProgress", 4));

        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind rather than onBind when clients bind
        // again, so the overlay view is added only once.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        wm.removeView(view);

        super.onDestroy();
    }

    private static int getStatusBarHeight(Resources res) {
        return (int) (24 * res.getDisplayMetrics().density);
    }

    /**
     * Level 0 gives alpha 0xE0, and alpha drops by 0x10 per step down to 0x50 at level 9, so a
     * higher level makes the screen lighter. For example, level 4, MainActivity's default, gives
     * 0xA0000000. Values outside 0 to 9 leave the color unchanged.
     */
    public void changeOverlayColor(int seekBarProgress) {
        RelativeLayout overlayLayout = view.findViewById(R.id.OverlayLayout);

        if (seekBarProgress == 0) {
            overlayLayout.setBackgroundColor(0xE0000000);
        }
        else if (1 == seekBarProgress) {
            overlayLayout.setBackgroundColor(0xD0000000);
        }
        else if (2 == seekBarProgress) {
            overlayLayout.setBackgroundColor(0xC0000000);
        }
        else if (3 == seekBarProgress) {
            overlayLayout.setBackgroundColor(0xB0000000);
        }
        else if (4 == seekBarProgress) {
            overlayLayout.setBackgroundColor(0xA0000000);
        }
        else if (5 == seekBarProgress) {
            overlayLayout.setBackgroundColor(0x90000000);
        }
        else if (6 == seekBarProgress) {
            overlayLayout.setBackgroundColor(0x80000000);
        }
        else if (7 == seekBarProgress) {
            overlayLayout.setBackgroundColor(0x70000000);
        }
        else if (8 == seekBarProgress) {
            overlayLayout.setBackgroundColor(0x60000000);
        }
        else if (9 == seekBarProgress) {
            overlayLayout.setBackgroundColor(0x50000000);
        }
    }

}
