package lib.common.kit.util;

/**
 * Tells whether an ad platform's SDK class is in the app.
 */
public final class SdkClassChecker {
    public static boolean isClassMissing(String className) {
        try {
            Class.forName(className);
            return false;
        } catch (ClassNotFoundException | LinkageError e) {
            return true;
        }
    }
}
