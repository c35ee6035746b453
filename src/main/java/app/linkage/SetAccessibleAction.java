/*
 * Wraps a setAccessible(flag) call on one reflective member as a PrivilegedAction, so the call
 * happens only when run executes; run returns null.
 */
package app.linkage;

import java.lang.reflect.AccessibleObject;
import java.security.PrivilegedAction;

class SetAccessibleAction implements PrivilegedAction<Void> { // 设置可访问特权操作
    final AccessibleObject member; // 成员对象
    final boolean          flag;   // 标志位

    SetAccessibleAction(AccessibleObject m, boolean flag) {
        this.member = m; // 成员对象
        this.flag   = flag; // 标志位
    }

    @Override
    public Void run() { // 执行方法
        this.member.setAccessible(this.flag); // 设置可访问
        return null; // 返回null
    }
}
