// Stand-in for the cocos2d-x script bridge (org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge). There is
// no script engine: a script handed to the script side is printed as "[js] <script>", and a
// script-to-Java call runs the game's static method by class and method name on the GL thread.
package org.cocos2dx.lib;

import java.lang.reflect.Method;

public class Cocos2dxJavascriptJavaBridge {

    public static int evalString(String value) {
        System.out.println("[js] " + value);
        return 0;
    }

    /** The host's part of a script call such as jsb.reflection.callStaticMethod(className, methodName). */
    public static void callStaticMethod(String className, String methodName) {
        Cocos2dxActivity.getContext().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Method method = Class.forName(className.replace('/', '.')).getMethod(methodName);
                    method.invoke(null);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("script call failed: " + className + "." + methodName, e);
                }
            }
        });
    }
}
