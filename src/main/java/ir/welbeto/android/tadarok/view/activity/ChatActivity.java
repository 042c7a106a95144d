/*
 * Shows one conversation and lets the user add messages to it. loadMessages reads every userChat
 * row between G.chatSelf and G.chatPeer in either direction into the shared G.chatMessages list,
 * sorts the rows by dbId and binds them to a ChatAdapter. It then uses a background thread to mark
 * the peer's messages as read and to notify ChatSyncManager. The send handler inserts a row with
 * sended=0, appends it to the same list and asks ChatSyncManager to resume sending. init must bind
 * the views before loadMessages runs, because loadMessages writes to userTitle and chatList.
 */
package ir.welbeto.android.tadarok.view.activity;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.adapter.ChatAdapter;
import app.database.DatabaseManager;
import app.model.ChatMessage;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.core.ChatSyncManager;
import ir.welbeto.android.tadarok.helper.utils.AppUtils;

/**
 * Chat screen for one conversation between G.chatSelf and the peer whose id is read from
 * the "USERNAME" preference into G.chatPeer.
 */
public class ChatActivity extends EnhancedActivity {

    // views of this layout :
    private ImageView refreshButton;
    private RecyclerView chatList;
    private TextView userTitle;
    private ImageView backButton;
    private ImageView sendButton;
    private EditText messageInput;

