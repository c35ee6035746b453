package app.linkage;

/** The add-on's maths helpers under the name some modules use for them. */
public class MathHelper extends MathUtil {
}
