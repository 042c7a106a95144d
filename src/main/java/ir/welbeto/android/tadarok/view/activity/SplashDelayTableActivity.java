/*
 * Shows the first splash screen for about 1.2 seconds, then opens SplashActivity. The logo is
 * chosen by the same rule SplashActivity uses. A worker thread held in a field sleeps 1200 ms and
 * then calls AppUtils.openActivity. onResume starts that thread only while it has never run, and
 * onDestroy interrupts it so that a screen destroyed during the wait does not open the next one.
 */
package ir.welbeto.android.tadarok.view.activity;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ProgressBar;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.helper.utils.AppUtils;

public class SplashDelayTableActivity extends EnhancedActivity {

    /**
     * One thread per activity instance. Because a Java thread can be started only once, the delay
     * runs at most once even if the screen is resumed again.
     */
    Thread launchThread = new Thread(() -> {
        try {
            Thread.sleep(1200L);
        } catch (InterruptedException e) {
            // The wait is interrupted when this screen is destroyed; the next screen is not opened.
            e.printStackTrace();
            return;
        }

        // Runs on the worker thread, not the main thread.
        AppUtils.openActivity(SplashActivity.class, 0);
    });

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_first);

        ImageView splashImage = findViewById(R.id.img_splash);
        ProgressBar progressBar = findViewById(R.id.progressBar);

        SharedPreferences sharedPreferences = G.appContext.getSharedPreferences("TADAROK", MODE_PRIVATE);
        String logoDbDir = sharedPreferences.getString("logoDbDir", "");

        // Same rule as SplashActivity. From API 23 on, the custom logo also needs storage write
        // permission to be granted already.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ((checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                    && (AppUtils.fileExists(logoDbDir + "/LOGO.png"))) {
                splashImage.setImageDrawable(Drawable.createFromPath(logoDbDir + "/LOGO.png"));
            } else {
                splashImage.setImageResource(R.drawable.splash_screen);
            }
        } else {
            if (AppUtils.fileExists(logoDbDir + "/LOGO.png")) {
                splashImage.setImageDrawable(Drawable.createFromPath(logoDbDir + "/LOGO.png"));
            } else {
                splashImage.setImageResource(R.drawable.splash_screen);
            }
        }

        getSupportActionBar().hide();
    }

    @Override
    protected void onDestroy() {
        // The interrupt only takes effect during the sleep. Once the 1200 ms have passed,
        // openActivity has already been called or is about to be.
        launchThread.interrupt();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // a thread can only be started once
        if (launchThread.getState() == Thread.State.NEW) {
            launchThread.start();
        }
    }

}
