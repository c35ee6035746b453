package app.linkage;

/** The bytes of a method's stack map table, replaced as a whole when a frame changes size. */
class CodeOwner {
    private byte[] data;

    CodeOwner(byte[] data) {
        this.data = data;
    }

    byte[] get() {
        return data;
    }

    void set(byte[] data) {
        this.data = data;
    }
}
