/*
 * Measures time since start() stored System.nanoTime() in the inherited startTime; each query
 * reads the clock afresh.
 */
package app.linkage;

public class ElapsedTimer extends Timer { // 计时器类

    @Override
    public long elapsedNanos() { // 获取经过的纳秒
        return System.nanoTime()-this.startTime; // 返回经过的纳秒
    }

    @Override
    public boolean hasElapsed(long span) { // 判断是否超过指定时间
        return this.elapsedNanos() >= span; // 返回是否超过
    }

    @Override
    public void start() { // 启动计时器
        startTime = System.nanoTime(); // 记录开始时间
    }

    /**
     * Floating division keeps the fraction: 1,500,000 ns gives 1.5 ms.
     */
    public double elapsedMillis() { // 获取经过的毫秒
        return ((double)(this.elapsedNanos())/1e06); // 返回经过的毫秒
    }
}
