/*
 * Performs a single HTTP request on its own thread and reports the outcome through a callback. A
 * caller sets the URL, optional JSON body, timeouts and listener with the setters, then calls
 * send(), which starts run() on a new thread. run() checks connectivity first, then POSTs the body
 * as UTF-8 JSON or GETs when no body is set, and reads the whole 200 reply as a UTF-8 string.
 * Every failure (offline, non-200 status, I/O error) reaches onError and never onSuccess, and an
 * opened connection is always disconnected. run() reads the fields on the worker thread, so all
 * setters belong before send().
 */
package app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import ir.welbeto.android.tadarok.base.G;

/**
 * One HTTP request per instance: POSTs the JSON body when one is set, otherwise GETs the URL.
 * send() runs on a worker thread and the listener is called on that thread.
 */
public class HttpPoster {
    private String url;
    /**
     * null selects GET; non-null selects POST with this object's toString() as the request body.
     */
    private JSONObject body;
    /** Timeouts in seconds. */
    private float connectTimeout = 10f;
    private float readTimeout = 10f;
    /**
     * true only suppresses the debug log lines for failures; the listener is still told.
     */
    private boolean silent;
    /** true: the device's network decides; false: the app's online mode (G.onlineMode) decides. */
    private boolean onlineCheck;
    /**
     * May be null; every use is guarded, so a request whose answer nobody needs can leave it
     * unset.
     */
    private ResponseListener listener;

    public interface ResponseListener {
        /**
         * A JSONException thrown here is caught and printed by run(), so onError is not called for
         * it.
         */
        void onSuccess(String body) throws JSONException;

        /**
         * Receives "offline", "false : " followed by the HTTP status, or the exception message,
         * which arrives as the text "null" when the exception has none.
         */
        void onError(String error);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setBody(JSONObject body) {
        this.body = body;
    }

    public void setConnectTimeout(float seconds) {
        this.connectTimeout = seconds;
    }

    public void setReadTimeout(float seconds) {
        this.readTimeout = seconds;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public void setOnlineCheck(boolean onlineCheck) {
        this.onlineCheck = onlineCheck;
    }

    public void setListener(ResponseListener listener) {
        this.listener = listener;
    }

    /** Sends on a new thread; the thread is returned so a caller that must see the answer first can join it. */
    public Thread send() {
        // run() executes off the caller's thread, so listener code that touches views must post to
        // the main thread itself.
        Thread thread = new Thread(this::run);
        thread.start();
        return thread;
    }

    private boolean isOnline() {
        // With onlineCheck false, the default, only G.onlineMode counts, so a request is refused
        // as offline when it is false even if the device has a network.
        if (!onlineCheck) return G.onlineMode;
        ConnectivityManager cm = (ConnectivityManager) G.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private void run() {
        // Offline ends the request before any connection is opened.
        if (!isOnline()) {
            if (listener != null) listener.onError("offline");
            return;
        }
        HttpURLConnection connection = null;
        String result;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Seconds become the milliseconds HttpURLConnection takes: 10 gives 10000, 0.5 gives
            // 500; for HttpURLConnection a 0 means wait without limit.
            connection.setConnectTimeout((int) (connectTimeout * 1000));
            connection.setReadTimeout((int) (readTimeout * 1000));
            if (body != null) {
                connection.setRequestMethod("POST");
                // Output must be enabled before getOutputStream; try-with-resources closes the
                // stream so the whole body is written before the response is asked for.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode sends the request if it has not gone yet and blocks until the status
            // line arrives or a timeout throws.
            int code = connection.getResponseCode();
            // Only 200 counts as success; other 2xx codes such as 204 also go to onError, as
            // "false : 204".
            if (code != HttpURLConnection.HTTP_OK) {
                if (!silent) Log.d("HttpPoster", url + " -> " + code);
                if (listener != null) listener.onError("false : " + code);
                return;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                // Reads 4096 bytes at a time into a growing buffer and decodes once at the end, so
                // a multi-byte UTF-8 character split between chunks stays whole.
                byte[] chunk = new byte[4096];
                int n;
                while ((n = in.read(chunk)) != -1) buffer.write(chunk, 0, n);
                result = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            if (!silent) Log.d("HttpPoster", url + " -> " + e);
            // String.valueOf passes the text "null" instead of a null reference when the exception
            // has no message.
            if (listener != null) listener.onError(String.valueOf(e.getMessage()));
            return;
        } finally {
            // Runs on every path, including the returns for a non-200 status and for exceptions.
            if (connection != null) connection.disconnect();
        }
        // Reached only after a complete 200 read, so result is assigned by this point.
        if (listener == null) return;
        try {
            // onSuccess runs after disconnect and outside the I/O try, so an exception from it
            // other than JSONException is not caught here and ends the worker thread.
            listener.onSuccess(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
