package app.linkage;

import java.io.DataOutputStream;
import java.io.IOException;

/** Extra attributes written after a class file part: their byte size, then the bytes. */
public interface BinaryWritable {
    int size();

    void write(DataOutputStream out) throws IOException;
}
