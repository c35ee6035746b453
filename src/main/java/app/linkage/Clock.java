package app.linkage;

public class Clock extends LinkFlags
{
    public Clock(Object origin) {super(origin);}

    public static long getTime()
    {
        return Game.getInstance().timer.readPrimary();
    }

}
