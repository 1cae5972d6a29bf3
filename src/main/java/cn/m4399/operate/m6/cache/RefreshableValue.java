package cn.m4399.operate.m6.cache;

/**
 * Define one kind of value which can be refreshed after expired.
 */
public abstract class RefreshableValue<T> extends ExpiringValue<T> {

    public RefreshableValue(long ttl) {
        super(ttl);
    }

    protected abstract T load();

    public T get() {
        if (isExpired()) {
            T val = load();
            // If load value failed, use last value.
            if (null != val) {
                value = val;
                timestamp = System.currentTimeMillis();
            }
        }

        return value;
    }

    public T refresh() {
        T val = load();
        // If load value failed, use last value.
        if (null != val) {
            value = val;
            timestamp = System.currentTimeMillis();
        }

        return value;
    }
}
