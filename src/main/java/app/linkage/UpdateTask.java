package app.linkage;

class UpdateTask implements Task2 { // 帧更新任务
    final LabelledGauge g; // 父对象
    final DragNode dn; // 拖拽节点
    UpdateTask(LabelledGauge g, DragNode dn) { // 构造函数
        this.g=g; // 赋值父对象
        this.dn=dn; // 赋值拖拽节点
    }

    @Override
    public void run() { // 执行更新
        // Only Steppable nodes advance, and after every step the gauge's dark mode mirrors whether
        // the node has finished.
        if(dn instanceof Steppable) // 可步进对象
        {
            ((Steppable) this.dn).step(); // 调用步进
            LabelledGauge.setDarkMode(this.g, ((Steppable) this.dn).isFinished()); // 设置暗黑模式
        }
    }
}
