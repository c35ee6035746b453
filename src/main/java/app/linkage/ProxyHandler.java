/*
 * Handles a proxied call, given the proxy, both Method objects and the arguments.
 */
package app.linkage;

import java.lang.reflect.Method;

public interface ProxyHandler {
   Object invoke(Object proxy, Method method, Method original, Object[] args) throws Throwable;
}
