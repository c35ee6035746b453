package app.linkage;

public class DepthState { // 深度状态类

    /**
     * The renderer is fetched once at class initialisation and shared by every method.
     */
    protected static GlContext state = RendererRegistry.getRenderer(); // 渲染器

    public static void setDepthFuncLequal() { // 设置深度函数为等于
        state.setDepthFunc(514); // 设置深度函数
    }

    public static void resetMasks() { // 重置掩码
        state.setDepthWrite(false); // 关闭深度写入
        state.setColorWrite(true, true, true, true); // 允许颜色写入
    }

    public static void setDepthFuncGequal() { // 设置深度函数为不等于
        state.setDepthFunc(517); // 设置深度函数
    }

    public static void setupDepthTest() { // 设置深度测试
        state.setDepthWrite(true); // 打开深度写入
        state.setClearDepth(1.0f); // 设置清空深度
        // Depth writes must be on for the clear to reach the depth buffer.
        state.clear(256); // 清空深度缓冲
        state.setDepthFunc(519); // 设置深度函数为总是通过
        state.enableCap(2929); // 启用深度测试
        state.setDepthWrite(true); // 打开深度写入
        // With colour writes off, draws after this setup change only depth.
        state.setColorWrite(false, false, false, false); // 关闭颜色写入
    }

    public static void disableDepthTest() { // 禁用深度测试
        state.setDepthWrite(true); // 打开深度写入
        state.setClearDepth(0.0f); // 设置清空深度
        state.clear(256); // 清空深度缓冲
        state.setDepthWrite(false); // 关闭深度写入
        state.disableCap(2929); // 禁用深度测试
    }
}
