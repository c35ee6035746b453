package app.linkage;

class ManagerAction implements Task2
{
    final GameScreen3 manager;

    public void execute ()
    {
        // Refreshes only while the manager has a current task. Otherwise nothing happens.
        if (GameScreen3.getCurrentTask(manager) != null)
            GameScreen3.refreshTasks(manager);
    }

    ManagerAction (GameScreen3 gameScreen)
    {
        manager = gameScreen;
    }
}
