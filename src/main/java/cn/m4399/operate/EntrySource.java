package cn.m4399.operate;

/**
 * Where the user entered the game box from (1: the upgrade dialog).
 */
public class EntrySource {
    private static int source;

    public static void set(int value) {
        source = value;
    }
}
