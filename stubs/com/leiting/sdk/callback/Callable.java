package com.leiting.sdk.callback;

/**
 * Stand-in for the Leiting SDK's one-shot answer to a call.
 */
public interface Callable<T> {
    void call(T result);
}
