/*
 * Receives the events posted on the EventBus for the tags it is registered under.
 */
package cn.m4399.operate.util.event;

public interface EventListener {
    void onEvent(Event event);
}
