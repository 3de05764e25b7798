/*
 * Thin wrappers over android.util.Log that write every message under the single tag LOGR, prefixed
 * by the caller's simple class name, or a given name, and a colon.
 */
package pelnevex.ho.fti.iot.rogobaby.utils;

import android.util.Log;

public class LogR {
    private final static String TAGLOG = "LOGR";
    public static void E(Class c, String msg, Exception e){
        // For example, LogR.E(DbDevice.class, "x", e) logs DbDevice:x together with the stack
        // trace.
        Log.e(TAGLOG, c.getSimpleName() + ":" + msg, e);
    }

    public static void E(Class c, String msg){
        Log.e(TAGLOG, c.getSimpleName() + ":" + msg);
    }

    public static void I(Class c, String msg){
        Log.i(TAGLOG, c.getSimpleName() + ":" + msg);
    }

    public static void V(Class c, String msg){
        Log.v(TAGLOG, c.getSimpleName() + ":" + msg);
    }

    /**
     * The String overloads let callers pass any prefix text instead of a class.
     */
    public static void E(String cName , String msg, Exception e){
        Log.e(TAGLOG, cName+  ":" + msg, e);
    }

    public static void E(String cName, String msg){
        Log.e(TAGLOG, cName +  ":" + msg);
    }

    public static void I(String cName, String msg){
        Log.i(TAGLOG, cName +  ":" + msg);
    }

    public static void V(String cName, String msg){
        Log.v(TAGLOG, cName +  ":" + msg);
    }
}
