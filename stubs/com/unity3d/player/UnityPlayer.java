package com.unity3d.player;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.view.InputEvent;
import android.widget.FrameLayout;

/**
 * Stand-in for the Unity player, a whole engine that is not rebuilt: a plain view that logs what it
 * receives under the tag "Unity".
 */
public class UnityPlayer extends FrameLayout {

    private static final String TAG = "Unity";

    /**
     * lifecycleEvents is ignored in this stub, unlike Unity's player, which calls it on unload and
     * quit.
     */
    public UnityPlayer(Context context, IUnityPlayerLifecycleEvents lifecycleEvents) {
        super(context);
    }

    /** Every message to the game passes here. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        // This stub only logs; Unity calls the named method on that GameObject.
        Log.i(TAG, gameObject + " " + method + " " + message);
    }

    public void newIntent(Intent intent) {
        Log.i(TAG, "newIntent " + intent);
    }

    public void destroy() {
        Log.i(TAG, "destroy");
    }

    public void pause() {
        Log.i(TAG, "pause");
    }

    public void resume() {
        Log.i(TAG, "resume");
    }

    public void lowMemory() {
        Log.i(TAG, "lowMemory");
    }

    public void configurationChanged(Configuration newConfig) {
        Log.i(TAG, "configurationChanged " + newConfig);
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "windowFocusChanged " + hasFocus);
    }

    /** Takes key and motion events; the player took each one. */
    public boolean injectEvent(InputEvent event) {
        Log.i(TAG, "injectEvent " + event);
        return true;
    }
}
