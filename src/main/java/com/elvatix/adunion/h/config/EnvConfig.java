/*
 * Chooses the server base URL from a static environment value that starts at ENV_OFFICIAL; any
 * value other than 1 or 2 maps to the https base.
 */
package com.elvatix.adunion.h.config;

/**
 * <b>description:</b><br>
 * 环境地址
 */
public final class EnvConfig {


    public static final int ENV_TEST = 1;
    public static final int ENV_OFFICIAL2 = 2;
    public static final int ENV_OFFICIAL = 3;


    /**
     * {@link #ENV_TEST}、{@link #ENV_OFFICIAL2}、{@link #ENV_OFFICIAL}
     */
    private static int environment = ENV_OFFICIAL;


    public static boolean isTestEnv(){
        // ENV_TEST and ENV_OFFICIAL2 are both below ENV_OFFICIAL, so both count as test and
        // StatReporter sends nothing in either.
        return environment < ENV_OFFICIAL;
    }



    public static String buildUrl(String path){
        String prefix;
        if(environment == ENV_TEST){
            prefix = "http://test.adnetwork.example/";
        }else if(environment == ENV_OFFICIAL2){
            prefix = "http://ot.adnetwork.example/";
        }else{
            prefix = "https://adnetwork.example/";
        }
        return prefix + path;
    }

}