    @Override
    public void onBackPressed() {
        // G.chatMessages is a static list shared across screens, so it is emptied before
        // leaving.
        G.chatMessages.clear();
        AppUtils.openActivity(MessengerActivity.class, 4);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Clears G.chatMessages and refills it, so calling it again does not duplicate rows. It also
     * replaces G.chatAdapter, which the send handler later notifies.
     */
    public void loadMessages() {
        actionBar.hide();
        G.currentActivity = this;
        userTitle.setText(String.valueOf(AppUtils.getExtra("USERTITLE")));
        // G.chatPeer has to be set before the query because the query reads it. The send handler
        // also uses it as the recipient.
        G.chatPeer = String.valueOf(AppUtils.getExtra("USERNAME"));
        G.chatMessages.clear();

        // The two bracketed conditions match both directions, self to peer and peer to self, so
        // replies and sent messages end up in one list.
        Cursor cursor = G.database.rawQuery(
                "SELECT * FROM userChat WHERE (`from`=? AND `to`=?) OR (`from`=? AND `to`=?)",
                new String[]{String.valueOf(G.chatSelf), G.chatPeer,
                        G.chatPeer, String.valueOf(G.chatSelf)});

        while (cursor.moveToNext()) {
            ChatMessage message = new ChatMessage();
            message.dbId = cursor.getInt(cursor.getColumnIndex("DBID"));
            message.time = cursor.getString(cursor.getColumnIndex("time"));
            message.from = cursor.getString(cursor.getColumnIndex("from"));
            message.to = cursor.getString(cursor.getColumnIndex("to"));
            message.ref = cursor.getInt(cursor.getColumnIndex("ref"));
            message.text = cursor.getString(cursor.getColumnIndex("msg"));
            // Compares ignoring case: rows from the server hold the upper-cased name, rows sent from
            // here hold G.chatSelf as it is.
            message.outgoing = message.from.equalsIgnoreCase(G.chatSelf);
            message.read = cursor.getInt(cursor.getColumnIndex("read")) == 1;
            message.sent = cursor.getInt(cursor.getColumnIndex("sended")) == 1;
            int sendAttempts = cursor.getInt(cursor.getColumnIndex("trySend"));
            // A message counts as failed only when it is unsent and has had at least 4 attempts.
            // For example, sended 0 with trySend 3 is still pending, sended 0 with trySend 4 is
            // failed, and sended 1 with trySend 5 is not failed.
            message.failed = !(cursor.getInt(cursor.getColumnIndex("sended")) == 1) && sendAttempts >= 4;

            G.chatMessages.add(message);
        }
        cursor.close();

        // sort messages by ID
        java.util.Collections.sort(G.chatMessages, (a, b) -> Integer.compare(a.dbId, b.dbId));

        // use the adapter
        G.chatAdapter = new ChatAdapter(G.chatMessages, chatList);

        // stackFromEnd makes a short conversation sit at the bottom, next to the input field.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setStackFromEnd(true);
        chatList.setLayoutManager(layoutManager);
        chatList.setAdapter(G.chatAdapter);
        // scroll to bottom
        chatList.smoothScrollToPosition(G.chatAdapter.getItemCount());

        // mark all messages as read
        new Thread(() -> {
            // Runs off the UI thread and selects only rows from the peer to self, so the read flag
            // of the user's own messages is never touched. Each row is updated on its own, keyed
            // by DBID.
            Cursor incoming = G.database.rawQuery(
                    "SELECT * FROM userChat WHERE (`from`=? AND `to`=?)",
                    new String[]{G.chatPeer, String.valueOf(G.chatSelf)});
            while (incoming.moveToNext()) {
                DatabaseManager.getInstance().update("userChat",
                        new String[]{"read"}, new Object[]{1},
                        "DBID" + "=" + incoming.getInt(incoming.getColumnIndex("DBID")));
            }
            incoming.close();

            // Runs after the loop, so every update above has already been issued when the read
            // thread is toggled.
            ChatSyncManager.getInstance().toggleReadThread();
        }).start();
    }

    public void bindViews() {
        chatList = findViewById(R.id.rec_chat);
        userTitle = findViewById(R.id.txt_user_title_chat);
        backButton = findViewById(R.id.img_back_to_messenger_list);
        sendButton = findViewById(R.id.img_send_msg);
        messageInput = findViewById(R.id.txt_msg);
        refreshButton = findViewById(R.id.refreshChat);
    }

    /**
     * bindViews must come first, since both loadMessages and setListeners dereference the view
     * fields.
     */
    public void init() {
        bindViews();
        loadMessages();
        setListeners();
    }

    public void setListeners() {
        // Each click toggles the foreground sync thread and spins the icon. After 5000 ms the
        // rotation stops and the white tint returns. Repeated clicks each schedule their own
        // reset.
        refreshButton.setOnClickListener(view -> {
            ChatSyncManager.getInstance().toggleForegroundThread();

            AppUtils.startRotation(refreshButton);
            refreshButton.setColorFilter(Color.parseColor("#6d5454"));
            G.mainHandler.postDelayed(() -> {
                AppUtils.stopRotation(refreshButton);
                refreshButton.setColorFilter(Color.parseColor("#ffffff"));
            }, 5000);
        });

        backButton.setOnClickListener(view -> {
            G.chatMessages.clear();
            AppUtils.openActivity(MessengerActivity.class, 4);
        });

        sendButton.setOnClickListener(view -> {
            // Only empty input is ignored. Text made of spaces passes, because only the length is
            // checked.
            if (messageInput.getText().toString().length() > 0) {
                // When onlineMode is false, the warning is shown but the message is still stored and
                // queued.
                if (!G.onlineMode) AppUtils.showToast(
                        "درحالت آفلاین پیام شما ارسال نخواهد شد.", true);

                ChatMessage message = new ChatMessage();
                // Builds the time as the formatted date with dashes turned into slashes, then " -
                // ", then the hour and minute in HH:mm.
                message.time = AppUtils.formatDate(AppUtils.now())
                        .replace("-", "/") + " - " + AppUtils.formatTime(AppUtils.now(), "HH:mm");
                message.from = G.chatSelf;
                message.to = G.chatPeer;
                // Messages composed here always get ref -1. Rows loaded from the table keep their
                // stored ref.
                message.ref = -1;
                message.text = messageInput.getText().toString();
                message.outgoing = true;
                message.read = false;
                message.sent = false;
                message.failed = false;

                // The returned row id becomes message.dbId, which is the key loadMessages sorts by.
                message.dbId = database.insert("userChat",
                        new String[]{"time", "`from`", "`to`", "ref", "msg", "read", "sended"},
                        new Object[]{message.time, message.from, message.to, message.ref, message.text, 0, 0});

                // The new message is appended at the end without re-sorting, and the adapter is
                // refreshed in place.
                G.chatMessages.add(message);
                G.chatAdapter.notifyDataSetChanged();
                AppUtils.scrollList(chatList, G.chatAdapter);

                // Called after the insert, so the row with sended=0 already exists when sending
                // resumes.
                ChatSyncManager.getInstance().resumeSending();

                // The input is cleared only after its text has been copied into the message and
                // the table.
                messageInput.setText("");
            }
        });

        // A layout shrinking from the bottom, such as the keyboard opening, triggers a scroll to
        // the last item after 100 ms. The scroll happens only when the last position is greater
        // than 1, which means at least three items.
        chatList.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (bottom < oldBottom) {
                chatList.postDelayed(() -> {
                    int positionToScrollTo = chatList.getAdapter().getItemCount() - 1;
                    if (positionToScrollTo > 1) {
                        chatList.smoothScrollToPosition(chatList.getAdapter().getItemCount() - 1);
                    }
                }, 100);
            }
        });
    }
}
