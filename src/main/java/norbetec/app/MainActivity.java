/*
 * Login screen. A navigation URL passed in the launch intent is stored first. The login button
 * then fetches the device token, sends uid, pwd and token to the login API, saves the returned
 * account on success and opens ProfileActivity. A failed token fetch or a failed login shows a
 * toast, and the user stays on this screen.
 */
package norbetec.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.VolleyError;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import norbetec.app.Models.LoginResponse;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private CommonUtil commonUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        commonUtil = new CommonUtil(this);
        String navigationURL = getIntent().getStringExtra("navigationURL");
        // Stored before login so the URL outlives this activity. A launch without the extra leaves
        // any earlier stored value in place.
        if (navigationURL != null) commonUtil.setNavigationURL(navigationURL);
        findViewById(R.id.login).setOnClickListener(v -> login());
    }

    private void login() {
        // Read on the click, before the asynchronous token request, so the callbacks below use the
        // text as it was at that moment.
        String uid = ((EditText) findViewById(R.id.userName)).getText().toString();
        String pwd = ((EditText) findViewById(R.id.password)).getText().toString();
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Toast.makeText(this, "Token generation failed. Please try again.", Toast.LENGTH_LONG).show();
                return;
            }
            commonUtil.callLoginApi(uid, pwd, task.getResult().getToken(), new CommonUtil.VolleyCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    // The response carries the "headers" string that callLoginApi added, so the
                    // saved user keeps the session cookie along with the account.
                    commonUtil.saveCurrentUser(new Gson().fromJson(response.toString(), LoginResponse.class));
                    startActivity(new Intent(MainActivity.this, ProfileActivity.class));
                }

                @Override
                public void onError(VolleyError error) {
                    Toast.makeText(MainActivity.this, "ERROR - LIST : " + error, Toast.LENGTH_LONG).show();
                }
            });
        });
    }
}
