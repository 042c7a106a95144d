/*
 * Checks that a chat message whose sending failed can be sent again from its row's popup menu. The
 * send port is pointed at a dead port so sending fails, and the failed flag and an unsent row are
 * awaited. The port is then restored, the row is tapped, the popup's first item is picked, and the
 * sent flag is awaited. The result is checked in the local userChat table and in the server's
 * messages.json.
 */
package ir.welbeto.android.tadarok;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import app.ui.menu.ResendMenu;
import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.view.activity.ChatActivity;

@RunWith(RobolectricTestRunner.class)
public class ChatResendTest {

    /** A message that failed its four tries shows the error mark; its popup's resend sends it. */
    @Test
    public void failedMessageIsResentFromItsPopup() throws Exception {
        ChatActivity chat = ChatTest.openChatWithReza();
        String port = G.sendServerPort;
        G.sendServerPort = "1"; // the send server stops answering
        ((EditText) chat.findViewById(R.id.txt_msg)).setText("تست");
        AppDriver.click(chat.findViewById(R.id.img_send_msg));
        // Index 1 because openChatWithReza leaves the received message at index 0, so the newly
        // typed outgoing message is the second entry of G.chatMessages.
        AppDriver.waitFor(() -> G.chatMessages.get(1).failed);
        assertEquals("0", ChatTest.chat("sended", "msg='تست'"));
        // The working port must be back before the resend, or the second attempt would fail the
        // same way as the first.
        G.sendServerPort = port;

        RecyclerView list = chat.findViewById(R.id.rec_chat);
        AppDriver.click(list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.root_layout_chat));
        // The cast assumes the latest popup shown is a ResendMenu. Calling onMenuItemClick with
        // item 0 stands in for tapping it, so item 0 must stay the resend entry.
        ResendMenu menu = (ResendMenu) ShadowPopupMenu.getLatestPopupMenu();
        menu.onMenuItemClick(menu.getMenu().getItem(0));
        AppDriver.waitFor(() -> G.chatMessages.get(1).sent);
        // After the resend the row's sended column turns to 1, and the server holds the text under
        // the ref the app got back.
        assertEquals("1", ChatTest.chat("sended", "msg='تست'"));
        assertEquals("تست", ChatTest.serverMessage(G.chatMessages.get(1).ref).getString("Text"));
    }
}
