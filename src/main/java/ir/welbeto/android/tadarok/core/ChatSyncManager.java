/*
 * Keeps a local userChat table in step with a chat server through JSON posts, and mirrors changes
 * into the in-memory message list and adapters. One shared instance runs two endless background
 * threads. One pulls new messages while a running process has foreground importance, pacing itself
 * by a timer read from preferences. The other sends read receipts every five seconds. Outgoing
 * rows are sent one at a time: resumeSending claims the sendIdle flag, and the shared listener
 * frees it and calls resumeSending again after each answer. Fetch and receipt results pass through
 * the same listener with block tag -1.
 */
package ir.welbeto.android.tadarok.core;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import app.database.DatabaseManager;
import app.model.ChatMessage;
import app.model.TitledEntry;
import app.network.HttpPoster;

import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.helper.utils.AppUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatSyncManager {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static ChatSyncManager instance = null;

    /**
     * Used only by the read thread; it is reassigned for each contact and closed before the next
     * one.
     */
    private Cursor cursor;
    /**
     * Connect and read timeout for fetches and read receipts. Each fetch retry adds 2 seconds, so
     * it goes 2.8, 4.8, 6.8, and it resets to 2.8 once the retries run out.
     */
    private float timeoutSeconds = 2.8f;
    /**
     * Index in G.chatMessages where the ref search starts during one fetch. It moves to each match
     * and returns to 0 when the fetch is done.
     */
    private int scanStart = 0;
    /**
     * Set by toggleForegroundThread just before it interrupts the thread, and cleared by the loop
     * after its 2-second wait.
     */
    private boolean refreshRequested = false;
    /**
     * True when no send is in flight. It is written by worker threads and by the callbacks.
     */
    private volatile boolean sendIdle = true;
    private SharedPreferences prefs = G.appContext.getSharedPreferences("TADAROK", Context.MODE_PRIVATE);
    /**
     * Seconds per foreground pass. The loop sleeps two seconds less than this, so 60 gives a
     * 58-second sleep.
     */
    private int messageTimer = 60;
    /**
     * Rows whose trySend has reached this count are no longer picked, and a failure at this count
     * marks the message failed.
     */
    private int maxTrySend = 4;

    private Thread foregroundThread = new Thread(() -> {
        while (true) {
            boolean isForeground = false;
            List<ActivityManager.RunningAppProcessInfo> processList = G.activityManager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo proc : processList) {
                if (proc.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    isForeground = true;
                    break;
                }
            }
            // When no listed process is in the foreground, only the long sleep at the end runs.
            if (isForeground) {
                // Reloaded on every pass, so a changed preference applies from the next sleep.
                loadMessageTimer();
                // The thread is alive here, so the toggle sets the flag again and interrupts this
                // same thread. The 2-second sleep below then throws at once, so a requested
                // refresh skips that wait.
                if (refreshRequested) {
                    toggleForegroundThread();
                }
                try { Thread.sleep(2000); } catch (InterruptedException e) { /* ignored */ }
                refreshRequested = false;
                // Fetches only when more than 5000 ms have passed since G.lastChatFetchTime.
                if (AppUtils.now() - G.lastChatFetchTime > 5000) {
                    fetchNewMessages();
                    G.lastChatFetchTime = AppUtils.now();
                } else {
                    // After 3 seconds the thread interrupts itself. The long sleep below then ends
                    // at once, and the next pass starts with refreshRequested set.
                    try { Thread.sleep(3000); } catch (InterruptedException e) { /* ignored */ }
                    toggleForegroundThread();
                }
            }
            // Uses the clamped timer (10 to 1800 s), so the sleep runs from 8 to 1798 s. An
            // interrupt from toggleForegroundThread ends it early.
            try { Thread.sleep((messageTimer - 2) * 1000); } catch (InterruptedException e) { /* ignored */ }
        }
    });

    /**
     * For each contact, takes the last row from that contact with read=1. If no receipt has gone
     * out for it yet, it waits a second and posts one. A successful receipt sets sendStatusRead to
     * 1, so later passes skip that row.
     */
    private Thread readThread = new Thread(() -> {
        while (true) {
            for (TitledEntry contact : G.chatUsers) {
                cursor = G.database.rawQuery("SELECT * FROM userChat WHERE read=1 AND `from`=?",
                        new String[]{String.valueOf(contact.userName)});
                if (cursor.moveToLast()) {
                    if (cursor.getInt(cursor.getColumnIndex("sendStatusRead")) == 0) {
                        try { Thread.sleep(1000); } catch (InterruptedException e) { e.printStackTrace(); }
                        sendReadReceipt(cursor.getInt(cursor.getColumnIndex("ref")));
                    }
                }
                cursor.close();
            }
            try { Thread.sleep(5000); } catch (InterruptedException e) { e.printStackTrace(); }
        }
    });

    /**
     * blockTag is the DBID of a sent message, or -1 for fetches and read receipts. trySend is the
     * attempt count, or 0 when the request is not a send.
     */
    public interface ResponseListener {
        void onResponse(String response);
        void onFailure(String errorMsg, int blockTag, int trySend);
    }

    /**
     * The one listener shared by message sends, fetches and read receipts.
     */
    public ResponseListener listener = new ResponseListener() {
        @Override
        public void onResponse(String response) {
            try {
                JSONObject resp = new JSONObject(response);
                // If Ref or BlockTag is missing, getInt throws and the rest of the block is
                // skipped. sendIdle then keeps its value, and only resumeSending below runs.
                int ref = resp.getInt("Ref");
                int tag = resp.getInt("BlockTag");
                DatabaseManager.getInstance().update("userChat", new String[]{"ref", "sended"},
                        new Object[]{ref, 1}, "DBID='" + tag + "'");
                // Remembers the newest server ref this client has seen.
                prefs.edit().putInt("lastRef", ref).apply();
                // a send's answer: its row is marked sent, so the queue may go on
                sendIdle = true;
                // Scans from the end and stops at the first message whose dbId matches the tag.
                for (int j = G.chatMessages.size() - 1; j >= 0; j--) {
                    if (G.chatMessages.get(j).dbId == tag) {
                        G.chatMessages.get(j).sent = true;
                        G.chatMessages.get(j).ref = ref;
                        AppUtils.refreshAdapter(G.chatAdapter);
                        break;
                    }
                }
            } catch (JSONException e) { /* ignored */ }
            // Called after every answer. It does nothing while another send holds the queue.
            resumeSending();
        }

        @Override
        public void onFailure(String errorMsg, int blockTag, int trySend) {
            // These waits block the callback's thread before the queue goes on: 10 s when offline,
            // 60 s after a server error code. For "Action : ERROR 303" the toast shows the text
            // after "ERROR ", that is "303".
            if (errorMsg.equals("offline")) {
                try { Thread.sleep(10000); } catch (InterruptedException e) { e.printStackTrace(); }
            } else if (errorMsg.contains("Action : ERROR")) {
                AppUtils.showToast("خطای " + errorMsg.substring(errorMsg.indexOf("ERROR ") + 6) + " در ارسال پیام!", true);
                try { Thread.sleep(60000); } catch (InterruptedException e) { e.printStackTrace(); }
            }
            // sendNextQueued filters on trySend<maxTrySend, so a message marked failed here is not
            // picked again.
            if (trySend >= maxTrySend) {
                for (int j = G.chatMessages.size() - 1; j >= 0; j--) {
                    if (G.chatMessages.get(j).dbId == blockTag) {
                        G.chatMessages.get(j).failed = true;
                        AppUtils.refreshAdapter(G.chatAdapter);
                        break;
                    }
                }
            }
            // a send's failure (a fetch or read receipt passes -1) frees the queue
            if (blockTag != -1) sendIdle = true;
            resumeSending();
        }
    };

    public static ChatSyncManager getInstance() {
        return instance != null ? instance : (instance = new ChatSyncManager());
    }

    /**
     * Clamps the stored timer to 10..1800 and falls back to 58 when it is unset. A value below 10
     * becomes 60, not 10: 5 becomes 60 and 3600 becomes 1800, and both corrections are written
     * back. Any exception sets 60 without writing.
     */
    private void loadMessageTimer() {
        try {
            messageTimer = prefs.getInt("getMessageTimer", 58);
            if (messageTimer < 10) {
                messageTimer = 60;
                prefs.edit().putInt("getMessageTimer", 60).apply();
            } else if (messageTimer > 1800) {
                messageTimer = 1800;
                prefs.edit().putInt("getMessageTimer", 1800).apply();
            }
        } catch (Exception e) {
            messageTimer = 60;
        }
    }

    /**
     * Runs on a new thread. It takes the first unsent row that still has tries left. The queue
     * moves on only when the listener calls resumeSending again after an answer.
     */
    private void sendNextQueued() {
        new Thread(() -> {
            // In offline mode it frees the queue and sends nothing.
            if (!G.onlineMode) { sendIdle = true; return; }
            Cursor queued = G.database.rawQuery(
                    "SELECT * FROM userChat WHERE sended=0 AND trySend<" + maxTrySend, null);
            if (queued.moveToNext()) {
                sendIdle = false;
                String to = queued.getString(queued.getColumnIndex("to"));
                String tag = queued.getString(queued.getColumnIndex("DBID"));
                String text = queued.getString(queued.getColumnIndex("msg"));
                // The stored count plus one, so a first attempt sends with 1. It is written back
                // before the post, so the attempt counts even if no answer ever comes.
                int tries = queued.getInt(queued.getColumnIndex("trySend")) + 1;
                queued.close();
                DatabaseManager.getInstance().update("userChat", new String[]{"trySend"},
                        new Object[]{tries}, "DBID='" + tag + "'");
                sendMessage(text, to, tag, tries);
            } else {
                queued.close();
                sendIdle = true;
            }
        }).start();
    }

    /**
     * Counts rows with read=0 from each contact, stores the count on that contact, and stores the
     * sum in G.unreadCount.
     */
    public void countUnread() {
        int unread = 0;
        Cursor c = null;
        for (TitledEntry contact : G.chatUsers) {
            c = G.database.rawQuery(
                    "SELECT * FROM userChat WHERE `from`=? AND read=0", new String[]{String.valueOf(contact.userName)});
            contact.unreadCount = c.getCount();
            unread += contact.unreadCount;
            c.close();
        }
        G.unreadCount = unread;
        AppUtils.refreshAdapter(G.messengerAdapter);
    }

    /**
     * tag is the row's DBID, sent as BlockTag so the answer can be matched to the row. It must
     * parse as an int in the callbacks.
     */
    public void sendMessage(String text, String to, String tag, int tries) {
        JSONObject body = new JSONObject();
        try {
            body.put("Action", "pm");
            body.put("Text", text);
            body.put("To", to);
            body.put("BlockTag", tag);
        } catch (JSONException e) { e.printStackTrace(); }
        HttpPoster poster = new HttpPoster();
        poster.setUrl("http://" + AppUtils.getServerAddress() + "/json/" + G.loginToken + "/block/");
        poster.setConnectTimeout(10);
        poster.setReadTimeout(10);
        poster.setBody(body);
        poster.setListener(new HttpPoster.ResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject resp = new JSONObject(response);
                    int code = resp.getInt("errcode");
                    // errcode 0 is a success. Any other code goes to onFailure in the "Action :
                    // ERROR n" form that onFailure looks for.
                    if (code == 0) {
                        if (listener != null) listener.onResponse(response);
                    } else if (listener != null) {
                        listener.onFailure("Action : ERROR " + code, Integer.parseInt(tag), tries);
                    }
                } catch (Exception e) { e.printStackTrace(); }
                // G.retryCount is one counter shared by sends, fetches and receipts. Any success
                // resets it.
                G.retryCount = 0;
            }

            @Override
            public void onError(String error) {
                // No retry when offline; the listener waits 10 seconds instead.
                if (error.equals("offline")) {
                    if (listener != null) listener.onFailure("offline", Integer.parseInt(tag), tries);
                    return;
                }
                // Other errors resend up to two more times with the same tries value, so trySend
                // in the table is not raised again. After that the error is reported.
                if (G.retryCount < 2) {
                    G.retryCount++;
                    sendMessage(text, to, tag, tries);
                } else {
                    G.retryCount = 0;
                    if (listener != null) listener.onFailure(error, Integer.parseInt(tag), tries);
                }
            }
        });
        poster.send();
    }

    /** Starts the queue unless a send is in flight; the check and the claim are one step. */
    public synchronized void resumeSending() {
        if (sendIdle) { sendIdle = false; sendNextQueued(); }
    }

    /**
     * On a second call the threads are already alive, so each toggle interrupts its thread instead
     * of starting it.
     */
    public void startAll() {
        resumeSending();
        toggleForegroundThread();
        toggleReadThread();
    }

    public void fetchNewMessages() {
        JSONObject body = new JSONObject();
        try { body.put("Action", "pms"); } catch (JSONException e) { e.printStackTrace(); }

        HttpPoster poster = new HttpPoster();
        // The fetch posts to AppUtils.getHost(), while sends and receipts post to
        // getServerAddress().
        poster.setUrl("http://" + AppUtils.getHost() + "/json/" + G.loginToken + "/block/");
        poster.setConnectTimeout(timeoutSeconds);
        poster.setReadTimeout(timeoutSeconds);
        poster.setBody(body);
        poster.setListener(new HttpPoster.ResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject resp = new JSONObject(response);
                    if (resp.getInt("errcode") == 0) {
                        Cursor existing = G.database.rawQuery("SELECT * FROM userChat", null);
                        int rowCount = existing.getCount();
                        // Keeps the table at 1200 rows by deleting the first rows in cursor order.
                        // With 1250 rows, positions 0 to 49 are deleted.
                        if (rowCount > 1200) {
                            for (int pruned = 0; pruned < (rowCount - 1200); pruned++) {
                                existing.moveToPosition(pruned);
                                int oldId = existing.getInt(existing.getColumnIndex("DBID"));
                                DatabaseManager.getInstance().delete("userChat", "DBID='" + oldId + "'");
                            }
                        }
                        JSONArray messages = resp.getJSONArray("PMS");
                        for (int i = 0; i < messages.length(); i++) {
                            JSONObject pm = messages.getJSONObject(i);
                            // The same cursor variable is reused for a lookup by Ref for each
                            // fetched message. The previous cursor is closed first.
                            existing.close();
                            existing = G.database.rawQuery(
                                    "SELECT DBID FROM userChat WHERE ref='" + pm.getInt("Ref") + "'", null);
                            if (existing.moveToNext()) {
                                // A known message addressed to the open peer only updates its read
                                // flag, taken from ToRd, in the row and in the list.
                                if (G.chatPeer.equals(pm.getString("To").toUpperCase())) {
                                    DatabaseManager.getInstance().update("userChat", new String[]{"read"},
                                            new Object[]{pm.getString("ToRd")}, "ref='" + pm.getInt("Ref") + "'");
                                    if (G.chatMessages.size() > 0) {
                                        // Starting at scanStart means each later ref in the same
                                        // fetch is looked for from the last match onward.
                                        for (int k = scanStart; k < G.chatMessages.size(); k++) {
                                            if (G.chatMessages.get(k).ref == pm.getInt("Ref")) {
                                                G.chatMessages.get(k).read = pm.getInt("ToRd") == 1;
                                                scanStart = k;
                                                break;
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Literal backslash-n pairs become spaces and single quotes are
                                // dropped before the insert.
                                DatabaseManager.getInstance().insert("userChat",
                                        new String[]{"ref", "time", "`from`", "`to`", "read", "msg"},
                                        new Object[]{pm.getInt("Ref"), pm.getString("Date") + " - " + pm.getString("Time"),
                                                pm.getString("From"), pm.getString("To"), pm.getString("ToRd"),
                                                pm.getString("Text").replace("\\n", " ").replace("'", "")});
                                // Only while a conversation is loaded and the message comes from
                                // that peer. It is added as already read, and its row gets read=1
                                // so countUnread skips it.
                                if (G.chatMessages.size() > 0 && G.chatPeer.equals(pm.getString("From").toUpperCase())) {
                                    ChatMessage message = new ChatMessage();
                                    message.ref = pm.getInt("Ref");
                                    message.time = pm.getString("Date") + " - " + pm.getString("Time");
                                    message.from = pm.getString("From");
                                    message.to = pm.getString("To");
                                    message.text = pm.getString("Text").replace("\\n", " ").replace("'", "");
                                    message.outgoing = false;
                                    message.read = true;
                                    G.chatMessages.add(message);
                                    DatabaseManager.getInstance().update("userChat", new String[]{"read"},
                                            new Object[]{1}, "ref='" + message.ref + "'");
                                }
                            }
                        }
                        existing.close();
                        scanStart = 0;
                        AppUtils.refreshAdapter(G.chatAdapter);
                        countUnread();
                        if (messages.length() > 0) {
                            prefs.edit().putInt("lastRef",
                                    messages.getJSONObject(messages.length() - 1).getInt("Ref")).apply();
                        }
                        // Goes through onResponse, which ends by calling resumeSending.
                        if (listener != null) listener.onResponse(response);
                    }
                } catch (Exception e) { e.printStackTrace(); }
                G.retryCount = 0;
            }

            @Override
            public void onError(String error) {
                // -1 here means the listener never changes sendIdle for fetch results.
                if (error.equals("offline")) {
                    if (listener != null) listener.onFailure("offline", -1, 0);
                    return;
                }
                // Up to two retries, each 2 s later with 2 s more timeout. The third error resets
                // both the timeout and the counter.
                if (G.retryCount < 2) {
                    timeoutSeconds += 2.0f;
                    G.retryCount++;
                    try { Thread.sleep(2000); } catch (InterruptedException e) { e.printStackTrace(); }
                    fetchNewMessages();
                } else {
                    timeoutSeconds = 2.8f;
                    G.retryCount = 0;
                    if (listener != null) listener.onFailure(error, -1, 0);
                }
            }
        });
        poster.send();
    }

    /**
     * Interrupting only cuts short a sleep the read thread is in; its loop goes on.
     */
    public void toggleReadThread() {
        if (!readThread.isAlive()) readThread.start(); else readThread.interrupt();
    }

    /**
     * The interrupt, together with refreshRequested, makes the foreground loop skip its current
     * wait.
     */
    public void toggleForegroundThread() {
        if (!foregroundThread.isAlive()) {
            foregroundThread.start();
        } else {
            refreshRequested = true;
            foregroundThread.interrupt();
        }
    }

    /**
     * Posts a "pmr" action for one server ref.
     */
    private void sendReadReceipt(int ref) {
        JSONObject body = new JSONObject();
        try {
            body.put("Action", "pmr");
            body.put("Ref", ref);
        } catch (JSONException e) { e.printStackTrace(); }

        HttpPoster poster = new HttpPoster();
        poster.setUrl("http://" + AppUtils.getServerAddress() + "/json/" + G.loginToken + "/block/");
        poster.setConnectTimeout(timeoutSeconds);
        poster.setReadTimeout(timeoutSeconds);
        poster.setBody(body);
        poster.setListener(new HttpPoster.ResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject resp = new JSONObject(response);
                    int errCode = resp.getInt("errcode");
                    // Only codes 0, 101, 110 and 303 reach the listener. Any other code is
                    // dropped, and sendStatusRead stays 0, so the read thread retries it on a
                    // later pass.
                    if (errCode == 0) {
                        DatabaseManager.getInstance().update("userChat", new String[]{"sendStatusRead"},
                                new Object[]{1}, "ref='" + ref + "'");
                        if (listener != null) listener.onResponse(response);
                    } else if (errCode == 101) {
                        if (listener != null) listener.onFailure("Action : ERROR " + errCode, -1, 0);
                    } else if (errCode == 110) {
                        if (listener != null) listener.onFailure("Action : ERROR " + errCode, -1, 0);
                    } else if (errCode == 303) {
                        if (listener != null) listener.onFailure("Action : ERROR " + errCode, -1, 0);
                    }
                } catch (Exception e) { e.printStackTrace(); }
                G.retryCount = 0;
            }

            @Override
            public void onError(String error) {
                if (error.equals("offline")) {
                    if (listener != null) listener.onFailure("offline", -1, 0);
                    return;
                }
                // Read receipts get a single retry before the error is reported.
                if (G.retryCount < 1) {
                    G.retryCount++;
                    sendReadReceipt(ref);
                } else {
                    G.retryCount = 0;
                    if (listener != null) listener.onFailure(error, -1, 0);
                }
            }
        });
        poster.send();
    }
}
