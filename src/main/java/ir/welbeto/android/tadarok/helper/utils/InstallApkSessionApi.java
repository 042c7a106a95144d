/*
 * Shows a button that installs an APK bundled in the app's assets through the PackageInstaller
 * session API. A click creates and opens a session, streams the asset into it and commits it. The
 * commit carries a PendingIntent that reopens this activity with a custom action, and onNewIntent
 * reads the installer status from that intent. A pending user confirmation is launched as an
 * activity, and success or failure is shown in a toast.
 */
package ir.welbeto.android.tadarok.helper.utils;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.view.activity.EnhancedActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class InstallApkSessionApi extends EnhancedActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must contain a button with the id install.
		setContentView(R.layout.install_apk_session_api);

		Button installButton = findViewById(R.id.install);
		installButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					PackageInstaller packageInstaller = null;
					// PackageInstaller exists only from API 21 (Lollipop); below that the
					// reference stays null.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
						packageInstaller = getPackageManager().getPackageInstaller();
					else packageInstaller = null;
					int sessionId = 0;
					PackageInstaller.SessionParams params = null;
					PackageInstaller.Session session = null;
					// Any runtime or I/O failure after the session is opened abandons it before
					// rethrowing, so a half-written session is not left behind.
					try {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
							params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
						else params = null;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
							sessionId = packageInstaller.createSession(params);
						else sessionId = 0;
						session = packageInstaller.openSession(sessionId);

						copyApkToSession("HelloActivity.apk", session);

						// The intent targets this same activity. onNewIntent matches this exact
						// action string, so the two strings must stay identical.
						Intent intent = new Intent(InstallApkSessionApi.this, InstallApkSessionApi.class);
						intent.setAction("com.example.android.apis.content.SESSION_API_PACKAGE_INSTALLED");
						PendingIntent pendingIntent = PendingIntent.getActivity(InstallApkSessionApi.this,
								0,
								intent,
								0);
						// commit returns at once. The result arrives later through the pending
						// intent, in onNewIntent.
						session.commit(pendingIntent.getIntentSender());
					} catch (RuntimeException e) {
						if (session != null) {
							session.abandon();
						}
						throw e;
					} catch (IOException e) {
						if (session != null) {
							session.abandon();
						}
						throw e;
					}
				} catch (IOException e) {
					// I/O failures, after any abandon above, leave onClick as an unchecked
					// exception.
					throw new RuntimeException("Couldn't install package", e);
				}
			}
		});
	}

	@Override
	@SuppressLint("MissingSuperCall")
	protected void onNewIntent(Intent intent) {
		Bundle extras = intent.getExtras();

		String action = intent.getAction();
		if ("com.example.android.apis.content.SESSION_API_PACKAGE_INSTALLED".equals(action)) {
			// The status and message extras are set by the installer on the intent that the
			// commit's PendingIntent delivers.
			int status = extras.getInt(PackageInstaller.EXTRA_STATUS);
			String message = extras.getString(PackageInstaller.EXTRA_STATUS_MESSAGE);
			switch (status) {
				case PackageInstaller.STATUS_PENDING_USER_ACTION:
					// The installer supplies an Intent in EXTRA_INTENT for the user to confirm.
					// Starting it shows the prompt, and the final status comes in a later call to
					// this method.
					startActivity((Intent) extras.get(Intent.EXTRA_INTENT));
					break;
				case PackageInstaller.STATUS_SUCCESS:
					Toast.makeText(this, "Install succeeded!", Toast.LENGTH_SHORT).show();
					break;
				case PackageInstaller.STATUS_FAILURE:
				case PackageInstaller.STATUS_FAILURE_ABORTED:
				case PackageInstaller.STATUS_FAILURE_BLOCKED:
				case PackageInstaller.STATUS_FAILURE_CONFLICT:
				case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
				case PackageInstaller.STATUS_FAILURE_INVALID:
				case PackageInstaller.STATUS_FAILURE_STORAGE:
					// All of these failure codes share one toast, which shows the numeric status
					// and the installer's message.
					Toast.makeText(this, "Install failed! " + status + ", " + message,
							Toast.LENGTH_SHORT).show();
					break;
				default:
					Toast.makeText(this, "Unrecognized status received from installer: " + status,
							Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Streams the asset into the session entry named "package" in 16 KB chunks, starting at offset
	 * 0 with length -1 (size not given up front). The loop ends when read returns -1.
	 * Try-with-resources closes both streams before returning, and the session needs that done
	 * before commit.
	 */
	private void copyApkToSession(String assetPath, PackageInstaller.Session session)
			throws IOException {
		// On versions below Lollipop, nothing is written.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			try (OutputStream packageInSession = session.openWrite("package", 0, -1);
			     InputStream input = getAssets().open(assetPath)) {
				byte[] buffer = new byte[16384];
				int n;
				while ((n = input.read(buffer)) >= 0) {
					packageInSession.write(buffer, 0, n);
				}
			}
	}
}
