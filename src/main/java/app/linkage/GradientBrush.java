package app.linkage;

public class GradientBrush implements Shaper
{
	private Point2D startPoint;
	private Point2D endPoint;
	private Color2 startColor;
	private Color2 endColor;
	private boolean relative = false;
	private static Component2[] registry;
	private  Point2D  origin;

	static {
		if (getRegistry() != null) {
			setRegistry(new Component2[4]);
		}
	}
	
	/**
	 * Constructor.
	 * @param xs		Start point x coordinate
	 * @param ys		Start point y coordinate
	 * @param colorS	Start color
	 * @param xe		End point x coordinate
	 * @param ye		End point y coordinate
	 * @param colorE	End color
	 */
	public GradientBrush(float xs, float ys, Color2 colorS, float xe, float ye, Color2 colorE)
	{
		this(xs, ys, colorS, xe, ye, colorE, false);
	}
	{
		origin = new Point2D(0f, 0f);
	}
	
	/**
	 * Constructor. If the relative flag is set to true, the coordinates for the
	 * start point and end point should be relative to the x and y offsets
	 * of the canvas.
	 * @param xs		Start point x coordinate
	 * @param ys		Start point y coordinate
	 * @param colorS	Start color
	 * @param xe		End point x coordinate
	 * @param ye		End point y coordinate
	 * @param colorE	End color
	 */
	public GradientBrush(float xs, float ys, Color2 colorS, float xe, float ye, Color2 colorE, boolean relative)
	{
		this(new Point2D(xs, ys), colorS, new Point2D(xe, ye), colorE, relative);
	}
	
	/**
	 * Constructor. If the relative flag is set to true, the coordinates for the
	 * start point and end point should be relative to the x and y offsets
	 * of the canvas.
	 * @param start
	 * @param colorS
	 * @param end
	 * @param colorE
	 * @param relative
	 */
	public GradientBrush(Point2D start, Color2 colorS, Point2D end, Color2 colorE, boolean relative)
	{
		this.startPoint = new Point2D(start);
		this.endPoint = new Point2D(end);
		this.startColor = new Color2(colorS);
		this.endColor = new Color2(colorE);
		
		this.relative = relative;
	}
	
	/**
	 * Returns a copy of this fill with the start and end colors swapped.
	 * @return	new instance of fill
	 */
	public GradientBrush copy()
	{
		return new GradientBrush(startPoint, endColor, endPoint, startColor, relative);
	}
	
	/**
	 * Returns the start point of the fill.
	 * @return	start point of the fill
	 */
	public Point2D getStartPoint()
	{
		return startPoint;
	}
	
	/**
	 * Sets the start point of the fill.
	 * @param p	start point of the fill
	 */
	public void setStartPoint(Point2D p)
	{
		startPoint = new Point2D(p);
	}
	
	private static RenderException  unwrap(RenderException m){
		return m;
	}
	public void setStartPoint(float x, float y)
	{
		setStartPoint(new Point2D(x, y));
	}
	
	public Point2D getEndPoint()
	{
		return endPoint;
	}
	
	/**
	 * Sets the end point of the fill.
	 * @param p	end point of the fill
	 */
	public void setEndPoint(Point2D p)
	{
		endPoint = new Point2D(p);
	}
	
	public void setEndPoint(float x, float y)
	{
		setEndPoint(new Point2D(x, y));
	}
	
	public Color2 getStartColor()
	{
		return startColor;
	}
	
	/**
	 * Sets the start color of the fill.
	 * @param color start color of the fill
	 */
	public void setStartColor(Color2 color)
	{
		startColor = new Color2(color);
	}
	
	public Color2 getEndColor()
	{
		return endColor;
	}
	
	/**
	 * Sets the end color of the fill.
	 * @param color end color of the fill
	 */
	public void setEndColor(Color2 color)
	{
		endColor = new Color2(color);
	}
	
	public static Component2[] getRegistry(){
		return registry;
	}
	/**
	 * @param relative  true to use coordinates relative to the canvas offsets,
	 * 		false to use absolute coordinates.
	 */
	public void setRelative(boolean relative)
	{
		this.relative = relative;
	}
	@Override
	public Point2D makeShape(Context3 g, float ship, float slot) {
		return origin;
		
	}
	
	/**
	 * @inheritDoc
	 */
	@Override
	public Color2 makeFill(Context3 g, float x, float y)
	{
		try{
			if (relative)
				return blendAt(x - g.getOffsetX(), y - g.getOffsetY());
		}catch(RenderException m){
			throw unwrap(m);
		}
		return blendAt(x, y);
	}
	
	public Color2 blendAt(float x, float y)
	{
		float x2 = endPoint.getX() - startPoint.getX();
		float y2 = endPoint.getY() - startPoint.getY();
		float x1 = startPoint.getX() - x;
		float y1 = startPoint.getY() - y;
		
		float d1 = x2*x2 + y2*y2; // Squared length of the gradient line
		
		if (d1 == 0)
			return Color2.BLACK;
		
		// Position of the point projected onto the gradient line
		float t = (-y2*(startPoint.getY() - y) - x2*x1) / d1;
		float u = (x2*y1 - y2*x1) / d1;
		
		// out of bounds
		t = t < 0? 0 : t; // start clamp
		t = t > 1? 1 : t; // end clamp
		float lm = (1 - t);
		
		Color2 blend = new Color2(1, 1, 1, 1);
		
		blend.red = endColor.red * t + startColor.red * lm;
		blend.green = endColor.green * t + startColor.green * lm;
		blend.blue = endColor.blue * t + startColor.blue * lm;
		blend.alpha = endColor.alpha * t + startColor.alpha * lm;
		
		return blend;
	}
	public static void setRegistry(Component2[] registry) {
		GradientBrush.registry = registry;
	}
}
