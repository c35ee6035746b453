package app.linkage;

class FooterHandler implements Task2
{
    final ToolbarPanel3 owner;
    final GamePanel task;
    FooterHandler(ToolbarPanel3 owner, GamePanel task)
    {
        this.owner=owner;
        this.task=task;
    }

    @Override
    public void run() {
        task.step();
    }
}
