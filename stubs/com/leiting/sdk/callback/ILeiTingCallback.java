package com.leiting.sdk.callback;

/**
 * Stand-in for the Leiting SDK's callback: each answer comes as a JSON string.
 */
public interface ILeiTingCallback {
    void loginCallBack(String param);

    void payCallBack(String param);

    void loginOutCallBack(String param);

    void quitCallBack(String param);
}
