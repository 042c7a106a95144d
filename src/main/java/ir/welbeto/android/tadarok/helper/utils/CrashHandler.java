/*
 * Acts as the uncaught-exception handler. It turns a throwable's stack trace into text, writes it
 * to a timestamped file under logDir when one is set, and posts it as a JSON report to reportUrl
 * when one is set. It then ends the process. The report includes the serial number and title from
 * the setting table plus device and version details. Failed posts are resent through a static
 * counter shared by every instance.
 */
package ir.welbeto.android.tadarok.helper.utils;

import app.database.DatabaseManager;
import app.network.HttpPoster;

import ir.welbeto.android.tadarok.base.G;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private Thread.UncaughtExceptionHandler defaultHandler;
	private String logDir;
	private String reportUrl;
	/**
	 * This counter is static, so it is shared by all handlers and calls. It counts the failed
	 * sends of the report currently being retried.
	 */
	private static int retryCount = 0;

	public CrashHandler(String logDir, String reportUrl) {
		this.logDir = logDir;
		this.reportUrl = reportUrl;
		// Captures whatever handler was the default at construction time, not at the moment of the
		// crash.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	private void sendReport(final String message) {

		// Reads the settingValue column of the setting row whose settingName is serialNumber.
		String serialNumber = DatabaseManager.getInstance().getStringValueWhere("setting", "settingName", "serialNumber", "settingValue");
		// Add JSON body ____________________________________________
		JSONObject jsonBody = null;
		// If a put throws, jsonBody keeps whatever fields were added before it and is still sent.
		try {
			jsonBody = new JSONObject();

			jsonBody.put("serialNumber", serialNumber);
			jsonBody.put("deviceName", AppUtils.getDeviceName());
			jsonBody.put("appVersion", AppUtils.getVersionName(G.packageInfo) + " - " + AppUtils.getVersionCode(G.packageInfo));
			jsonBody.put("time", AppUtils.normalizeText(AppUtils.formatDate(AppUtils.now()) + "   " + AppUtils.formatTime(AppUtils.now(), null)));
			jsonBody.put("title", DatabaseManager.getInstance().getStringValueWhere("setting","settingName","title","settingValue"));
			jsonBody.put("message", message);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Send HTTP request ____________________________________________
		HttpPoster poster = new HttpPoster();
		poster.setUrl(reportUrl);
		poster.setConnectTimeout(4f);
		poster.setReadTimeout(4f);
		poster.setSilent(true);
		poster.setOnlineCheck(true);
		poster.setBody(jsonBody);
		poster.setListener(new HttpPoster.ResponseListener() {
			@Override
			public void onSuccess(String response) {
				// reset retry count on sending successful
				retryCount = 0;
			}

			@Override
			public void onError(String error) {
				// resend report if failed until 2 retries
				retryCount++;
				// Trace: the first failure sets the counter to 1 and resends, and the second sets
				// it to 2 and resends. The third sets it to 3, so it is reset to 0 with no resend.
				// That gives at most three attempts in total.
				if (retryCount < 3)
					sendReport(message);
				else // reset retry count on retry fail
					retryCount = 0;
			}
		});
		// Blocks until the sending thread ends, so the report has its chance before the process is
		// killed. An interrupt only stops the waiting.
		try { poster.send().join(); } catch (InterruptedException ignored) { }
	}

	private void saveToFile(String message, String filename) {
		try {
			// FileWriter without append mode replaces any file already at logDir/filename. A
			// failed write is printed and ignored, and the message is still logged below.
			BufferedWriter writer = new BufferedWriter(new FileWriter(logDir + "/" + filename));
			try {
				writer.write(message);
				writer.flush();
			} finally {
				writer.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		AppUtils.log(message);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {

		// The current time becomes the file name, as "<time>.stacktrace".
		String time = String.valueOf(AppUtils.now());

		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		ex.printStackTrace(printWriter);
		String stacktrace = writer.toString();
		printWriter.close();

		String filename = time + ".stacktrace";

		// A null logDir or a null reportUrl turns off that output.
		if (logDir != null) {
			saveToFile(stacktrace, filename);
		}

		if (reportUrl != null) {
			sendReport(stacktrace);
		}
		G.currentActivity.moveTaskToBack(true);
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);

		defaultHandler.uncaughtException(thread, ex);
	}
}
