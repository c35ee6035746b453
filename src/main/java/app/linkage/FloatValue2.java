/*
 * Fixes ValueHolder3's type argument to Float and adds no members of its own.
 */
package app.linkage;

public class FloatValue2 extends ValueHolder3<Float> {

}
