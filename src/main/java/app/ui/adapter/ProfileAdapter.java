/*
 * Shows address entries in swipeable rows and keeps them in step with the database. Each row's
 * swipe state is tracked by a ViewBinderHelper under a string key. Tapping a row copies its
 * address into G.factorPerson and opens AcceptStockActivity. The edit button either fills
 * ProfileActivity.newProfileInput (person rows) or opens a dialog that writes a new address to the
 * database. The swipe action blanks or deletes the stored address and removes the entry from the
 * list.
 */
package app.ui.adapter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;

import app.database.DatabaseManager;
import app.model.ProfileItem;

import ir.welbeto.android.TadarokApp.R;
import ir.welbeto.android.tadarok.base.G;
import ir.welbeto.android.tadarok.helper.utils.AppUtils;
import ir.welbeto.android.tadarok.view.activity.AcceptStockActivity;
import ir.welbeto.android.tadarok.view.activity.ProfileActivity;

import java.util.ArrayList;

public class ProfileAdapter extends RecyclerView.Adapter<ProfileAdapter.ProfileHolder> {

    private DatabaseManager dbHelper;
    /**
     * This is the caller's list itself, not a copy, so a swipe removal also changes the list the
     * caller holds.
     */
    private ArrayList<ProfileItem> profiles;
    /**
     * Remembers the open or closed state of each SwipeRevealLayout by key, so a recycled holder
     * shows the state of the item now bound to it.
     */
    private final ViewBinderHelper viewBinder;

    public ProfileAdapter(ArrayList<ProfileItem> profiles) {

        this.dbHelper = new DatabaseManager(G.database);
        this.profiles = profiles;
        this.viewBinder = new ViewBinderHelper();
    }

    @Override
    public void onBindViewHolder(ProfileHolder holder, @SuppressLint("RecyclerView") int position) {

        final ProfileItem profile = profiles.get(position);
        // The key is profile.toString(), so two items whose toString values are equal share one
        // open or closed state.
        viewBinder.bind(holder.swipeLayout, profile.toString());
        // With this set, opening one row closes any other open row. It is set again on every bind,
        // though once is enough.
        viewBinder.setOpenOnlyOne(true);

        holder.profileText.setText(profile.address);

        // Person rows hide the swipe action area. INVISIBLE keeps its space in the layout. Their
        // edit goes through the input field on ProfileActivity rather than a dialog.
        if (profile.isPerson) {
            holder.swipeImageLayout.setVisibility(View.INVISIBLE);
            holder.editIcon.setImageResource(R.drawable.edit_and_save);
            holder.editButton.setOnClickListener(view -> {
                // ProfileActivity.newProfileInput must already hold a view. The selection call
                // puts the cursor after the copied text.
                ProfileActivity.newProfileInput.setText(profile.address);
                ProfileActivity.newProfileInput.requestFocus();
                ProfileActivity.newProfileInput.setSelection(ProfileActivity.newProfileInput.getText().length());
            });
        } else {
            holder.swipeImageLayout.setVisibility(View.VISIBLE);
            holder.editIcon.setImageResource(R.drawable.edit);
            holder.editButton.setOnClickListener(view -> {

                // The dialog is built on G.currentActivity, so that activity must be the one on
                // screen when edit is tapped.
                final Dialog dialog = new Dialog(G.currentActivity);
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.edit_profile);
                final EditText addressEdit = dialog.findViewById(R.id.edt_profile);
                final Button okButton = dialog.findViewById(R.id.btnOk);
                final Button cancelButton = dialog.findViewById(R.id.btnCancel);

                addressEdit.setText(profile.address);
                addressEdit.setSelection(addressEdit.getText().length());

                okButton.setOnClickListener(okView -> {
                    // The item is changed in place before the database write, so the rebind below
                    // shows the new text even without reloading the list.
                    profile.address = addressEdit.getText().toString();
                    if (profile.isPerson) {
                        dbHelper.update(
                                "person",
                                new String[]{"personAddress"},
                                new Object[]{profile.address},
                                "personIdTdk='" + profile.id + "'"
                        );
                    } else {
                        dbHelper.update(
                                "profile",
                                new String[]{"personAddress"},
                                new Object[]{profile.address},
                                "profileId=" + profile.id
                        );
                    }
                    // Rebinds every row, not just the edited one.
                    notifyDataSetChanged();
                    dialog.dismiss();
                });

                cancelButton.setOnClickListener(cancelView -> {
                    dialog.dismiss();
                });

                dialog.show();
            });
        }

        holder.profileRootLayout.setOnClickListener(view -> {
            // G.factorPerson must already be set before a profile row is tapped.
            G.factorPerson.address = profile.address;
            AppUtils.openActivity(AcceptStockActivity.class, 1);
        });

        // Once profileText has been laid out, the swipe root is given the text's measured height,
        // so the swipe background matches the row. The listener removes itself first so it runs
        // only once per bind. Each bind adds a fresh listener.
        holder.profileText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                holder.profileText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                final int height = holder.profileText.getMeasuredHeight();
                final ViewGroup.LayoutParams params = holder.swipeRootLayout.getLayoutParams();
                params.height = height;
                holder.swipeRootLayout.setLayoutParams(params);
            }
        });

        // For a person row, the stored address is blanked and the record kept. For other rows, the
        // profile record is deleted. The row's own entry is then removed from the list, and all
        // rows are rebound.
        holder.swipeImageLayout.setOnClickListener(view -> {

            if (profile.isPerson) {
                dbHelper.update(
                        "person",
                        new String[]{"personAddress"},
                        new Object[]{""},
                        "personIdTdk='" + profile.id + "'"
                );
            } else {
                dbHelper.delete(
                        "profile",
                        "profileId='" + profile.id + "'"
                );
            }
            // Removes the first entry equal to this item, not by position, so it does not rely on
            // the position captured at bind time.
            profiles.remove(profile);
            notifyDataSetChanged();
        });
    }

    @Override
    public int getItemCount() {
        return profiles.size();
    }

    class ProfileHolder extends RecyclerView.ViewHolder {

        SwipeRevealLayout swipeLayout;
        ViewGroup swipeRootLayout, profileRootLayout;
        TextView profileText;
        ImageView editIcon;
        LinearLayout editButton, swipeImageLayout;

        public ProfileHolder(View root) {
            super(root);

            this.swipeLayout = root.findViewById(R.id.swipe_layout);
            this.swipeRootLayout = root.findViewById(R.id.layout_root_swipe);
            this.profileRootLayout = root.findViewById(R.id.layout_root_profile);
            this.profileText = root.findViewById(R.id.txt_profile);
            this.editIcon = root.findViewById(R.id.img_edit_profile);
            this.editButton = root.findViewById(R.id.btn_edit_profile);
            this.swipeImageLayout = root.findViewById(R.id.layout_root_img_swipe);
        }
    }

    @Override
    public ProfileHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because the RecyclerView attaches the row view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_profile, parent, false);
        return new ProfileHolder(v);
    }
}
