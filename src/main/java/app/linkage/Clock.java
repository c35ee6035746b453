package app.linkage;

public class Clock extends LinkFlags
{
    public Clock(Object origin) {super(origin);}

    public static long getTime()
    {
        return Game.getInstance().timer.readPrimary();
    }

    public boolean isFixed() {
        throw new IllegalStateException("no game is running");
    }

    public void setTime(long time) {
        throw new IllegalStateException("no game is running");
    }

    public void setDayTime(long time) {
        throw new IllegalStateException("no game is running");
    }
}
