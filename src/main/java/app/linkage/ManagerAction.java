/*
 * A Task2 that refreshes its GameScreen3's main task, and does nothing while that screen has no
 * main task.
 */
package app.linkage;

class ManagerAction implements Task2
{
    final GameScreen3 manager;

    public void run ()
    {
        if (GameScreen3.getMainTaskOf(manager) != null)
            GameScreen3.refreshMainTaskOf(manager);
    }

    ManagerAction (GameScreen3 gameScreen)
    {
        manager = gameScreen;
    }
}
