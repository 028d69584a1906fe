/*
 * Wraps the login request and the app's saved state. callLoginApi posts uid, pwd and device token
 * as JSON to the server's /login path and adds the response headers to the parsed JSON as a string
 * under "headers". saveCurrentUser writes the Gson form of a user twice: as the current user in
 * the "norbetec" preferences, and under its uid in a separate all-users store, where saving the
 * same uid again replaces its entry. The navigation URL is one key in "norbetec" that
 * setNavigationURL sets, getNavigationURL reads and clearNotificationData removes.
 */
package norbetec.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import norbetec.app.Models.LoginResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtil {
    // The web app's address: a run or a test points it at another server.
    static String serverUrl = "https://webapp.example";
    private static final String CURRENT_USER = "currentUser";
    private static final String NAVIGATION_URL = "navigationURL";
    private final Context context;
    /**
     * Built on the first login call and reused by later calls on this instance, so a CommonUtil
     * used only for preferences never creates a queue.
     */
    private RequestQueue requestQueue;

    public interface VolleyCallback {
        void onSuccess(JSONObject response);
        void onError(VolleyError error);
    }

    public CommonUtil(Context context) {
        this.context = context;
    }

    /**
     * Name of the preferences file that maps each saved uid to its user JSON; the tests read this
     * store directly.
     */
    public static String getAllUsersSharedPref() {
        return "allUsers";
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences("norbetec", Context.MODE_PRIVATE);
    }

    public void callLoginApi(String uid, String pwd, String token, final VolleyCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("uid", uid).put("pwd", pwd).put("token", token);
        } catch (JSONException e) {
            // Turns the checked JSONException into an unchecked one, so the method needs no throws
            // clause.
            throw new IllegalArgumentException(e);
        }
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
        requestQueue.add(new JsonObjectRequest(Request.Method.POST, serverUrl + "/login", body,
                callback::onSuccess, callback::onError) {
            // Hands the response headers on with the JSON, for the session cookie.
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                Response<JSONObject> parsed = super.parseNetworkResponse(response);
                try {
                    // Only a successful parse has a result to extend. The headers map becomes a
                    // JSON string such as {"Set-Cookie":"JSESSIONID=..."}, which Gson later maps
                    // into LoginResponse.headers.
                    if (parsed.isSuccess()) parsed.result.put("headers", new JSONObject(response.headers).toString());
                } catch (JSONException e) {
                    // A failure while adding the headers turns the whole response into an error,
                    // so callback.onError runs instead of onSuccess.
                    return Response.error(new ParseError(e));
                }
                return parsed;
            }
        });
    }

    public void saveCurrentUser(LoginResponse user) {
        String json = new Gson().toJson(user);
        preferences().edit().putString(CURRENT_USER, json).apply();
        // Keyed by user.uid.toString(), so uid must be set; a second save for the same uid
        // overwrites that entry rather than adding one.
        context.getSharedPreferences(getAllUsersSharedPref(), Context.MODE_PRIVATE).edit()
                .putString(user.uid.toString(), json).apply();
    }

    public LoginResponse getCurrentUser() {
        // With no saved user the stored string is null, and Gson's fromJson then returns null, so
        // callers receive null.
        return new Gson().fromJson(preferences().getString(CURRENT_USER, null), LoginResponse.class);
    }

    public void setNavigationURL(String navigationURL) {
        preferences().edit().putString(NAVIGATION_URL, navigationURL).apply();
    }

    public String getNavigationURL() {
        return preferences().getString(NAVIGATION_URL, null);
    }

    public void clearNotificationData() {
        // Removes only the navigation URL; the current user and the all-users store are left as
        // they are.
        preferences().edit().remove(NAVIGATION_URL).apply();
    }
}
