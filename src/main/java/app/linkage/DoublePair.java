/*
 * Two doubles that are read one at a time but always set together.
 */
package app.linkage;

public interface DoublePair {
    public double getFirst();
    public double getSecond();
    public void setValues(double first, double second);
}
