/*
 * Times one login event: start records the clock, and report adds the milliseconds since then as
 * duration before sending. The overrides only narrow the return type, so chained calls keep
 * ReportEvent.
 */
package cn.m4399.operate;

/**
 * A timed one-key login event: start() marks the begin, report() sends it with the time taken.
 */
public class ReportEvent extends EventBuilder {
    private long startTime;

    @Override
    public String getEventName() {
        return "onekey_report_event";
    }

    @Override
    public ReportEvent setSubject(String subject) {
        super.setSubject(subject);
        return this;
    }

    @Override
    public ReportEvent putThirdPartyInfo(String name, String version, String operator, String appid) {
        super.putThirdPartyInfo(name, version, operator, appid);
        return this;
    }

    public ReportEvent start() {
        startTime = System.currentTimeMillis();
        return this;
    }

    @Override
    public void report() {
        // start must come first, because startTime is 0 until it runs.
        putString("duration", String.valueOf(System.currentTimeMillis() - startTime));
        super.report();
    }
}
