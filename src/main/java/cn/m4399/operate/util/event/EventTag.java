/*
 * Serves as the key of EventBus's listener map; two tags are equal when both class and code match.
 */
package cn.m4399.operate.util.event;

public class EventTag {
    public final Class<?> type;
    public final int code;

    public EventTag(Class<?> type, int code) {
        this.type = type;
        this.code = code;
    }

    @Override
    public boolean equals(Object o) {
        // Classes are compared by identity, so a subclass's events never match its superclass's
        // tag.
        return o instanceof EventTag && ((EventTag) o).type == type && ((EventTag) o).code == code;
    }

    @Override
    public int hashCode() {
        return type.hashCode() * 31 + code;
    }
}
