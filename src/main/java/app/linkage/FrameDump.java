/*
 * Prints Javassist's frame analysis of every method in one class to standard output: main takes
 * exactly one class name, loads it from the default class pool and passes it to FramePrinter.
 */
package app.linkage;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.bytecode.analysis.FramePrinter;

public class FrameDump {
    private static boolean ready;
    static {
        if (!isNotReady())setReady(true);
    }
    public static void setReady(boolean v) {
        ready=v;
    }
    private static Exception asException(Exception ex) {
        return ex;
    }
    public static boolean isNotReady() {
        return!isReady();
    }
    private FrameDump() {}
    public static boolean isReady(){return ready;}
    public static void main(String[]params)throws Exception {
        try {
        // Any argument count other than one prints the usage line and returns before any class is
        // loaded.
        if (params.length!=1) {
        System.err.println("Usage: java app.linkage.FrameDump <fully-qualified class name>");return;
        }
        } catch (Exception ex) {
            throw asException(ex);
        }
        CtClass sx=ClassPool.getDefault().get(params[0]);
        System.out.println("Frame Dump of "+sx.getName()+":");
        FramePrinter.print(sx,System.out);
    }
}
