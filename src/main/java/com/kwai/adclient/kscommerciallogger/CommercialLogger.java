/*
 * Process-wide logger for commercial log events, reached through getInstance. configure sets the
 * config, reporter, extras and flags in one call. log then prepares each event and passes its type
 * and string form to the reporter. Before configure, events are neither prepared nor sent.
 */
package com.kwai.adclient.kscommerciallogger;

import com.kwai.adclient.kscommerciallogger.api.LogConfig;
import com.kwai.adclient.kscommerciallogger.api.LogReporter;
import com.kwai.adclient.kscommerciallogger.model.LogEvent;

import org.json.JSONObject;

public final class CommercialLogger {


    private boolean isDebug = false;
    private boolean enabled = false;

    private LogConfig config;
    private LogReporter reporter;
    private JSONObject extras;

    private CommercialLogger() {
    }

    public static CommercialLogger getInstance() {
        return InstanceHolder.getInstance();
    }

    private void prepareEvent(LogEvent event) {
        // Without a config the event skips normalize and the payload and meta checks entirely.
        if (config == null) {
            return;
        }
        if (event.getParam() != null) {
            String param = event.getParam().value;
        }
        if (event.getSource() != null) {
            event.getSource().getValue();
        }
        event.normalize();
        LogUtils.inspect(event.getPayload());
        LogUtils.inspect(event.getMeta());
    }

    public JSONObject getExtras() {
        return extras;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Each call replaces every setting, so a null argument clears the earlier value.
     */
    public void configure(LogConfig config, LogReporter reporter, JSONObject extras,
                          boolean debug, boolean enabled) {
        this.config = config;
        this.reporter = reporter;
        this.extras = extras;
        this.isDebug = debug;
        this.enabled = enabled;
    }

    /**
     * Prepares the event and hands it to the configured reporter.
     *
     * @param event the event to report
     */
    public void log(LogEvent event) {
        if (event == null) {
            return;
        }
        prepareEvent(event);
        // With no reporter the event is prepared but dropped.
        if (reporter != null) {
            reporter.report(event.getType(), event.toString());
        }
    }

    public boolean isDebug() {
        return isDebug;
    }


    static final class InstanceHolder {

        private static CommercialLogger instance;

        /**
         * Creates the instance on the first call and returns that same one afterwards.
         */
        public static CommercialLogger getInstance() {
            if (instance == null) {
                instance = new CommercialLogger();
            }
            return instance;
        }
    }
}
