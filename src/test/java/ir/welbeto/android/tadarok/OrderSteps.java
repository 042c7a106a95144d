package ir.welbeto.android.tadarok;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.view.activity.MainActivity;

/** Steps the order tests share: a logged-in main screen with goods and customers loaded. */
final class OrderSteps {
    /**
     * Keeps accepted proxy connections referenced so they stay open, and the licence request waits
     * for a reply that never comes.
     */
    private static final List<Socket> held = new ArrayList<>();

    private OrderSteps() {
    }

    /**
     * The vendor's licence answer (client-info, /index/info/) does not arrive in this run: the
     * request goes through a proxy that accepts and stays silent, so the client keeps the valid
     * state it starts with (the check itself is untouched). Other requests go direct.
     */
    static void licenceAnswerNotYetArrived() throws IOException {
        // Port 0 takes any free loopback port, with a backlog of 50.
        ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    // Accepted sockets are never read or written, so the client's HTTP request
                    // hangs.
                    held.add(silent.accept());
                } catch (IOException e) {
                    // accept throws once the server socket is closed, which ends the loop.
                    return;
                }
            }
        });
        // The thread is a daemon so the endless accept loop does not keep the test JVM alive.
        accept.setDaemon(true);
        accept.start();
        Proxy slow = new Proxy(Proxy.Type.HTTP, silent.getLocalSocketAddress());
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of(uri.getPath().startsWith("/index/info/") ? slow : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    /** Launch, log in as ALI against the stand-in, download goods and customers from Main. */
    static MainActivity mainWithGoodsAndCustomers() throws IOException {
        // Must run before launch so the client-info request sent during startup already meets the
        // silent proxy.
        licenceAnswerNotYetArrived();
        Activity splash = AppDriver.launch();
        // Robolectric plays no res/raw file, so G's MediaPlayer.create gave null; a prepared
        // player stands in for the device's (the failed-order sound)
        if (G.mediaPlayer == null) {
            // Registers data source "sounds" with a duration of 100 ms and no preparation delay,
            // so prepare completes at once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("sounds"), new ShadowMediaPlayer.MediaInfo(100, 0));
            G.mediaPlayer = new MediaPlayer();
            G.mediaPlayer.setDataSource("sounds");
            G.mediaPlayer.prepare();
        }
        AppDriver.useStandIn();
        AppDriver.typeLogin("ALI", "1234");
        MainActivity main = AppDriver.next(splash);
        // The goods refresh asks for confirmation first, then loads in the background until 7
        // goods are present and G.isReady is set.
        AppDriver.click(main.findViewById(R.id.stock_refresh_layout));
        AppDriver.answer(DialogInterface.BUTTON_POSITIVE);
        AppDriver.waitFor(() -> G.stockItems.size() == 7 && G.isReady);
        AppDriver.click(main.findViewById(R.id.person_refresh_layout));
        AppDriver.answer(DialogInterface.BUTTON_POSITIVE);
        // The same pattern for customers, which finishes at 5 entries.
        AppDriver.waitFor(() -> G.persons.size() == 5 && G.isReady);
        return main;
    }

    /** The dialog on screen that holds the given view id. */
    static Dialog dialogWith(int id) {
        // A single-element array lets the lambda hand the found dialog back out.
        Dialog[] found = new Dialog[1];
        AppDriver.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Records the latest showing dialog and keeps polling until it contains the view id,
            // so a dialog about to be replaced is not returned.
            return d != null && d.isShowing() && (found[0] = d).findViewById(id) != null;
        });
        return found[0];
    }

    /** Lays the list out tall enough for all rows and returns the row at position i. */
    static View rowAt(RecyclerView list, int i) {
        // An exact 1080 × 20000 pixel size makes the list bind every row as a child, so index i
        // matches adapter position; getChildAt gives null past the last row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.getChildAt(i);
    }

    /** The row whose texts contain text. */
    static View row(RecyclerView list, String text) {
        // Lays the list out first so children exist, then returns the first child, in layout
        // order, whose subtree has a TextView containing text.
        rowAt(list, 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (contains(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * Depth-first search through the view tree, matching by substring, not whole text.
     */
    private static boolean contains(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (contains(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sets the text directly with no key events; the view with id must be an EditText.
     */
    static void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    static void idle() {
        // Runs every task queued on the main looper before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for the condition while driving the sending timer: wakes the order sync thread about
     * once a second (as a save does through FactorSyncManager.stopSyncThread) instead of its 30 s.
     */
    static void sendUntil(java.util.function.BooleanSupplier done) {
        // last starts at 0, so the first poll wakes the sync thread immediately.
        long[] last = {0};
        AppDriver.waitFor(() -> {
            if (System.currentTimeMillis() - last[0] > 1000) {
                last[0] = System.currentTimeMillis();
                // stopSyncThread is called at most once a second while the condition is false.
                ir.welbeto.android.tadarok.core.FactorSyncManager.getInstance().stopSyncThread();
            }
            return done.getAsBoolean();
        });
    }

    /** The message of the alert dialog on screen, once one shows. */
    static String message() {
        AppDriver.waitFor(() -> AppDriver.alert() != null);
        // Reads the message of the alert AppDriver.alert reports, through its Robolectric shadow.
        return shadowOf(AppDriver.alert()).getMessage().toString();
    }

    /** Sets key of row i in the stand-in's data file (its run copy). */
    static void edit(String file, int i, String key, Object value) throws Exception {
        // Reads the whole file, changes one key of row i and rewrites the file, so later reads see
        // the new value.
        java.nio.file.Path path = AppDriver.server().dataDir().resolve(file);
        JSONArray rows = new JSONArray(Files.readString(path));
        rows.getJSONObject(i).put(key, value);
        Files.writeString(path, rows.toString());
    }

    /** The orders the stand-in holds. */
    static JSONArray orders() throws Exception {
        return new JSONArray(Files.readString(AppDriver.server().dataDir().resolve("orders.json")));
    }
}
