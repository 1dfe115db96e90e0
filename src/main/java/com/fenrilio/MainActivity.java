/*
 * Hosts the Unity player as the activity's only content view and bridges it to the Leiting SDK.
 * Activity callbacks are forwarded to the player, the SDK or both. Unity-side code calls the
 * public methods such as login, pay and submitdata, which forward to the SDK. SDK results come
 * back through the ILeiTingCallback methods and are relayed to the Unity object "SdkCenter" with
 * UnitySendMessage. Login state, the logged-in userId and the last login report live in fields
 * shared by the submit path and the callback path.
 */
package com.fenrilio;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import androidx.annotation.NonNull;

import com.leiting.sdk.LeitingSDK;
import com.leiting.sdk.callback.Callable;
import com.leiting.sdk.callback.ILeiTingCallback;
import com.leiting.sdk.util.JsonUtil;
import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.unity3d.player.UnityPlayer;
import com.unity3d.splash.services.core.webview.WebView;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements IUnityPlayerLifecycleEvents, ILeiTingCallback {

    /**
     * Created in onCreate; every input, lifecycle and memory forward uses it, so it must exist
     * before any of those callbacks run.
     */
    protected UnityPlayer mUnityPlayer;
    /**
     * Time in milliseconds of the last back press that went to quit(); starting at 0 makes the
     * first press always take the quit path.
     */
    private long preTime = 0;
    protected WebView mWebView;
    /**
     * Sent to Unity as "sdkType" in the init result.
     */
    private static String TAG = "LeitingRelease2";
    /**
     * Lazily filled by GetDevicesInfo; stays null when the SDK's device info fails to parse.
     */
    private JSONObject devicesInfo = null;
    /**
     * Set to true when a role is created and not reset anywhere here, so every later login report
     * in this run carries newAccount 1 instead of 2.
     */
    private Boolean isCreateRole = false;
    /**
     * Payload of the last login report: levelup updates its roleLevel, and logout or quit resend
     * it with loginMode 2.
     */
    private JSONObject lastLoginParam = null;
    /**
     * Guards login() against repeat calls; set by a successful login callback and cleared by a
     * failed login or a logout callback.
     */
    private boolean LoginSuccess = false;
    /**
     * Empty until a successful login; appended to the channel type to build accountName in
     * submitdata.
     */
    private String userId = "";

    /**
     * Returned as is by GetUpdateUrl.
     */
    private static String mUpdateUrl = "https://updates.example/patch/Release2/";

    // Setup activity layout
    @Override protected void onCreate (Bundle savedInstanceState)
    {
        // A window feature has to be requested before content is set, so this runs before
        // setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // The "unity" extra is passed through the override hook and written back before
        // UnityPlayer is constructed, so the player reads the adjusted arguments.
        String unityCommandLineArguments = getIntent().getStringExtra("unity");
        unityCommandLineArguments = updateUnityCommandLineArguments(unityCommandLineArguments);
        getIntent().putExtra("unity", unityCommandLineArguments);

        // The activity is both the context and the lifecycle listener, so onUnityPlayerUnloaded
        // and onUnityPlayerQuitted here receive the player's events.
        mUnityPlayer = new UnityPlayer(this, this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
        mWebView = new WebView(MainActivity.this);
        // Runs after the player exists; the init callback sends onInitResult to Unity.
        sdkInit();
    }

    public void OpenUrl(final String urlStr)
    {
        // Posted to the UI thread so callers on other threads, such as Unity script calls, can use
        // it.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                mWebView.loadUrl(urlStr);
            }
        });
    }
    
    public String GetUpdateUrl()
    {
        return mUpdateUrl;
    }

    // When Unity player unloaded move task to background
    @Override public void onUnityPlayerUnloaded() {
        moveTaskToBack(true);
    }

    // Kill the process when the Unity player quits
    @Override public void onUnityPlayerQuitted() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override protected void onNewIntent(Intent intent)
    {
        // Replace the current intent so the latest one is available to Unity
        LeitingSDK.getInstance().onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return this one.
        setIntent(intent);
        mUnityPlayer.newIntent(intent);
    }

    // Quit Unity
    @Override protected void onDestroy ()
    {
        // The player is torn down first, then the activity, then the SDK.
        mUnityPlayer.destroy();
        super.onDestroy();
        LeitingSDK.getInstance().onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        LeitingSDK.getInstance().onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        LeitingSDK.getInstance().onRestart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        LeitingSDK.getInstance().onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LeitingSDK.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LeitingSDK.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    // Pause Unity
    @Override protected void onPause()
    {
        super.onPause();
        mUnityPlayer.pause();
        LeitingSDK.getInstance().onPause();
    }

    // Resume Unity
    @Override protected void onResume()
    {
        super.onResume();
        mUnityPlayer.resume();
        LeitingSDK.getInstance().onResume();
    }

    @Override public void onLowMemory()
    {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }

    @Override public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        // Only the critical running level is treated as low memory; other levels just go to super.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL)
        {
            mUnityPlayer.lowMemory();
        }
    }

    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Back needs two presses within 2000 ms to reach default handling. Example: first press
        // with preTime 0 calls quit() and records the time; a second press 1500 ms later passes to
        // super; a press 2500 ms later calls quit() again.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK&&event.getAction()== KeyEvent.ACTION_DOWN) {
            if ((System.currentTimeMillis() - preTime)<2000) {
                return super.dispatchKeyEvent(event);
            } else {
                quit();
                preTime = System.currentTimeMillis();
                return true;
            }
        } else if(event.getAction() == KeyEvent.ACTION_MULTIPLE) {
            // Multi-key events skip default dispatch and go straight to the player.
            return mUnityPlayer.injectEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Key, touch and generic motion events are handled by the player, and its return value decides
     * whether they count as consumed.
     */
    @Override public boolean onKeyUp(int keyCode, KeyEvent event) { return mUnityPlayer.injectEvent(event); }
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) { return mUnityPlayer.injectEvent(event); }
    @Override public boolean onTouchEvent(MotionEvent event)        { return mUnityPlayer.injectEvent(event); }
    @Override public boolean onGenericMotionEvent(MotionEvent event)  { return mUnityPlayer.injectEvent(event); }

    /**
     *  sdk init
     */
    public void sdkInit() {
        // The success flag is first reported to Unity; only on success is the permission tip
        // shown.
        LeitingSDK.initSDK(this, MainActivity.this, new Callable<Boolean>() {
            @Override
            public void call(Boolean success) {
                onInitResult(success);

                if (success) {
                    // Passed as the argument to the "ShowPermissionTip" feature; its callback
                    // receives a map that may hold "AGREE" and "DISAGREE" arrays.
                    String filterStr = "android.permission.ACCESS_WIFI_STATE";
                    LeitingSDK.getInstance().start("ShowPermissionTip", new Callable<Map<String, String[]>>() {
                        @Override
                        public void call(Map<String, String[]> perMap) {
                            if (perMap != null && perMap.size() > 0) {
                                String [] agrees =perMap.get("AGREE");
                                String [] disagrees = perMap.get("DISAGREE");
                            }
                        }
                    }, filterStr);
                }

            }
        });

    }

    /**
     * login
     */
    public void login() {    
        // Ignored while a login has succeeded and no logout or failed login has followed.
        if (!LoginSuccess)
        {
            LeitingSDK.getInstance().login(MainActivity.this);
        }
    }

    /**
     * logout
     */
    public void logout() {
        LeitingSDK.getInstance().logout(MainActivity.this);
    }

    /**
     * Parses once and caches; on a JSONException the trace is logged, null is returned, and the
     * next call asks the SDK again.
     */
    public JSONObject GetDevicesInfo() {
        if (devicesInfo == null)
        {
            String devicesInfoStr = LeitingSDK.getInstance().getDeviceInfo("1");
            try {
                devicesInfo = new JSONObject(devicesInfoStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return devicesInfo;
    }

    public void submitdata(String type, final  String data) {
        // Example: channelType "x" and userId "42" give "x42"; before a login, userId is empty and
        // the name is just the channel type.
        final String accountName = LeitingSDK.getInstance().getPropertiesValue("channelType").concat(userId);
        int key = -1;
        // Maps the event name to a case key; an unknown name leaves -1, no case matches and
        // nothing is reported. A null type throws NullPointerException in the string switch.
        switch (type) {
            case "regist":
                key = 0;
                break;
            case "login":
                key = 1;
                break;
            case "create":
                key = 2;
                break;
            case "levelup":
                key = 3;
                break;
            default:
                break;
        }

        switch (key) {
            case 0:
                // Registration reads only "accountId"; malformed data or a missing key logs the
                // exception and sends no report.
                try {
                    JSONObject obj = new JSONObject(data);
                    final JSONObject param = new JSONObject();
                    param.put("accountName", accountName);
                    param.put("accountId", obj.getString("accountId"));
                    param.put("extend", "");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LeitingSDK.getInstance().eventReport("EncodeLogMonitor", "2", param.toString());
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                try {
                    final JSONObject param = new JSONObject();
                    param.put("accountName", accountName);
                    param.put("loginMode", 1);
                    param.put("loginType", 1);
                    // Depends on an earlier "create" in this run, so a role created then logged
                    // into reports as a new account.
                    if (isCreateRole) {
                        param.put("newAccount", 1);
                    }else {
                        param.put("newAccount", 2);
                    }
                    JSONObject obj = new JSONObject(data);
                    param.put("roleName", obj.getString("roleName"));
                    param.put("roleId", obj.getString("roleId"));
                    param.put("roleLevel", obj.getString("roleLevel"));
                    param.put("serverName", obj.getString("zoneName"));
                    param.put("serverId", obj.getString("zoneId"));
                    param.put("extend", "");
                    // Stored before the report is posted, so levelup, logout and quit later work
                    // on this same object.
                    lastLoginParam = param;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LeitingSDK.getInstance().eventReport("EncodeLogMonitor", "4", param.toString());
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Outside the try, so the SDK login report is sent with the raw data even when
                // building the event payload failed.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LeitingSDK.getInstance().loginReport(data, MainActivity.this);
                    }
                });
                break;
            case 2:
                // Set before parsing, so malformed create data still marks the account as new for
                // later logins.
                isCreateRole = true;
                try {
                    final JSONObject param = new JSONObject();
                    param.put("accountName", accountName);
                    JSONObject obj = new JSONObject(data);
                    param.put("roleName", obj.getString("roleName"));
                    param.put("roleId", obj.getString("roleId"));
                    param.put("serverName", obj.getString("zoneName"));
                    param.put("serverId", obj.getString("zoneId"));
                    param.put("extend", "");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LeitingSDK.getInstance().eventReport("EncodeLogMonitor", "3", param.toString());
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LeitingSDK.getInstance().createRoleReport(data, MainActivity.this);
                    }
                });
                break;
            case 3:
                // The stored roleLevel is updated only if a login was reported; the raw levelup
                // report is sent either way.
                if (lastLoginParam != null) {
                    try {
                        JSONObject obj = new JSONObject(data);
                        lastLoginParam.put("roleLevel", obj.getString("roleLevel"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LeitingSDK.getInstance().levelUpReport(data, MainActivity.this);
                    }
                });
                break;
        }
    }

    /**
     * switchAccount
     */
    public void switchAccount() {
        LeitingSDK.getInstance().switchAccount(MainActivity.this);
    }

    /**
     * pay
     */
    public void pay(String payInfo) {
        LeitingSDK.getInstance().pay(payInfo, MainActivity.this);
    }

    public void accountCenter() {
        LeitingSDK.getInstance().accountCenter(MainActivity.this);
    }

    /**
     * quit
     */
    public void quit() {
        LeitingSDK.getInstance().quit(MainActivity.this);
    }

    /**
     * A status of string "1" or "9" counts as success. Example: {"status":"9","userId":"42"} sets
     * LoginSuccess, userId "42", and sends {"status":"success","param":<original text>}. A numeric
     * status never equals these strings and counts as failure. If "userId" is absent, LoginSuccess
     * is already true when the exception is caught, and nothing is sent to Unity.
     */
    public void onLoginCallBack(String param) {
        try {
            JSONObject data = new JSONObject(param);
            if (data.get("status").equals("1") || data.get("status").equals("9")) {
                LoginSuccess = true;
                JSONObject obj = new JSONObject();
                userId = data.get("userId").toString();
                obj.put("status", "success");
                obj.put("param", param);
                UnityPlayer.UnitySendMessage("SdkCenter", "onLoginResult", obj.toString());
            } else {
                LoginSuccess = false;
                JSONObject obj = new JSONObject();
                obj.put("status", "fail");
                UnityPlayer.UnitySendMessage("SdkCenter", "onLoginResult", obj.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onPayCallBack(String param) {
        UnityPlayer.UnitySendMessage("SdkCenter", "onPayResult", param);
    }

    public void onLoginOutCallBack(String param) {
        LoginSuccess = false;
        UnityPlayer.UnitySendMessage("SdkCenter", "onLogoutResult", param);
    }

    public void onQuitCallBack(String param) {
        UnityPlayer.UnitySendMessage("SdkCenter", "onQuitResult", param);
    }

    /**
     * Both branches build the same fields and differ only in status; "extend" becomes "{}" when
     * the device info is null.
     */
    public void onInitResult(Boolean param) {
        JSONObject obj = new JSONObject();
        try {
            if (param) {
                obj.put("status", "success");
                obj.put("sdkType", TAG);
                obj.put("media", LeitingSDK.getInstance().getPropertiesValue("media"));
                obj.put("channel", LeitingSDK.getInstance().getPropertiesValue("channelType"));
                obj.put("extend", Objects.toString(GetDevicesInfo(), "{}"));
                UnityPlayer.UnitySendMessage("SdkCenter", "onInitResult", obj.toString());
            } else {
                obj.put("status", "fail");
                obj.put("sdkType", TAG);
                obj.put("media", LeitingSDK.getInstance().getPropertiesValue("media"));
                obj.put("channel", LeitingSDK.getInstance().getPropertiesValue("channelType"));
                obj.put("extend", Objects.toString(GetDevicesInfo(), "{}"));
                UnityPlayer.UnitySendMessage("SdkCenter", "onInitResult", obj.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * SDK callbacks delegate to the on*CallBack methods that relay results to Unity.
     */
    @Override
    public void loginCallBack(String param) {
        onLoginCallBack(param);
    }

    @Override
    public void payCallBack(String param) {
        onPayCallBack(param);
    }

    @Override
    public void loginOutCallBack(String param) {
        onLoginOutCallBack(param);
        // Unity is told first; the last login payload is then resent with loginMode 2 and kept, so
        // a later logout or quit resends it again.
        if (lastLoginParam!=null) {
            try {
                lastLoginParam.put("loginMode", 2);
                LeitingSDK.getInstance().eventReport("EncodeLogMonitor", "4", lastLoginParam.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void quitCallBack(String param) {
        onQuitCallBack(param);
        if (lastLoginParam!=null) {
            try {
                lastLoginParam.put("loginMode", 2);
                LeitingSDK.getInstance().eventReport("EncodeLogMonitor", "4", lastLoginParam.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Closes the activity after Unity and the event report are notified.
        finish();
    }

    /**
     * Reports a pay event through the SDK's TouTiaoReport feature.
     */
    public void ReportToutiaoPayEvent(int money, String orderId, String prodName, String prodId, int payResult) {
        // The order id goes under "leitingNo", payResult under "payChannel", and count is fixed at
        // 1; the map is serialized with JsonUtil and started with no callback.
        Map<String,Object> map = new HashMap<String, Object>();
        map.put("type","pay");
        map.put("money",money);
        map.put("leitingNo",orderId);
        map.put("productName",prodName);
        map.put("productId",prodId);
        map.put("count",1);
        map.put("payChannel",payResult);
        String strData = JsonUtil.getInstance().toJson(map);
        LeitingSDK.getInstance().start("TouTiaoReport", null, strData);
    }

    /**
     * Lets callers check for the SDK bridge; this class always answers true.
     */
    public boolean UseSdk() {
        return true;
    }

    /**
     * Hook that returns the arguments unchanged; a subclass can override it to adjust them before
     * the player starts.
     */
    protected String updateUnityCommandLineArguments(String cmdLine)
    {
        return cmdLine;
    }
}
