/*
 * Parses one settings block, one value per line: a label, six trimmed integers, then two lines
 * that are read and discarded; a missing line or a non-integer throws.
 */
package app.linkage;

import java.io.BufferedReader;
import java.io.IOException;

class SettingsReader
{
    final Config owner;
    public String label;
    public int count;
    public int offset;
    public int rate;
    public int limit;
    public int maxSize;
    public int minSize;

    public SettingsReader(Config owner, BufferedReader reader) throws IOException {
        this.owner = owner;
        this.label = reader.readLine().trim();
        this.count = Integer.parseInt(reader.readLine().trim());
        this.offset = Integer.parseInt(reader.readLine().trim());
        this.rate = Integer.parseInt(reader.readLine().trim());
        this.limit = Integer.parseInt(reader.readLine().trim());
        this.maxSize = Integer.parseInt(reader.readLine().trim());
        this.minSize = Integer.parseInt(reader.readLine().trim());
        reader.readLine().trim();
        reader.readLine().trim();
        // Both sizes are clamped to at least 1, so a line of 0 or -3 ends up as 1.
        this.maxSize = Math.max(1, this.maxSize);
        this.minSize = Math.max(1, this.minSize);
    }
}
