/*
 * Binds each saved LoginResponse to a logins_listview row that shows its uid on one of two
 * buttons, chosen by the mode flag given at construction. In login mode a tap opens
 * ProfileActivity with that row's uid and pwd, so it logs in again. In remove mode a tap deletes
 * the account from shared preferences and from the list. Once the list is empty it opens
 * MainActivity. The list is the caller's own object, so removals also change it there.
 */
package norbetec.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import norbetec.app.Models.LoginResponse;

import java.util.ArrayList;

public class UsersAdaper extends RecyclerView.Adapter<UsersAdaper.MyViewHolder> {
    ArrayList<LoginResponse> users;
    /**
     * Taken from the parent in onCreateViewHolder; the click handlers use it, and they only exist
     * after a holder has been created.
     */
    Context context;
    /**
     * Fixed for the adapter's lifetime; switching mode means building a new adapter.
     */
    Boolean isRemoveAccount;
    public UsersAdaper(ArrayList<LoginResponse> user, Boolean removeAccount) {
        users = user;
        isRemoveAccount = removeAccount;
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public Button buttonView;
        public Button removeButtonView;
        public MyViewHolder(View v) {
            super(v);
            buttonView = v.findViewById(R.id.userNameButton);
            removeButtonView = v.findViewById(R.id.removeButtonView);

        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    @NonNull
    public UsersAdaper.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                       int viewType) {
        context = parent.getContext();
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.logins_listview, parent, false);
        return new UsersAdaper.MyViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        // Each branch sets both visibilities, so a row always shows exactly one button whatever
        // the layout's defaults are.
        if(isRemoveAccount){
            holder.buttonView.setVisibility(View.GONE);
            holder.removeButtonView.setVisibility(View.VISIBLE);
            holder.removeButtonView.setText(users.get(position).uid.toString());
            holder.removeButtonView.setOnClickListener( new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // The position is read at click time, because the bind-time position goes
                    // stale once earlier rows are removed; NO_POSITION means the row is leaving
                    // the list, so the click is ignored.
                    int position = holder.getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;
                    SharedPreferences sharedPreferences = context.getSharedPreferences(CommonUtil.getAllUsersSharedPref(), Context.MODE_PRIVATE);
                    SharedPreferences.Editor myEdit = sharedPreferences.edit();
                    // The preference entry is removed by uid, so this works only when each account
                    // is stored under its uid as the key.
                    myEdit.remove(users.get(position).uid.toString());
                    users.remove(position);
                    // After a removal at index 1 of 4 items, rows from index 1 onward are rebound,
                    // so their text and listeners match the shifted data.
                    notifyItemRemoved(position);
                    notifyItemRangeChanged(position, users.size());

                    // commit writes synchronously, so the entry is gone from storage before the
                    // empty check can leave this screen.
                    myEdit.commit();
                    // Removing the last account opens MainActivity so a new one can be added; the
                    // hosting screen is not finished here.
                    if(users.size() ==0){
                        Intent intent = new Intent(context, MainActivity.class);
                        context.startActivity(intent);
                    }
                }
            });
        }
        else {
            holder.removeButtonView.setVisibility(View.GONE);
            holder.buttonView.setVisibility(View.VISIBLE);
            holder.buttonView.setText(users.get(position).uid.toString());
            // The bind-time position is safe here, because this adapter never removes rows in
            // login mode.
            holder.buttonView.setOnClickListener( new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ProfileActivity.class);
                    // The string "true" is what ProfileActivity passes to Boolean.parseBoolean to
                    // decide on a fresh login.
                    intent.putExtra("isFromQuickLogin", "true");
                    intent.putExtra("userName",  users.get(position).uid.toString());
                    intent.putExtra("password", users.get(position).pwd.toString());
                    context.startActivity(intent);
                }
            });
        }




    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return users.size();
    }
}
