package cn.m4399.operate.m6.cache;

/**
 * Define the value that will be expired after a time period.
 */
abstract class ExpiringValue<T> {
    final long ttl;
    volatile T value;
    long timestamp;

    public ExpiringValue(long ttl) {
        this.ttl = ttl;
    }

    protected boolean isExpired() {
        return null == value || (System.currentTimeMillis() - timestamp > ttl);
    }
}
