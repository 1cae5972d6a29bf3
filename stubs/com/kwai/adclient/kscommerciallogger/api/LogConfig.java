// Stand-in for the Kuaishou commercial logger's settings (com.kwai.adclient.kscommerciallogger.api); not rebuilt.
package com.kwai.adclient.kscommerciallogger.api;

public class LogConfig {
}
