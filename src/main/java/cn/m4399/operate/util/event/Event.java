package cn.m4399.operate.util.event;

/**
 * An event on the EventBus: its tag is its class and code.
 */
public class Event {
    public final EventTag tag;

    public Event(int code) {
        tag = new EventTag(getClass(), code);
    }
}
