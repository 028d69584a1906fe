/*
 * Lists the accounts saved in the shared preferences file named by
 * CommonUtil.getAllUsersSharedPref, with a login mode and a remove mode. Each stored value is a
 * LoginResponse as JSON, read back with Gson. Every UsersAdaper built here gets the same
 * loginResponses list, so rows removed in remove mode are still gone after switching back. Add
 * account opens MainActivity, and back from remove mode rebuilds the list in login mode.
 */
package norbetec.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import norbetec.app.Models.LoginResponse;

import java.util.ArrayList;
import java.util.Map;

public class QuickLogin extends AppCompatActivity {
    private RecyclerView recyclerView;
    private UsersAdaper mAdapter;
    private RecyclerView.LayoutManager layoutManager;
    private ArrayList<String> userArray;
    private ArrayList<LoginResponse> loginResponses;
    private Button removeAccountButton;
    private Button addAccountButton;

    /**
     * Read by onBackPressed to tell which mode the list is showing.
     */
    private Boolean isRemoveAccount = false;
    @Override
    public void onBackPressed()
    {
        // Back only leaves remove mode; in login mode nothing happens, because super is not
        // called.
        if(isRemoveAccount) {
            isRemoveAccount = false;
            recyclerView = findViewById(R.id.recyclerView);
            recyclerView.setHasFixedSize(true);
            layoutManager = new LinearLayoutManager(this);
            // A new adapter is needed rather than a flag change, since UsersAdaper fixes its mode
            // in its constructor.
            mAdapter = new UsersAdaper(loginResponses, false);
            recyclerView.setAdapter(mAdapter);
            recyclerView.setLayoutManager(layoutManager);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_login);
        addAccountButton = findViewById(R.id.addAccount);
        removeAccountButton = findViewById(R.id.removeAccount);
        removeAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isRemoveAccount = true;
                recyclerView = findViewById(R.id.recyclerView);
                recyclerView.setHasFixedSize(true);
                layoutManager = new LinearLayoutManager(QuickLogin.this);
                mAdapter = new UsersAdaper(loginResponses,true );
                recyclerView.setAdapter(mAdapter);
                recyclerView.setLayoutManager(layoutManager);
            }
        });
        addAccountButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(QuickLogin.this, MainActivity.class);
                startActivity(intent);
            }
        });
        loginResponses = new ArrayList<LoginResponse>();
        userArray = new ArrayList<String>();
        SharedPreferences shared =getSharedPreferences(CommonUtil.getAllUsersSharedPref(), MODE_PRIVATE);
        Gson gson = new Gson();

        // getAll returns a map with no set order, so account order may differ between launches;
        // each value must be a JSON string that Gson can map onto LoginResponse.
        for (Map.Entry<String, ?> entry : shared.getAll().entrySet()) {
            Log.d("map values", entry.getKey());
            LoginResponse loginResponse = gson.fromJson( shared.getString(entry.getKey(), null), LoginResponse.class);
            loginResponses.add(loginResponse);
        }
        for ( LoginResponse loginR : loginResponses){
            userArray.add(loginR.uid.toString());
        }
        // The first display is always login mode.
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        mAdapter = new UsersAdaper(loginResponses, false);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setLayoutManager(layoutManager);

    }
}
