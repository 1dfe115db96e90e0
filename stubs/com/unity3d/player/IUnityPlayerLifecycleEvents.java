package com.unity3d.player;

/**
 * Stand-in for Unity's player lifecycle listener.
 */
public interface IUnityPlayerLifecycleEvents {
    void onUnityPlayerUnloaded();

    void onUnityPlayerQuitted();
}
