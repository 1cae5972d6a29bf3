package cn.m4399.operate.main;

import cn.m4399.operate.util.event.Event;

/**
 * An event the SDK makes public on the EventBus (code 1: a stat event with its id and data).
 */
public class PublicEvent extends Event {
    public int what;
    public String data;

    public PublicEvent(int code) {
        super(code);
    }

    public static PublicEvent obtain(int code) {
        return new PublicEvent(code);
    }

    public PublicEvent what(int what) {
        this.what = what;
        return this;
    }

    public PublicEvent data(String data) {
        this.data = data;
        return this;
    }
}
