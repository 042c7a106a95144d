/*
 * Two logins chat through the local server from AppDriver.server(), and the helpers here are
 * reused by the other chat tests. asReza posts JSON actions under the other user's token, and
 * serverMessage reads one entry of the server's messages.json. chat reads one column of the local
 * userChat table, and openChatWithReza logs in, waits for the polled message and opens its chat.
 * Results are read from G's shared lists, from the local database and from the server's files.
 */
package ir.welbeto.android.tadarok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.database.DatabaseManager;
import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.helper.utils.AppUtils;
import ir.welbeto.android.tadarok.view.activity.ChatActivity;
import ir.welbeto.android.tadarok.view.activity.MainActivity;
import ir.welbeto.android.tadarok.view.activity.MessengerActivity;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /** The other user (REZA) posts to the stand-in with his own token, as his phone would. */
    static JSONObject asReza(JSONObject body) throws Exception {
        // The login string is the hash lengths joined with the hashes and "vx", then uppercased.
        // For u "AB" and p "CD" it becomes "2ABVX2CD", and its UTF-8 bytes in hex give
        // "3241425658324344".
        String u = AppUtils.hash("REZA");
        String p = AppUtils.hash("5678");
        String login = (u.length() + u + "vx" + p.length() + p).toUpperCase();
        // The prefix of the current token is kept up to and including the first 'X' after index 0.
        // If there is no such 'X', indexOf gives -1 and the prefix is empty. BigInteger with
        // signum 1 reads the bytes as unsigned, so %x never gives a minus sign.
        String token = G.loginToken.substring(0, G.loginToken.indexOf('X', 1) + 1)
                + String.format("%x", new BigInteger(1, login.getBytes(StandardCharsets.UTF_8))).toUpperCase();
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + AppDriver.server().port()
                + "/json/" + token + "/block/").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The whole body is parsed as one JSON object. getInputStream throws for an error status,
        // so a refused action fails the calling test here.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /**
     * Scans messages.json for the first entry whose Ref matches. It returns null if none does, so
     * callers that chain getString then throw NullPointerException.
     */
    static JSONObject serverMessage(int ref) throws Exception {
        JSONArray all = new JSONArray(Files.readString(AppDriver.server().dataDir().resolve("messages.json")));
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("Ref") == ref) return all.getJSONObject(i);
        }
        return null;
    }

    /**
     * where is a raw SQL condition, so text values need quotes, as in msg='...'. Only the first
     * matching row's column comes back.
     */
    static String chat(String col, String where) {
        return DatabaseManager.getInstance().getStringValue("userChat", where, col);
    }

    /** ALI logs in, gets REZA's message by the poll, opens the chat from the messenger list: its badge, the read receipt. */
    static ChatActivity openChatWithReza() throws Exception {
        MainActivity main = AppDriver.loginAs("ALI", "1234");
        // The received message reaches userChat only through the app's poll, so the wait ends when
        // row ref=1 has text.
        AppDriver.waitFor(() -> !chat("msg", "ref=1").isEmpty());
        AppDriver.click(G.messageIcon);
        MessengerActivity messenger = AppDriver.next(main);
        RecyclerView users = messenger.findViewById(R.id.rec_users);
        // The other user is expected in the first row of the messenger list. Its badge shows 1 for
        // the single unread message.
        android.view.View row = users.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("1", ((TextView) row.findViewById(R.id.badge_user_msg)).getText().toString());
        AppDriver.click(row.findViewById(R.id.root_layout));
        return AppDriver.next(messenger);
    }

    /** Two users chat through the stand-in: receipt for REZA's message; ALI's message waits, is sent, then read; REZA's reply arrives on refresh. */
    @Test
    public void messageIsQueuedSentAndReadAndTheReplyArrives() throws Exception {
        ChatActivity chat = openChatWithReza();
        assertEquals("REZA", G.chatPeer);
        assertEquals("رضا - ویزیتور پیش‌فروش", ((TextView) chat.findViewById(R.id.txt_user_title_chat)).getText().toString());
        assertEquals(1, G.chatMessages.size());
        // Opening the chat sends the read receipt: locally sendStatusRead turns 1, and on the
        // server ToRd of message 1 turns 1.
        AppDriver.waitFor(() -> "1".equals(chat("sendStatusRead", "ref=1")));
        assertEquals("1", serverMessage(1).getString("ToRd"));

        ((EditText) chat.findViewById(R.id.txt_msg)).setText("سلام، دیدم.");
        AppDriver.click(chat.findViewById(R.id.img_send_msg));
        // The new message enters the list as soon as it is sent, before the server has it. Sent
        // state is awaited separately.
        assertEquals(2, G.chatMessages.size());
        AppDriver.waitFor(() -> "1".equals(chat("sended", "msg='سلام، دیدم.'")));
        AppDriver.waitFor(() -> G.chatMessages.get(1).sent);
        // The server numbers this message 2, after the already stored message 1.
        assertEquals(2, G.chatMessages.get(1).ref);
        assertEquals("ALI", serverMessage(2).getString("From"));
        assertEquals("REZA", serverMessage(2).getString("To"));

        // REZA reads it on his phone and answers
        asReza(new JSONObject().put("Action", "pmr").put("Ref", 2));
        asReza(new JSONObject().put("Action", "pm").put("Text", "ممنون").put("To", "ALI").put("BlockTag", "7"));
        AppDriver.click(chat.findViewById(R.id.refreshChat));
        // The refresh brings both changes: a third, incoming entry and the read flag on entry 1.
        AppDriver.waitFor(() -> G.chatMessages.size() == 3 && G.chatMessages.get(1).read);
        assertEquals("ممنون", G.chatMessages.get(2).text);
        assertFalse(G.chatMessages.get(2).outgoing);
        RecyclerView list = chat.findViewById(R.id.rec_chat);
        AppDriver.waitFor(() -> R.drawable.read == shadowOf(((ImageView) list.findViewHolderForAdapterPosition(1)
                .itemView.findViewById(R.id.img_wait)).getDrawable()).getCreatedFromResId()); // the refresh is posted after the row is read
    }

    /** A customer's own login whose name has small letters: its message is still its own when the chat opens again. */
    @Test
    public void ownMessageStaysOwnWhenTheChatOpensAgain() throws Exception {
        // Row 0 of the server's customers.json gets a name containing small letters before the
        // customer login.
        OrderSteps.edit("customers.json", 0, "NameLName", "Omid shop");
        MainActivity main = AppDriver.loginAs("OMID", "1111");
        // The person refresh asks for confirmation, and the wait covers both the person row and
        // the chat users that come with it.
        AppDriver.click(G.personRefreshLayout);
        AppDriver.answer(android.content.DialogInterface.BUTTON_POSITIVE);
        AppDriver.waitFor(() -> G.persons.size() == 1 && G.chatUsers.size() > 0);
        AppDriver.click(G.messageIcon);
        MessengerActivity messenger = AppDriver.next(main);
        RecyclerView users = messenger.findViewById(R.id.rec_users);
        AppDriver.click(users.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.root_layout));
        ChatActivity chat = AppDriver.next(messenger);
        ((EditText) chat.findViewById(R.id.txt_msg)).setText("hello");
        AppDriver.click(chat.findViewById(R.id.img_send_msg));
        // Going back and opening the chat again reloads its messages. The check is that the last
        // one is still marked outgoing.
        AppDriver.click(chat.findViewById(R.id.img_back_to_messenger_list));
        messenger = AppDriver.next(chat);
        users = messenger.findViewById(R.id.rec_users);
        AppDriver.click(users.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.root_layout));
        AppDriver.next(messenger);
        assertEquals("hello", G.chatMessages.get(G.chatMessages.size() - 1).text);
        assertTrue(G.chatMessages.get(G.chatMessages.size() - 1).outgoing);
    }
}
