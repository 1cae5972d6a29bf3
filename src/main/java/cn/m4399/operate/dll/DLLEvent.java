/*
 * Event posted to the default EventBus once the DLL has loaded; tag builds the matching tag for a
 * code.
 */
package cn.m4399.operate.dll;

import android.support.annotation.Keep;

import cn.m4399.operate.util.event.Event;
import cn.m4399.operate.util.event.EventTag;

@Keep
public class DLLEvent extends Event {
    final static int LOADED = 1;

    public DLLEvent(int code) {
        super(code);
    }

    public static DLLEvent loaded() {
        return new DLLEvent(LOADED);
    }

    public static EventTag tag(int code) {
        return new EventTag(DLLEvent.class, code);
    }
}
