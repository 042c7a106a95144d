/*
 * Shows the splash image, then asks for storage write permission and starts app setup once it is
 * granted. onCreate shows either a logo file from a stored directory or the bundled splash
 * drawable, and assigns a static PermissionManager.listener before calling
 * requestStoragePermission. requestStoragePermission registers three callbacks with a new
 * PermissionManager and starts the request with requestNext. onRequestPermissionsResult forwards
 * each system result to PermissionManager. The listener's onGranted prepares storage, logs in and
 * fetches servers, and its onDenied shows a dialog whose button ends the process.
 */
package ir.welbeto.android.tadarok.view.activity;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.widget.ImageView;

import app.permission.PermissionManager;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.core.AppUpdateManager;
import ir.welbeto.android.tadarok.helper.utils.AppUtils;

public class SplashActivity extends EnhancedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_second);

        getSupportActionBar().hide();

        ImageView splashImage = findViewById(R.id.img_splash);

        SharedPreferences sharedPreferences = G.appContext.getSharedPreferences("TADAROK", MODE_PRIVATE);
        // The stored directory is joined with "/LOGO.png" to find a custom logo file.
        String logoDbDir = sharedPreferences.getString("logoDbDir", "");

        // From API 23 (M) on, storage permission is granted at runtime, so the custom logo is used
        // only when the permission is already granted and the file exists. Below M the permission
        // comes with install, so only the file is checked. For example, on API 30 before the user
        // grants the permission, the bundled splash_screen drawable is shown even if LOGO.png
        // exists.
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

        // The listener is a static field, so it outlives this activity until onGranted sets it
        // back to null.
        PermissionManager.listener = new PermissionManager.PermissionListener() {
            @Override
            public void onDenied() {
                // Waits 500 ms before showing the exit dialog. Its button moves the task to the
                // back, kills this process and calls System.exit.
                G.mainHandler.postDelayed(() -> AppUtils.showMessage(
                        "خطای سطح دسترسی !",
                        "با توجه به نداشتن مجوزهای لازم،" +
                                " برنامه متوقف می گردد.\n\n" +
                                "از قسمت تنظیمات دستگاه مجوزهای مورد" +
                                " نیاز را فعال نمائید.",
                        "خروج",
                        (dialog, which) -> {
                            // G.currentActivity is used here rather than this activity.
                            G.currentActivity.moveTaskToBack(true);
                            Process.killProcess(Process.myPid());
                            System.exit(0);
                        }), 500L);
            }

            @Override
            public void onGranted() {
                // Storage is prepared first, then autoLogin runs, then the server list is fetched
                // into G.cacheDir4.
                G.instance.prepareStorage();
                SplashActivity.this.connectionManager.autoLogin();
                AppUpdateManager.getInstance().fetchServers(G.cacheDir4);
                // Clearing the static field drops the reference to this activity that the
                // anonymous listener holds through SplashActivity.this.
                PermissionManager.listener = null;
            }
        };

        requestStoragePermission();
    }

    /**
     * Requests storage permission through PermissionManager
     */
    private void requestStoragePermission() {
        // Configure the permission request with all callbacks
        new PermissionManager(this)
                .register(
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        () -> PermissionManager.dispatchResults(),
                        () -> AppUtils.showMessage(
                                "اخطار !",
                                "دسترسی نرم افزار به حافظه ی دستگاه الزامی است.",
                                "فعالسازی",
                                (dialog, which) -> requestStoragePermission()
                        ),
                        () -> AppUtils.showMessage(
                                "خطای سطح دسترسی !",
                                "مجوز حافظه ی دستگاه برای ورود به نرم افزار الزامی است.\n\n" +
                                        "برای فعالسازی مجوز می توانید از قسمت تنظیمات دستگاه اقدام نمائید.",
                                "تایید",
                                (dialog, which) -> PermissionManager.dispatchResults()
                        )
                );

        // Start the permission request
        PermissionManager.requestNext();
    }

    /**
     * PermissionManager receives the result before the superclass handles it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Dispatch the result to PermissionManager
        PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
