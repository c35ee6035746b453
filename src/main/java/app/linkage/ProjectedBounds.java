/*
 * Projects the eight corners of a box, offset by a position, through BoxRenderer.transformPoint
 * and keeps the 2D rectangle enclosing them. The constructor decides visibility from the projected
 * corners and fills the bounds only when visible; model, context and color are stored as given.
 */
package app.linkage;

import java.awt.Color;

public class ProjectedBounds {
  /**
   * All four bounds stay at -100 when the box is not visible, so they carry no meaning unless
   * visible is true.
   */
  public double minX = -100.0D;
  public double minY = -100.0D;
  public double maxX = -100.0D;
  public double maxY = -100.0D;

  public final Entity2 model;
  public final PropertyCache context;
  public final Color color;

  public final boolean visible;

  public ProjectedBounds(double xPosition, double yPosition, double zPosition, BoundingBox box, Entity2 model, PropertyCache context, Color color) {
    this.model = model;
    this.context = context;
    this.color = color;

    // Corners named top use minY and those named bottom use maxY; each group covers the four
    // min/max combinations of x and z.
    double[] topLeft = BoxRenderer.transformPoint(xPosition + box.getMinX(), yPosition + box.getMinY(), zPosition + box.getMinZ());
    double[] topCentre = BoxRenderer.transformPoint(xPosition + box.getMaxX(), yPosition + box.getMinY(), zPosition + box.getMinZ());
    double[] topRight = BoxRenderer.transformPoint(xPosition + box.getMaxX(), yPosition + box.getMinY(), zPosition + box.getMaxZ());
    double[] topBackRight = BoxRenderer.transformPoint(xPosition + box.getMinX(), yPosition + box.getMinY(), zPosition + box.getMaxZ());
    double[] bottomLeft = BoxRenderer.transformPoint(xPosition + box.getMinX(), yPosition + box.getMaxY(), zPosition + box.getMinZ());
    double[] bottomCentre = BoxRenderer.transformPoint(xPosition + box.getMaxX(), yPosition + box.getMaxY(), zPosition + box.getMinZ());
    double[] bottomRight = BoxRenderer.transformPoint(xPosition + box.getMaxX(), yPosition + box.getMaxY(), zPosition + box.getMaxZ());
    double[] bottomBackRight = BoxRenderer.transformPoint(xPosition + box.getMinX(), yPosition + box.getMaxY(), zPosition + box.getMaxZ());

    // Visible requires the first projected corner to be non-null and the third component of every
    // corner to be at least 0 and below 1; a single corner at 1.0 hides the whole box.
    this.visible = (topLeft != null) && (topLeft[2] >= 0.0D) && (topLeft[2] < 1.0D) && (topCentre[2] >= 0.0D) && (topCentre[2] < 1.0D) && (topRight[2] >= 0.0D) && (topRight[2] < 1.0D) && (topBackRight[2] >= 0.0D) && (topBackRight[2] < 1.0D) && (bottomLeft[2] >= 0.0D) && (bottomLeft[2] < 1.0D) && (bottomCentre[2] >= 0.0D) && (bottomCentre[2] < 1.0D) && (bottomRight[2] >= 0.0D) && (bottomRight[2] < 1.0D) && (bottomBackRight[2] >= 0.0D) && (bottomBackRight[2] < 1.0D);

    if (!this.visible) {
      return;
    }

    // The seeds come from two corners that are also in the arrays scanned below, so the scans end
    // at the true extremes; for example, corner x values 4, 1 and 7 give minX 1 and maxX 7.
    double minX = topLeft[0];
    double minY = topLeft[1];
    double maxX = bottomBackRight[0];
    double maxY = bottomBackRight[1];

    // Both arrays list the corners in the order they were projected; index 0 of each point is its
    // x and index 1 its y.
    double[] xValues = {
      topLeft[0], topCentre[0], topRight[0], topBackRight[0], bottomLeft[0], bottomCentre[0], bottomRight[0], bottomBackRight[0]
    };

    double[] yValues = {
      topLeft[1], topCentre[1], topRight[1], topBackRight[1], bottomLeft[1], bottomCentre[1], bottomRight[1], bottomBackRight[1]
    };

    for (double value : xValues) {
      if (value < minX) {
        minX = value;
      }
    }

    for (double value : xValues) {
      if (value > maxX) {
        maxX = value;
      }
    }

    for (double value : yValues) {
      if (value < minY) {
        minY = value;
      }
    }

    for (double value : yValues) {
      if (value > maxY) {
        maxY = value;
      }
    }

    this.minX = minX;
    this.minY = minY;
    this.maxX = maxX;
    this.maxY = maxY;
  }
}
