package com.quariria.customer.callback;

/**
 * Delivers either a message alone or a message together with its topic.
 */
public interface MessageListener {
    void onMessage(String message);
    void onMessageDetail(String topic, String message);
}
