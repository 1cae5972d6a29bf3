/*
 * Fluent holder for a Context and an enabled flag; each setter returns the same builder so calls
 * chain, and only the flag is read back.
 */
package cn.m4399.operate;

import android.content.Context;

public final class ConfigBuilder {
    private Context context;
    private boolean enabled;

    public ConfigBuilder setContext(Context context) {
        this.context = context;
        return this;
    }

    public ConfigBuilder setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
