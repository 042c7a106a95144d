/*
 * Shows chat messages one row per message, each with its text, time and a delivery icon. Outgoing
 * rows are pinned to the container's end edge and incoming rows to its start edge by rewriting the
 * row's constraints on every bind. Tapping a failed message opens a resend menu, whose listener
 * clears the failure flag, redraws the row and asks ChatSyncManager to resume sending. Creating a
 * holder also scrolls the list toward its end whenever the message count has grown.
 */
package app.ui.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;

import app.model.ChatMessage;
import app.ui.menu.ResendMenu;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.core.ChatSyncManager;
import ir.welbeto.android.tadarok.helper.utils.AppUtils;

import java.util.ArrayList;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ChatHolder> {

    private ArrayList<ChatMessage> messages;
    private RecyclerView recyclerView;
    /**
     * One ConstraintSet serves every row; each bind clones the holder's container first, so
     * constraints from an earlier row do not carry over.
     */
    private ConstraintSet constraintSet = new ConstraintSet();
    /**
     * Message count recorded when a holder last triggered a scroll; ChatHolder's constructor
     * compares against it.
     */
    private int shownCount = 0;

    public ChatAdapter(ArrayList<ChatMessage> messages, RecyclerView recyclerView) {
        this.messages = messages;
        this.recyclerView = recyclerView;
    }

    @Override
    public ChatHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_chat, parent, false);
        return new ChatHolder(view);
    }

    @Override
    public void onBindViewHolder(ChatHolder holder, @SuppressLint("RecyclerView") int position) {
        ChatMessage message = messages.get(position);

        holder.messageView.setText(message.text);
        holder.timeView.setText(message.time);

        // Flags are checked in the order read, sent, failed, so a read message shows the read icon
        // whatever the other flags say, and the wait icon spins only when none is set. Rotation is
        // stopped in the other branches because a recycled holder may still be spinning from a
        // pending row.
        if (message.read) {
            AppUtils.stopRotation(holder.waitIcon);
            holder.waitIcon.setImageResource(R.drawable.read);
        } else if (message.sent) {
            AppUtils.stopRotation(holder.waitIcon);
            holder.waitIcon.setImageResource(R.drawable.send);
        } else if (message.failed) {
            AppUtils.stopRotation(holder.waitIcon);
            holder.waitIcon.setImageResource(R.drawable.error);
        } else {
            AppUtils.startRotation(holder.waitIcon);
            holder.waitIcon.setImageResource(R.drawable.wait);
        }

        if (message.outgoing) {//from
            holder.rootLayout.setBackgroundResource(R.drawable.background_adapter_chat_from);
            holder.waitIcon.setVisibility(View.VISIBLE);
            // The opposite edge is cleared before connecting, or a START constraint left from an
            // incoming row would stay next to the new END one.
            constraintSet.clone(holder.containerLayout);
            constraintSet.clear(R.id.root_layout_chat, ConstraintSet.START);
            constraintSet.connect(R.id.root_layout_chat, ConstraintSet.END,R.id.root_chat_container, ConstraintSet.END, 0);
        } else {//to
            holder.rootLayout.setBackgroundResource(R.drawable.background_adapter_chat_to);
            holder.waitIcon.setVisibility(View.GONE);
            constraintSet.clone(holder.containerLayout);
            constraintSet.clear(R.id.root_layout_chat, ConstraintSet.END);
            constraintSet.connect(R.id.root_layout_chat, ConstraintSet.START,R.id.root_chat_container, ConstraintSet.START, 0);
        }
        constraintSet.applyTo(holder.containerLayout);


        holder.rootLayout.setOnClickListener(v -> {
            if (message.failed) {
                // show options regarding messages
                ResendMenu resendMenu = new ResendMenu(holder.rootLayout, message.dbId);
                resendMenu.listener = () -> {
                    message.failed = false;
                    // Rebinds only this row, at the position captured when it was bound.
                    notifyItemChanged(position);

                    ChatSyncManager.getInstance().resumeSending();
                };
                resendMenu.show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    class ChatHolder extends RecyclerView.ViewHolder {
        public TextView messageView;
        public TextView timeView;
        public ConstraintLayout containerLayout;
        public ViewGroup rootLayout;
        public ImageView waitIcon;

        public ChatHolder(View itemView) {
            super(itemView);
            containerLayout = itemView.findViewById(R.id.root_chat_container);
            rootLayout = itemView.findViewById(R.id.root_layout_chat);
            messageView = itemView.findViewById(R.id.userMsg);
            timeView = itemView.findViewById(R.id.txt_time);
            waitIcon = itemView.findViewById(R.id.img_wait);

            // Runs only when a holder is created, not when one is rebound; e.g. with shownCount 5
            // and 6 messages it records 6 and scrolls once.
            if (shownCount < getItemCount()) {
                shownCount = getItemCount();
                recyclerView.smoothScrollToPosition(messages.size());
            }

            // Caps the bubble text at 80% of the screen width, e.g. 1080 pixels gives 864.
            messageView.setMaxWidth((int)(AppUtils.getScreenWidth() * 0.80));
        }
    }


}
