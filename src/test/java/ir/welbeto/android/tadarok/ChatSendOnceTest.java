/*
 * Checks that a message already on its way is not sent a second time when a chat fetch finishes
 * meanwhile. A local ServerSocket accepts the app's connection and never answers, which keeps the
 * send in flight. A reply is then posted for the user and a refresh is done. The local trySend
 * count must still be 1 both while the send hangs and after it completes through the restored
 * port.
 */
package ir.welbeto.android.tadarok;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.view.activity.ChatActivity;

@RunWith(RobolectricTestRunner.class)
public class ChatSendOnceTest {

    /** A fetch that ends while ALI's message is still on its way to a slow send server starts no second send of it. */
    @Test
    public void messageOnItsWayIsNotSentAgainWhenAFetchEnds() throws Exception {
        ChatActivity chat = ChatTest.openChatWithReza();
        // The read receipt of message 1 is awaited first, so the chat has settled before the slow
        // send starts.
        AppDriver.waitFor(() -> "1".equals(ChatTest.chat("sendStatusRead", "ref=1")));
        // Port 0 lets the system pick a free port, with a backlog of 5, on loopback only. The
        // 20000 ms timeout makes accept throw rather than hang forever if the app never connects.
        try (ServerSocket slow = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            slow.setSoTimeout(20000);
            String port = G.sendServerPort;
            G.sendServerPort = String.valueOf(slow.getLocalPort()); // the send server takes the message, answers late
            ((EditText) chat.findViewById(R.id.txt_msg)).setText("سلام");
            AppDriver.click(chat.findViewById(R.id.img_send_msg));
            // accept returns once the app has connected, so the send is known to be under way. The
            // socket is held open without an answer.
            Socket first = slow.accept();
            ChatTest.asReza(new JSONObject().put("Action", "pm").put("Text", "هستی؟").put("To", "ALI").put("BlockTag", "8"));
            AppDriver.click(chat.findViewById(R.id.refreshChat));
            // Three entries: the received message, the outgoing one still pending, and the reply
            // just fetched.
            AppDriver.waitFor(() -> G.chatMessages.size() == 3);
            // The extra two seconds give a wrongly started second send time to raise trySend
            // before it is read.
            Thread.sleep(2000);
            assertEquals("1", ChatTest.chat("trySend", "msg='سلام'"));
            G.sendServerPort = port;
            // Closing the held connection ends the first attempt. The later wait then needs the
            // app to finish the send through the restored port.
            first.close();
        }
        AppDriver.waitFor(() -> G.chatMessages.get(1).sent);
        assertEquals("1", ChatTest.chat("trySend", "msg='سلام'"));
    }
}
