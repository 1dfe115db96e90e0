/*
 * Drives MainActivity under Robolectric and checks it only through ShadowLog. LeitingSDK logs
 * every SDK call under "LeitingSDK", and UnityPlayer logs its own calls plus every
 * UnitySendMessage as "gameObject method json" under "Unity". The helpers narrow those logs: log
 * gives raw messages in order, firstWords and sdkCalls give call names, and bodies, lastSent and
 * reports parse the JSON that follows a prefix. setUp builds a resumed activity before every test,
 * so start-up messages are already logged, and tests that compare whole call lists clear the log
 * first. submit idles the main looper so that anything submitdata put on the main thread has run
 * before the log is read.
 */
package com.fenrilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.leiting.sdk.LeitingSDK;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Role used by the login and create submits. Its roleLevel "3" differs from the "4" that
     * levelup sends, so a later report shows which level was kept, and its zoneName is expected
     * back as serverName.
     */
    private static final String ROLE = "{\"roleName\":\"Ann\",\"roleId\":\"7\",\"roleLevel\":\"3\",\"zoneName\":\"North\",\"zoneId\":\"2\"}";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so MainActivity's start-up
        // SDK and Unity calls are in the log before each test; the "unity" extra is checked later
        // to survive in getIntent.
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("unity", "-force-gles")).setup();
        activity = controller.get();
    }

    /** What the stand-in for the given tag logged ("Unity" or "LeitingSDK"). */
    private static List<String> log(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static List<String> firstWords(String tag) {
        List<String> words = new ArrayList<>();
        for (String message : log(tag)) {
            // The first word names the call: "injectEvent KeyEvent { ... }" gives "injectEvent",
            // while a message to the game, as read by lastSent, gives "SdkCenter".
            words.add(message.split(" ")[0]);
        }
        return words;
    }

    private static long sdkCalls(String name) {
        // Compares whole first words, so "login" counts only sign-in calls and never "loginReport
        // ..." lines.
        return firstWords("LeitingSDK").stream().filter(name::equals).count();
    }

    /** The JSON bodies of the messages that start with prefix, in order. */
    private static List<JSONObject> bodies(String tag, String prefix) throws Exception {
        List<JSONObject> bodies = new ArrayList<>();
        for (String message : log(tag)) {
            // The space after prefix keeps a prefix from matching a longer word, e.g. type "4"
            // from matching type "40". A body that is not a JSON object throws JSONException and
            // fails the test, which is why bad raw bodies are checked with log().contains instead.
            if (message.startsWith(prefix + " ")) {
                bodies.add(new JSONObject(message.substring(prefix.length() + 1)));
            }
        }
        return bodies;
    }

    private static JSONObject lastSent(String method) throws Exception {
        List<JSONObject> sent = bodies("Unity", "SdkCenter " + method);
        // Null when the game never got that method; callers then fail with a NullPointerException
        // at their first getString.
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    private static List<JSONObject> reports(String event) throws Exception {
        // Event types seen in these tests: "2" after a regist submit, "3" after create, and "4"
        // after login and again when logout or quit repeat the saved login.
        return bodies("LeitingSDK", "eventReport EncodeLogMonitor " + event);
    }

    private void submit(String type, String data) {
        activity.submitdata(type, data);
        // Idling runs everything queued on the main looper, so reports handed to the main thread
        // are logged before the caller reads the log.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startHostsUnityAndReportsInit() throws Exception {
        assertTrue(activity.getApplication() instanceof Application);
        assertEquals("-force-gles", activity.getIntent().getStringExtra("unity"));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The Unity player is expected as the first child of the content view, and the WebView is
        // expected to exist once start-up is done.
        assertSame(activity.mUnityPlayer, content.getChildAt(0));
        assertTrue(activity.mWebView != null);
        // lastSent takes the newest onInitResult, the one start-up sent after init answered true.
        JSONObject init = lastSent("onInitResult");
        assertEquals("success", init.getString("status"));
        assertEquals("LeitingRelease2", init.getString("sdkType"));
        assertEquals("demo", init.getString("media"));
        assertEquals("ab", init.getString("channel"));
        // extend carries the parsed device info as JSON text, so it must equal GetDevicesInfo's
        // string.
        assertEquals(activity.GetDevicesInfo().toString(), init.getString("extend"));
        // Start-up asks for ShowPermissionTip with ACCESS_WIFI_STATE as the filter. The answer
        // lists the manifest's other requested permissions, and Robolectric grants none unless
        // told to, so INTERNET lands under DISAGREE.
        assertTrue(log("LeitingSDK").contains("start ShowPermissionTip android.permission.ACCESS_WIFI_STATE"));
        assertTrue(log("LeitingSDK").contains("ShowPermissionTip AGREE [] DISAGREE [android.permission.INTERNET]"));

        // Calling onInitResult directly shows that the fail answer still carries the channel.
        activity.onInitResult(false);
        assertEquals("fail", lastSent("onInitResult").getString("status"));
        assertEquals("ab", lastSent("onInitResult").getString("channel"));
    }

    /** Gives device info that is not JSON, as an SDK may. */
    @Implements(LeitingSDK.class)
    public static class ShadowBadDeviceInfo {
        /**
         * Robolectric runs this body in place of LeitingSDK.getDeviceInfo. The
         * instrumentedPackages setting on the test is what lets a shadow apply to a class under
         * com.leiting.sdk.
         */
        @Implementation
        protected String getDeviceInfo(String type) {
            // A plain word, not a JSON object, so parsing it fails.
            return "unknown";
        }
    }

    @Test
    @Config(shadows = ShadowBadDeviceInfo.class, instrumentedPackages = "com.leiting.sdk")
    public void initIsReportedWhenDeviceInfoIsNotJson() throws Exception {
        // GetDevicesInfo is expected to give null for unparseable info, and onInitResult to send
        // "{}" as extend, both at start-up and on a later call.
        assertEquals(null, activity.GetDevicesInfo());
        assertEquals("success", lastSent("onInitResult").getString("status"));
        assertEquals("{}", lastSent("onInitResult").getString("extend"));
        activity.onInitResult(false);
        assertEquals("{}", lastSent("onInitResult").getString("extend"));
    }

    @Test
    public void lifecycleReachesSdkAndUnity() {
        // Clearing drops the start-up calls, so the lists below begin with this pause.
        ShadowLog.clear();
        // restart() runs onRestart and then onStart. Both reach only the SDK, not Unity, as the
        // lists below show.
        controller.pause().stop().restart().resume();
        Intent intent = new Intent("again");
        controller.newIntent(intent);
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(turned);
        controller.windowFocusChanged(true);
        activity.onActivityResult(1, 2, null);
        activity.onRequestPermissionsResult(3, new String[] {"p"}, new int[] {0});
        activity.onLowMemory();
        // Of the two trims, only the critical one is expected to reach Unity, so the two
        // "lowMemory" entries come from onLowMemory and the critical trim.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        controller.pause().stop().destroy();

        // The intent given to newIntent must also become the activity's intent.
        assertSame(intent, activity.getIntent());
        // Unity sees no stop, restart or start, and the activity and permission results appear
        // only in the SDK list.
        assertEquals(Arrays.asList("pause", "resume", "newIntent", "configurationChanged", "windowFocusChanged",
                "lowMemory", "lowMemory", "pause", "destroy"), firstWords("Unity"));
        assertEquals(Arrays.asList("onPause", "onStop", "onRestart", "onStart", "onResume", "onNewIntent",
                "onActivityResult", "onRequestPermissionsResult", "onPause", "onStop", "onDestroy"),
                firstWords("LeitingSDK"));
    }

    @Test
    public void inputIsInjectedIntoUnity() {
        ShadowLog.clear();
        // One timestamp serves the character event and both motion events.
        long now = SystemClock.uptimeMillis();
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        // This constructor makes an ACTION_MULTIPLE event carrying the characters "ab"; like the
        // others, it must reach Unity and be reported as handled.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(now, "ab", 0, 0)));
        assertTrue(activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        assertTrue(activity.dispatchGenericMotionEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, 1, 0)));
        // Five injectEvent lines: each key, touch and generic motion event went to the player, and
        // each dispatch returned true.
        assertEquals(Arrays.asList("injectEvent", "injectEvent", "injectEvent", "injectEvent", "injectEvent"),
                firstWords("Unity"));
    }

    @Test
    public void backQuitsOnFirstPressAndPassesOnWithin2000ms() {
        ShadowLog.clear();
        // On the first back press, the SDK's quit answers status "1" at once, so onQuitResult
        // reaches the game and the activity finishes, all inside this dispatch.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("quit", log("LeitingSDK").get(0));
        assertTrue(activity.isFinishing());
        assertTrue(log("Unity").get(0).startsWith("SdkCenter onQuitResult"));

        // Robolectric's clock is not advanced between the presses, so this one falls inside the
        // 2000 ms window and goes to Unity instead of the SDK.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, sdkCalls("quit"));
        // Index 1 because index 0 is the onQuitResult message from the first press.
        assertTrue(log("Unity").get(1).startsWith("injectEvent"));
    }

    @Test
    public void openUrlLoadsOnUiThreadAndUpdateUrlIsGiven() {
        activity.OpenUrl("https://example.org/notice");
        // The load is checked only after idling, since OpenUrl is expected to run it on the UI
        // thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://example.org/notice", shadowOf(activity.mWebView).getLastLoadedUrl());
        assertEquals("https://updates.example/patch/Release2/", activity.GetUpdateUrl());
    }

    @Test
    public void loginSucceedsOnlyForStatus1Or9AndRunsOnceWhileLoggedIn() throws Exception {
        // LeitingSDK answers status "1" with userId equal to its sign-in count; the test reads the
        // id back rather than assuming it.
        activity.login();
        JSONObject result = lastSent("onLoginResult");
        assertEquals("success", result.getString("status"));
        String userId = new JSONObject(result.getString("param")).getString("userId");
        submit("regist", "{\"accountId\":\"42\"}");
        // The registration report's accountName is the channel followed by the user id, e.g.
        // userId "1" gives "ab1".
        assertEquals("ab" + userId, reports("2").get(0).getString("accountName"));

        // While logged in, login must not reach the SDK again.
        activity.login();
        assertEquals(1, sdkCalls("login"));

        // Status "2" counts as failure, answers only {"status":"fail"} and leaves the user logged
        // out, so the next login reaches the SDK.
        activity.loginCallBack("{\"status\":\"2\",\"userId\":\"5\"}");
        assertEquals("{\"status\":\"fail\"}", lastSent("onLoginResult").toString());
        activity.login();
        assertEquals(2, sdkCalls("login"));

        // Status "9" is treated as success like "1", so the following login stays away from the
        // SDK.
        activity.loginCallBack("{\"status\":\"9\",\"userId\":\"5\"}");
        assertEquals("success", lastSent("onLoginResult").getString("status"));
        activity.login();
        assertEquals(2, sdkCalls("login"));
    }

    @Test
    public void logoutClearsLoginAndReportsSavedLoginWithCurrentLevel() throws Exception {
        activity.login();
        submit("login", ROLE);
        submit("levelup", "{\"roleLevel\":\"4\"}");
        activity.logout();

        // The SDK's logout answer is passed to the game unchanged.
        assertEquals("{\"status\":\"1\"}", lastSent("onLogoutResult").toString());
        // Index 0 is the report from the login submit. Index 1 repeats it for the logout, with
        // loginMode 2 and roleLevel "4" from the levelup rather than ROLE's "3".
        JSONObject again = reports("4").get(1);
        assertEquals(2, again.getInt("loginMode"));
        assertEquals("4", again.getString("roleLevel"));
        // Logout ended the session, so this sign-in reaches the SDK, making two in all.
        activity.login();
        assertEquals(2, sdkCalls("login"));
    }

    @Test
    public void switchAccountAndAccountCenterReachSdk() throws Exception {
        ShadowLog.clear();
        activity.switchAccount();
        activity.accountCenter();
        // LeitingSDK.switchAccount logs and then runs logout and login itself, so those two
        // entries come from inside the SDK; accountCenter only logs.
        assertEquals(Arrays.asList("switchAccount", "logout", "login", "accountCenter"), firstWords("LeitingSDK"));
        // The login inside switchAccount answered status "1", so the game receives a success.
        assertEquals("success", lastSent("onLoginResult").getString("status"));
    }

    @Test
    public void payResultReachesGame() throws Exception {
        activity.pay("{\"productId\":\"g1\"}");
        assertTrue(log("LeitingSDK").contains("pay {\"productId\":\"g1\"}"));
        // The SDK's answer reaches the game with payInfo passed through; its status is "0", so
        // only "not 1" is checked.
        JSONObject result = lastSent("onPayResult");
        assertEquals("{\"productId\":\"g1\"}", result.getString("payInfo"));
        assertFalse("1".equals(result.getString("status")));
    }

    @Test
    public void quitReportsSavedLoginAndFinishes() throws Exception {
        activity.login();
        submit("login", ROLE);
        activity.quit();
        // The quit answer is passed on as sent, the saved login is repeated as a second type-4
        // report with loginMode 2, and the activity finishes.
        assertEquals("{\"status\":\"1\"}", lastSent("onQuitResult").toString());
        assertEquals(2, reports("4").get(1).getInt("loginMode"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deviceInfoIsKeptAfterFirstParse() throws Exception {
        // Start-up already fetched device info, and the count of one shows that the value parsed
        // then is kept and returned as the same object.
        JSONObject info = activity.GetDevicesInfo();
        assertEquals(android.os.Build.MODEL, info.getString("model"));
        assertSame(info, activity.GetDevicesInfo());
        assertEquals(1, sdkCalls("getDeviceInfo"));
    }

    @Test
    public void submitdataReportsEachTypeAndNewAccountAfterCreate() throws Exception {
        // Trace: regist gives type 2 with accountId "42"; the first login gives type 4 with
        // newAccount 2 and serverName from zoneName; create gives type 3 with roleId "7"; the
        // second login, after create, gives newAccount 1; levelup reaches levelUpReport.
        activity.login();
        submit("regist", "{\"accountId\":\"42\"}");
        submit("login", ROLE);
        submit("create", ROLE);
        submit("login", ROLE);
        submit("levelup", "{\"roleLevel\":\"4\"}");

        assertEquals("42", reports("2").get(0).getString("accountId"));
        List<JSONObject> logins = reports("4");
        assertEquals(2, logins.get(0).getInt("newAccount"));
        assertEquals("North", logins.get(0).getString("serverName"));
        assertEquals(1, logins.get(1).getInt("newAccount"));
        assertEquals("7", reports("3").get(0).getString("roleId"));
        // loginReport and createRoleReport receive the raw data, once per submit.
        assertEquals(2, bodies("LeitingSDK", "loginReport").size());
        assertEquals(1, bodies("LeitingSDK", "createRoleReport").size());
        assertEquals("4", bodies("LeitingSDK", "levelUpReport").get(0).getString("roleLevel"));
    }

    @Test
    public void submitdataSkipsUnknownTypeAndParsedReportsOfBadJson() throws Exception {
        ShadowLog.clear();
        // "logout" is a type submitdata does not handle, so not even a raw report reaches the SDK.
        submit("logout", ROLE);
        assertTrue(log("LeitingSDK").isEmpty());

        submit("login", ROLE);
        // A body that is not JSON, or a login without the role fields, gives no eventReport, while
        // the raw loginReport and createRoleReport calls still go out; so the only type-4 report
        // is the one from ROLE.
        submit("regist", "{");
        submit("login", "{\"roleName\":\"Bo\"}");
        submit("create", "{");
        assertTrue(reports("2").isEmpty());
        assertTrue(reports("3").isEmpty());
        assertEquals(1, reports("4").size());
        assertTrue(log("LeitingSDK").contains("loginReport {\"roleName\":\"Bo\"}"));
        assertTrue(log("LeitingSDK").contains("createRoleReport {"));
        activity.logout();
        // The saved login is still Ann's, so the incomplete login did not replace it.
        assertEquals("Ann", reports("4").get(1).getString("roleName"));
    }

    @Test
    public void toutiaoPayEventReachesSdk() throws Exception {
        activity.ReportToutiaoPayEvent(6, "o1", "Gem", "g1", 1);
        // The report goes out as the param of SDK start("TouTiaoReport", ...), logged as "start
        // TouTiaoReport json", which is why bodies can parse it with that prefix.
        JSONObject event = bodies("LeitingSDK", "start TouTiaoReport").get(0);
        assertEquals("pay", event.getString("type"));
        assertEquals(6, event.getInt("money"));
        assertEquals("o1", event.getString("leitingNo"));
        assertEquals("Gem", event.getString("productName"));
        assertEquals("g1", event.getString("productId"));
        assertEquals(1, event.getInt("count"));
        assertEquals(1, event.getInt("payChannel"));
        assertTrue(activity.UseSdk());
    }

    @Test
    public void unityUnloadMovesTaskBackAndQuitKillsProcess() {
        activity.onUnityPlayerUnloaded();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        // ShadowProcess records the kill of the process's own pid instead of ending the test JVM.
        activity.onUnityPlayerQuitted();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
