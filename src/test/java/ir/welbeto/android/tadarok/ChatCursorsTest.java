/*
 * Checks that fetching chat messages and counting unread ones close every cursor they open. It
 * compares the number of CloseGuard reports that mention Cursor before and after a two-message
 * fetch and a return to the messenger list.
 */
package ir.welbeto.android.tadarok;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.view.activity.ChatActivity;
import ir.welbeto.android.tadarok.view.activity.MessengerActivity;

@RunWith(RobolectricTestRunner.class)
public class ChatCursorsTest {

    /** Cursors opened and not closed, taken at a quiet moment (the fewest of a few looks). */
    private static int open() throws InterruptedException {
        // Starting at Integer.MAX_VALUE lets the first read set the minimum. The smallest of five
        // reads taken 50 ms apart is kept, and the sleep in the update clause also runs after the
        // last read.
        int n = Integer.MAX_VALUE;
        for (int i = 0; i < 5; i++, Thread.sleep(50)) {
            n = Math.min(n, (int) ShadowCloseGuard.getErrors().stream().filter(t -> String.valueOf(t.getMessage()).contains("Cursor")).count());
        }
        return n;
    }

    /** A refresh that fetches two messages, and the messenger list's unread count with two contacts, leave no cursor open. */
    @Test
    public void fetchAndUnreadCountCloseTheirCursors() throws Exception {
        ChatActivity chat = ChatTest.openChatWithReza();
        // The baseline is taken only after the first message is marked read, so cursors from
        // opening the chat are already counted.
        AppDriver.waitFor(() -> "1".equals(ChatTest.chat("sendStatusRead", "ref=1")));
        int before = open();
        ChatTest.asReza(new JSONObject().put("Action", "pm").put("Text", "سلام").put("To", "ALI").put("BlockTag", "5"));
        AppDriver.click(chat.findViewById(R.id.refreshChat));
        // A size of two means the refresh fetched the new message alongside the first.
        AppDriver.waitFor(() -> G.chatMessages.size() == 2);
        AppDriver.click(chat.findViewById(R.id.img_back_to_messenger_list));
        MessengerActivity messenger = AppDriver.next(chat);
        // Waiting for the second read mark lets the messenger list finish its queries before
        // counting.
        AppDriver.waitFor(() -> "1".equals(ChatTest.chat("sendStatusRead", "ref=2")));
        assertEquals(2, G.chatUsers.size());
        // An equal count means the fetch and the unread count left no cursor unclosed.
        assertEquals(before, open());
    }
}
