/*
 * Pairs bytes and a flag with a weak reference to a Class, so classRef.get() returns null once
 * that class is collected.
 */
package app.linkage;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

class WeakClassEntry { // 弱引用类条目
    Reference<Class<?>> classRef; // 类弱引用
    byte[]              bytes; // 字节码
    boolean             flag; // 标志位

    WeakClassEntry(byte[] b, Class<?> c, boolean flag) { // 构造函数
        this.bytes = b; // 赋值字节码
        this.classRef = new WeakReference<Class<?>>(c); // 赋值类弱引用
        this.flag = flag; // 赋值标志位
    }
}
