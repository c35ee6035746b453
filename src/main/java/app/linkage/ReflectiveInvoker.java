/*
 * Proxy handler that forwards each call reflectively to the bound object, ignoring the proxy
 * method; reflection exceptions propagate to the caller.
 */
package app.linkage;

import java.io.Serializable;
import java.lang.reflect.Method;

/**
 * 动态代理调用处理器
 *
 * <p><b>注意：</b>该类不记录共享的上下文, 因此无需每次都创建一个新的实例.
 */
class ReflectiveInvoker implements ProxyHandler, Serializable {
	private static final long serialVersionUID = 1L;

	/*
	 * 调度目标方法到绑定的对象
	 */
	@Override
	public Object invoke(final Object binding, final Method proxyMethod, final Method method, final Object[] args) throws Exception {
		return method.invoke(binding, args);
	}
}
