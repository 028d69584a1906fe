/*
 * Shows the signed-in web app in a WebView and offers a menu that opens the account picker or the
 * password screen. When the extra "isFromQuickLogin" is "true", onCreate first gets a Firebase
 * instance token and calls the login API with the passed user name and password. It then saves the
 * response as the current user and only after that calls perform. Otherwise perform runs at once
 * with the user already saved. perform copies the Set-Cookie header from that saved user into the
 * WebView's cookie store before loading a page, so pages open in that session.
 */
package norbetec.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.VolleyError;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import norbetec.app.Models.LoginResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity {
    private CommonUtil commonUtil;
    private ProgressDialog progressDialog;
    private WebView myWebView;
    String cookie;
    CookieManager cookieManager;
    /**
     * Kept as a String and parsed with Boolean.parseBoolean, so only "true" (any case) starts a
     * fresh login; a missing extra gives null, which parses to false.
     */
    String isFromQuickLogin;
    String uid;
    String pwd;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.user_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem menuItem) {
        // Each known item starts another activity without finishing this one; super still runs for
        // every item and its result is returned.
        switch (menuItem.getItemId()){
            case R.id.log_out:
                startQuickLoginActivity();
                break;
            case R.id.settings:
                startSettingPage();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        this.commonUtil = new CommonUtil(this);
        this.isFromQuickLogin = getIntent().getStringExtra("isFromQuickLogin");
        this.uid = getIntent().getStringExtra("userName");
        this.pwd = getIntent().getStringExtra("password");
        if(Boolean.parseBoolean(isFromQuickLogin))
        {

            // The token request is asynchronous, so the WebView stays empty until login succeeds;
            // on any failure only a toast is shown and perform never runs.
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        // On success, log in again with the stored credentials and the new token.
                        @Override
                        public void onComplete(@NonNull Task<InstanceIdResult> task) {
                            if (task.isSuccessful()){
                                String token = task.getResult().getToken();
                                commonUtil.callLoginApi(uid, pwd, token,  new CommonUtil.VolleyCallback(){
                                    @Override
                                    public void onSuccess(JSONObject response){
                                        Log.d("CODE", "login response received");
                                        try {

                                            LoginResponse loginResponse = new LoginResponse();
                                            // response.get throws JSONException for a missing key,
                                            // so one absent field skips both saveCurrentUser and
                                            // perform.
                                            loginResponse.headers = response.get("headers");
                                            loginResponse. empId  = response.get("empId") ;
                                            loginResponse.pwd = response.get("pwd") ;
                                            loginResponse.status = response.get("status") ;
                                            loginResponse.token = response.get("token") ;
                                            loginResponse.uid = response.get("uid") ;
                                            // This must come before perform, because perform reads
                                            // the user back through getCurrentUser rather than
                                            // using this local object.
                                            commonUtil.saveCurrentUser(loginResponse);
                                            perform();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            Toast.makeText(ProfileActivity.this, "ERROR - LIST : " + e, Toast.LENGTH_LONG).show();
                                        }

                                    }
                                    @Override
                                    public void onError(VolleyError error){
                                        Toast.makeText(ProfileActivity.this, "ERROR - LIST : " + error, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                            else{
                                Toast.makeText(ProfileActivity.this, "Token generation failed. Please try again.", Toast.LENGTH_LONG).show();
                            }
                        }

                    });
        }
        else{
            perform();
        }

    }

    private void perform() {
        LoginResponse loginResponse = commonUtil.getCurrentUser();
        try{
            // headers is held as a plain Object, so it is turned into a string and parsed again;
            // if that fails or Set-Cookie is absent, the exception is caught and cookie keeps its
            // earlier value, null on the first run.
            JSONObject headersObject = new JSONObject(loginResponse.headers.toString() );
            cookie = headersObject.get("Set-Cookie").toString();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        // Not cancelable, so only onPageFinished or the external-link and error paths below close
        // it.
        progressDialog = new ProgressDialog(this,R.style.MyAlertDialogStyle);
        progressDialog.setMessage("loading");
        progressDialog.setCancelable(false);
        progressDialog.show();
        cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Set before any loadUrl so that the first request already carries the session cookie.
        cookieManager.setCookie("webapp.example", cookie);
        myWebView = findViewById(R.id.webview);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setLoadWithOverviewMode(true);
        myWebView.getSettings().setUseWideViewPort(true);
        myWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        myWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Shown again for each navigation; the branches that hand the URL to another app
                // dismiss it themselves, since no page finish will follow.
                progressDialog.show();
                try {
                    // "intent" and "zoomus" URLs go to other apps. The new Intent keeps only the
                    // action, data and package, plus the BROWSABLE category, so extras and
                    // components in the URL are dropped. A parse error, or no app to handle it,
                    // lands in the catch.
                    if (url.startsWith("intent") || url.startsWith("zoomus")) {
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        Intent newIntent = new Intent(intent.getAction());
                        newIntent.setData(intent.getData());
                        newIntent.setPackage(intent.getPackage());
                        newIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                        startActivity(newIntent);
                        progressDialog.dismiss();
                    } else {
                        // Every other URL is loaded in this same WebView, and returning true tells
                        // the WebView that the app has handled it.
                        myWebView.loadUrl(url);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    progressDialog.dismiss();

                }
                return true;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                progressDialog.dismiss();
            }
        });
        // A stored navigation URL is loaded once and then cleared through clearNotificationData,
        // so later calls fall back to the home page.
        String navigationURL = commonUtil.getNavigationURL();
        if(navigationURL!=null)
        {
            myWebView.loadUrl(navigationURL);
            commonUtil.clearNotificationData();
        }
        else
            myWebView.loadUrl("https://webapp.example/a/homeLinkAct");
    }
    private void startQuickLoginActivity() {
        Intent i = new Intent(this,QuickLogin.class);
        startActivity(i);
    }
    /**
     * Empty and without super, so the back button does nothing on this screen; leaving goes
     * through the menu.
     */
    @Override
    public void onBackPressed()
    {

    }
    private void startSettingPage()
    {
        Intent i = new Intent(this,Password.class);
        startActivity(i);
    }
}
