package com.leiting.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.leiting.sdk.callback.Callable;
import com.leiting.sdk.callback.ILeiTingCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Leiting SDK, a sign-in, pay and event-report service that is not rebuilt. It logs
 * each call under the tag "LeitingSDK" and answers at once: init succeeds, each sign-in succeeds with
 * a new user id, pay is always unpaid, logout and quit are confirmed.
 */
public class LeitingSDK {

    private static final String TAG = "LeitingSDK";
    private static final LeitingSDK INSTANCE = new LeitingSDK();

    private Context context;
    private ILeiTingCallback callback;
    private int signIns = 0;

    public static LeitingSDK getInstance() {
        return INSTANCE;
    }

    public static void initSDK(Activity activity, ILeiTingCallback callback, Callable<Boolean> callable) {
        Log.i(TAG, "initSDK");
        INSTANCE.context = activity.getApplicationContext();
        INSTANCE.callback = callback;
        callable.call(true);
    }

    /** Reads the SDK's settings from the application's manifest meta-data. */
    public String getPropertiesValue(String key) {
        try {
            return context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getDeviceInfo(String type) {
        Log.i(TAG, "getDeviceInfo " + type);
        JSONObject info = new JSONObject();
        try {
            info.put("model", Build.MODEL);
            info.put("brand", Build.BRAND);
            info.put("osVersion", Build.VERSION.RELEASE);
            info.put("sdkLevel", Build.VERSION.SDK_INT);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return info.toString();
    }

    public void login(Activity activity) {
        signIns++;
        Log.i(TAG, "login");
        callback.loginCallBack("{\"status\":\"1\",\"userId\":\"" + signIns + "\"}");
    }

    public void logout(Activity activity) {
        Log.i(TAG, "logout");
        callback.loginOutCallBack("{\"status\":\"1\"}");
    }

    public void switchAccount(Activity activity) {
        Log.i(TAG, "switchAccount");
        logout(activity);
        login(activity);
    }

    public void accountCenter(Activity activity) {
        Log.i(TAG, "accountCenter");
    }

    /** Answers unpaid, always. */
    public void pay(String payInfo, Activity activity) {
        Log.i(TAG, "pay " + payInfo);
        JSONObject answer = new JSONObject();
        try {
            answer.put("status", "0");
            answer.put("payInfo", payInfo);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        callback.payCallBack(answer.toString());
    }

    public void quit(Activity activity) {
        Log.i(TAG, "quit");
        callback.quitCallBack("{\"status\":\"1\"}");
    }

    /**
     * Runs a named SDK feature. "ShowPermissionTip" answers with the manifest's requested permissions,
     * less those named in param, split into granted ("AGREE") and not granted ("DISAGREE").
     */
    public void start(String name, Callable<Map<String, String[]>> callable, String param) {
        Log.i(TAG, "start " + name + " " + param);
        if (!"ShowPermissionTip".equals(name)) {
            return;
        }
        String[] requested;
        try {
            requested = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        List<String> filtered = Arrays.asList(param.split(","));
        List<String> agree = new ArrayList<>();
        List<String> disagree = new ArrayList<>();
        for (String permission : requested) {
            if (filtered.contains(permission)) {
                continue;
            }
            boolean granted = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            (granted ? agree : disagree).add(permission);
        }
        Map<String, String[]> answer = new HashMap<>();
        answer.put("AGREE", agree.toArray(new String[0]));
        answer.put("DISAGREE", disagree.toArray(new String[0]));
        Log.i(TAG, "ShowPermissionTip AGREE " + agree + " DISAGREE " + disagree);
        callable.call(answer);
    }

    public void eventReport(String name, String type, String json) {
        Log.i(TAG, "eventReport " + name + " " + type + " " + json);
    }

    public void loginReport(String data, Activity activity) {
        Log.i(TAG, "loginReport " + data);
    }

    public void createRoleReport(String data, Activity activity) {
        Log.i(TAG, "createRoleReport " + data);
    }

    public void levelUpReport(String data, Activity activity) {
        Log.i(TAG, "levelUpReport " + data);
    }

    public void onStart() {
        Log.i(TAG, "onStart");
    }

    public void onRestart() {
        Log.i(TAG, "onRestart");
    }

    public void onResume() {
        Log.i(TAG, "onResume");
    }

    public void onPause() {
        Log.i(TAG, "onPause");
    }

    public void onStop() {
        Log.i(TAG, "onStop");
    }

    public void onDestroy() {
        Log.i(TAG, "onDestroy");
    }

    public void onNewIntent(Intent intent) {
        Log.i(TAG, "onNewIntent " + intent);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult " + requestCode + " " + resultCode + " " + data);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, "onRequestPermissionsResult " + requestCode + " " + Arrays.toString(permissions) + " "
                + Arrays.toString(grantResults));
    }
}
