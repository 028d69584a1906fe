/*
 * Robolectric tests that drive the screens end to end against a local login server on a loopback
 * port. They cover login, failed login, notification links, quick login from saved accounts,
 * removing and adding accounts, the profile menu and a password change. Helpers build activities
 * and poll the main looper until asynchronous network results arrive. saveAccount stores users
 * directly with the fixed cookie value "saved", so assertFreshCookie can tell a session that came
 * from a real login.
 */
package norbetec.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.util.*;
import java.util.function.BooleanSupplier;

import loginserver.LoginServer;
import norbetec.app.Models.LoginResponse;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The page ProfileActivity is expected to load when no notification URL is pending.
     */
    private static final String HOME = "https://webapp.example/a/homeLinkAct";
    /**
     * Stays 0 until the server has been started; start(0) asks the system for a free port.
     */
    private static int port;
    private final CommonUtil commonUtil = new CommonUtil(RuntimeEnvironment.getApplication());

    @Before
    public void useLoginServer() throws Exception {
        if (port == 0) port = LoginServer.start(0);
        // Set before every test because serverUrl is static and would otherwise hold the web app's
        // own address.
        CommonUtil.serverUrl = "http://127.0.0.1:" + port;
    }

    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, about 5 seconds in all. Each pass runs pending
        // main-looper tasks, so network callbacks delivered there get a chance to run.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails the test if the condition is still false after the last pass.
        assertTrue(condition.getAsBoolean());
    }

    private void saveAccount(String uid, String pwd) {
        LoginResponse user = new LoginResponse();
        user.uid = uid;
        user.pwd = pwd;
        // A fixed cookie value lets assertFreshCookie tell this saved session from one a real
        // login returns.
        user.headers = "{\"Set-Cookie\":\"JSESSIONID=saved\"}";
        commonUtil.saveCurrentUser(user);
    }

    private Map<String, ?> savedAccounts() {
        // Mode 0 is MODE_PRIVATE. The keys are the uids that saveCurrentUser wrote.
        return RuntimeEnvironment.getApplication().getSharedPreferences(CommonUtil.getAllUsersSharedPref(), 0).getAll();
    }

    private static Intent started(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // getNextStartedActivity consumes the intent, so each call checks the next started
        // activity in order.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String loadedUrl(Intent intent) throws InterruptedException {
        WebView webView = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get().findViewById(R.id.webview);
        // ProfileActivity may load its page asynchronously, so the test waits for the WebView's
        // first loaded URL.
        idleUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
        return shadowOf(webView).getLastLoadedUrl();
    }

    private static void assertFreshCookie() {
        String cookie = CookieManager.getInstance().getCookie("webapp.example");
        // The cookie is passed as the message, so its value shows when the check fails.
        assertTrue(cookie, cookie.startsWith("JSESSIONID=") && !cookie.contains("saved"));
    }

    private static Intent logIn(Intent launch, String uid, String pwd) throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ((EditText) main.findViewById(R.id.userName)).setText(uid);
        ((EditText) main.findViewById(R.id.password)).setText(pwd);
        main.findViewById(R.id.login).performClick();
        // Either outcome ends the wait: a started activity after a successful login, or a toast
        // after a failed token fetch or login.
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null || ShadowToast.getTextOfLatestToast() != null);
        // peek leaves the intent queued so that started() can consume and check it; null means the
        // login failed.
        return shadowOf(main).peekNextStartedActivity() == null ? null : started(main, ProfileActivity.class);
    }

    /** The quick-login list's shown buttons of the given id, by their text. */
    private static Map<String, Button> buttons(QuickLogin quickLogin, int id) {
        // Idles first so the RecyclerView has laid out its view holders before they are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = quickLogin.findViewById(R.id.recyclerView);
        Map<String, Button> buttons = new LinkedHashMap<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            Button button = list.findViewHolderForAdapterPosition(i).itemView.findViewById(id);
            // Only visible buttons are counted, so the same rows give different maps depending on
            // which set of buttons is showing.
            if (button.isShown()) buttons.put(button.getText().toString(), button);
        }
        return buttons;
    }

    private QuickLogin quickLoginWithTwoAccounts() {
        saveAccount("alice", "secret1");
        saveAccount("bob", "secret2");
        return Robolectric.setupActivity(QuickLogin.class);
    }

    @Test
    public void rightPasswordLogsInSavesTheAccountAndShowsTheWebApp() throws Exception {
        Intent profile = logIn(new Intent(), "alice", "secret1");
        // A normal login sets no isFromQuickLogin extra, unlike the quick-login path tested below.
        assertNull(profile.getStringExtra("isFromQuickLogin"));
        assertEquals(Set.of("alice"), savedAccounts().keySet());
        assertEquals(HOME, loadedUrl(profile));
        // The session cookie must come from this login's response.
        assertFreshCookie();
    }

    @Test
    public void wrongPasswordShowsTheErrorAndSavesNothing() throws Exception {
        assertNull(logIn(new Intent(), "alice", "wrong"));
        // The server answers a wrong pair with 401, which Volley reports as AuthFailureError.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ERROR - LIST : com.android.volley.AuthFailureError"));
        assertTrue(savedAccounts().isEmpty());
    }

    @Test
    public void notificationPageOpensAfterLoginOnce() throws Exception {
        String page = "https://webapp.example/a/news";
        assertEquals(page, loadedUrl(logIn(new Intent().putExtra("navigationURL", page), "bob", "secret2")));
        // Loading the notification page also clears the stored URL, so it is used only once.
        assertNull(commonUtil.getNavigationURL());
    }

    @Test
    public void tappingASavedAccountLogsInAgainAndShowsTheWebApp() throws Exception {
        QuickLogin quickLogin = quickLoginWithTwoAccounts();
        Map<String, Button> accounts = buttons(quickLogin, R.id.userNameButton);
        assertEquals(Set.of("alice", "bob"), accounts.keySet());
        accounts.get("bob").performClick();
        Intent intent = started(quickLogin, ProfileActivity.class);
        // Quick login marks the profile intent with the string "true".
        assertEquals("true", intent.getStringExtra("isFromQuickLogin"));
        assertEquals(HOME, loadedUrl(intent));
        assertFreshCookie();
    }

    @Test
    public void removingAccountsTakesThemOffTheListAndTheLastOneLeadsToLogin() {
        QuickLogin quickLogin = quickLoginWithTwoAccounts();
        // Switches the list into remove mode, where the remove buttons are the visible ones.
        quickLogin.findViewById(R.id.removeAccount).performClick();
        buttons(quickLogin, R.id.removeButtonView).get("alice").performClick();
        assertEquals(Set.of("bob"), buttons(quickLogin, R.id.removeButtonView).keySet());
        assertEquals(Set.of("bob"), savedAccounts().keySet());
        // Back leaves remove mode and shows the name buttons again.
        quickLogin.onBackPressed();
        assertEquals(Set.of("bob"), buttons(quickLogin, R.id.userNameButton).keySet());
        quickLogin.findViewById(R.id.removeAccount).performClick();
        buttons(quickLogin, R.id.removeButtonView).get("bob").performClick();
        assertTrue(savedAccounts().isEmpty());
        // Removing the last saved account leads to the login screen.
        started(quickLogin, MainActivity.class);
    }

    @Test
    public void addAccountOpensTheLoginScreen() {
        QuickLogin quickLogin = quickLoginWithTwoAccounts();
        quickLogin.findViewById(R.id.addAccount).performClick();
        started(quickLogin, MainActivity.class);
    }

    @Test
    public void profileMenuAndIntentLinksLeaveTheWebApp() {
        saveAccount("alice", "secret1");
        ProfileActivity profile = Robolectric.setupActivity(ProfileActivity.class);
        shadowOf(profile).clickMenuItem(R.id.log_out);
        started(profile, QuickLogin.class);
        WebView webView = profile.findViewById(R.id.webview);
        // Finishing the page load first means the later check expects the latest dialog to be
        // closed.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, HOME);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "intent://meet#Intent;scheme=zoomus;package=us.zoom;end");
        Intent link = shadowOf(profile).getNextStartedActivity();
        assertEquals("zoomus://meet", link.getDataString());
        assertEquals("us.zoom", link.getPackage());
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void settingsSavesANewPasswordForQuickLogin() {
        saveAccount("alice", "secret1");
        ProfileActivity profile = Robolectric.setupActivity(ProfileActivity.class);
        shadowOf(profile).clickMenuItem(R.id.settings);
        // The Password page is built from the intent that ProfileActivity started, as the system
        // would build it.
        Password page = Robolectric.buildActivity(Password.class, started(profile, Password.class)).setup().get();
        ((EditText) page.findViewById(R.id.password)).setText("secret9");
        page.findViewById(R.id.save).performClick();
        assertTrue(page.isFinishing());
        // The new password must reach the all-users store that quick login reads, not only the
        // current user.
        LoginResponse saved = new Gson().fromJson((String) savedAccounts().get("alice"), LoginResponse.class);
        assertEquals("secret9", saved.pwd);
    }
}
