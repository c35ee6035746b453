/*
 * Point transform that ignores its inputs and always returns null.
 */
package app.linkage;

final class NullMapper implements PointTransform
{
    @Override
    public float[] transformPoint(Context3 context3, float f, float f2) {
        return null;
    }
}
