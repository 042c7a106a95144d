package ir.welbeto.android.tadarok.view.activity;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.adapter.MessengerAdapter;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.core.ChatSyncManager;
import ir.welbeto.android.tadarok.helper.utils.AppUtils;

/**
 * Lists chat users from G.chatUsers. Back from here always goes to the main screen.
 */
public class MessengerActivity extends EnhancedActivity {

    private RecyclerView usersList;
    private ImageView backButton;
    @Override
    public void onBackPressed() {
        AppUtils.openActivity(MainActivity.class,4);

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messenger);
        init();
    }
    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * The adapter is built once in onCreate, not on resume. It is kept in G.messengerAdapter, and the
     * unread count is taken first.
     */
    public void setupAdapter(){
        actionBar.hide();
        ChatSyncManager.getInstance().countUnread();
        MessengerAdapter adapter = new MessengerAdapter(G.chatUsers);
        G.messengerAdapter = adapter;
        usersList.setAdapter(adapter);
    }

    public void bindViews(){
        usersList = findViewById(R.id.rec_users);
        backButton = findViewById(R.id.back_to_main_activity);


    }

    /**
     * Views are bound first, because both later steps use them.
     */
    public void init() {
        bindViews();
        setupAdapter();
        setupListeners();

    }


    public void setupListeners() {

        backButton.setOnClickListener(view -> {
            AppUtils.openActivity(MainActivity.class,4);
        });




    }
}
