package app.linkage;

/** Lightweight trigonometric helpers. */
public class TrigMath
{
	/* * Sine of the angle after folding it towards [-PI/2, PI/2] */
	public static double sin(double s)
	{
		double x = wrapAngle(s);

		// Outside ±PI/4 it uses sin x = cos(PI/2 - x).
		if(Math.abs(x) <= (Math.PI/4.0f))
			return Math.sin(x);
		else
			return Math.cos((Math.PI/2.0f) - x);
	}

	/** Cosine computed as a phase-shifted sine. */
	public static double cos(double s) {
		return sin(s + (Math.PI / 2.0f));
	}

	private static double wrapAngle(double x)
	{
		x %= (Math.PI*2f);

		if(Math.abs(x) > Math.PI)
			x -= (Math.PI*2f);

		// This uses sin(PI - x) = sin x. For example, 2.5 becomes about 0.64.
		if(Math.abs(x) > (Math.PI/2f))
			x = Math.PI - x;

		return x;
	}
}
