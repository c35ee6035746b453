package app.linkage;

/** A test on a pair of long values, as the system hands them to an input hook. */
public interface LongPairPredicate {
    boolean test(long first, long second);
}
