/*
 * Shows one row per TitledEntry with its title and an unread-count badge, and opens ChatActivity
 * for that entry when the row is tapped. The entry's userName and userTitle go to the activity as
 * keys and values paired by index.
 */
package app.ui.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.TitledEntry;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.helper.utils.AppUtils;
import ir.welbeto.android.tadarok.view.activity.ChatActivity;

import java.util.ArrayList;

public class MessengerAdapter extends RecyclerView.Adapter<MessengerAdapter.MessengerViewHolder> {

    /**
     * Held by reference; getItemCount reads its current size each time.
     */
    private ArrayList<TitledEntry> contacts;

    public MessengerAdapter(ArrayList<TitledEntry> contacts) {
        this.contacts = contacts;
    }

    @Override
    public void onBindViewHolder(final MessengerViewHolder holder, @SuppressLint("RecyclerView") int position) {
        final TitledEntry contact = contacts.get(position);
        // Zero and negative unread counts hide the badge. INVISIBLE keeps its space in the layout, unlike
        // GONE.
        if (contact.unreadCount > 0) {
            holder.badgeCount.setVisibility(View.VISIBLE);
        } else {
            holder.badgeCount.setVisibility(View.INVISIBLE);
        }
        holder.userNameText.setText(contact.userTitle);
        // The count is set even while the badge is hidden, so a recycled holder never shows a
        // stale number once the badge becomes visible.
        holder.badgeCount.setText(contact.unreadCount + "");
        holder.rootGroup.setOnClickListener(view -> {
            // Keys pair with values by index: USERNAME gets userName, and USERTITLE gets userTitle.
            String[] keys = {"USERNAME", "USERTITLE"};
            AppUtils.openActivity(ChatActivity.class, 2, keys, new Object[]{contact.userName, contact.userTitle});
        });
    }

    @Override
    public int getItemCount() {
        return this.contacts.size();
    }

    @Override
    public MessengerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_messenger, parent, false);
        return new MessengerViewHolder(view);
    }

    class MessengerViewHolder extends RecyclerView.ViewHolder {

        public ViewGroup rootGroup;
        public TextView userNameText, badgeCount;

        public MessengerViewHolder(View view) {
            super(view);
            // root_layout is the click target; the inflated root view itself gets no listener.
            rootGroup = view.findViewById(R.id.root_layout);
            userNameText = view.findViewById(R.id.userNameList);
            badgeCount = view.findViewById(R.id.badge_user_msg);
        }

    }
}
