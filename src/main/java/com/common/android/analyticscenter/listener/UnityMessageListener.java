package com.common.android.analyticscenter.listener;

/**
 * Implemented by the Unity host: delivers a message to a method of a game object.
 */
public interface UnityMessageListener {

    /**
     * Order: target game object, the method to call on it, then the string payload.
     */
    void sendMessage(String gameObject, String method, String message);
}
