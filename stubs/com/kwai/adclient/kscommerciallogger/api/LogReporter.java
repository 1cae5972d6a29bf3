// Stand-in for the Kuaishou commercial logger's reporter (com.kwai.adclient.kscommerciallogger.api); not rebuilt.
package com.kwai.adclient.kscommerciallogger.api;

public interface LogReporter {
    void report(String type, String message);
}
