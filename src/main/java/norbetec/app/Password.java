/*
 * Settings page that shows the current user's uid. On save, it replaces that user's pwd with the
 * typed text and stores the user again, both as the current user and in the all-users store under
 * its uid, then closes the page.
 */
package norbetec.app;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import norbetec.app.Models.LoginResponse;

public class Password extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        CommonUtil commonUtil = new CommonUtil(this);
        LoginResponse user = commonUtil.getCurrentUser();
        ((TextView) findViewById(R.id.userName)).setText(user.uid.toString());
        findViewById(R.id.save).setOnClickListener(v -> {
            user.pwd = ((EditText) findViewById(R.id.password)).getText().toString();
            commonUtil.saveCurrentUser(user);
            finish();
        });
    }
}
