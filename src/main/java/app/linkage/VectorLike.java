/*
 * Contract for an object with position, size, depth and scale held as doubles, plus a validity
 * check and a reset.
 */
package app.linkage;

public interface VectorLike {

	boolean isValid();

	void reset();

	double getWidth();

	double getDepth();

	void setDepth(double depth);

	double getX();

	void setSize(double length, double width);

	double getY();

	void setPosition(double x, double y);

	double getLength();

	void setScale(double scale);

	double getHeight();

	void setWidth(double width);

	void setY(double y);

	double getScale();
}
