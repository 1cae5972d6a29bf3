package com.elvatix.adunion.h.platform;

/**
 * The names under "adInfo" that hold positions; the managers look positions up under them.
 */
public final class AdPositionNames {
    public static String[] getPositionNames() {
        return new String[]{""};
    }
}
