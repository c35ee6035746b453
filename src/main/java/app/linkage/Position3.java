package app.linkage;

/** A motion whose horizontal parts a movement mode may replace. */
public interface Position3 {
    void setX(double x);

    void setZ(double z);
}
