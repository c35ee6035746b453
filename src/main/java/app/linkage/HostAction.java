/*
 * A Task2 whose run executes the snapshot of the screen that MessageUtil.findScreen finds for its
 * MeterPanel host.
 */
package app.linkage;

class HostAction implements Task2
{
    final MeterPanel host;

    @Override
    public void run()
    {
        MessageUtil.findScreen(host).getSnapshot().execute();
    }

    HostAction (MeterPanel meterPanel)
    {
        host = meterPanel;
    }
}
