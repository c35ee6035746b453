package app.linkage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.Consumer;
import org.junit.jupiter.api.Test;

class FrameDumpTest {

    private static String capture(boolean err, Runnable run) {
        PrintStream saved = err ? System.err : System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        Consumer<PrintStream> set = err ? System::setErr : System::setOut;
        set.accept(new PrintStream(buf, true));
        try {
            run.run();
        } finally {
            set.accept(saved);
        }
        return buf.toString();
    }

    private static void dump(String... args) {
        try {
            FrameDump.main(args);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    void printsTheFramesOfAProjectClass() {
        String out = capture(false, () -> dump("app.linkage.FrameDump"));
        assertTrue(out.startsWith("Frame Dump of app.linkage.FrameDump:"), out);
        assertTrue(out.contains("main"), out);
        assertTrue(out.contains("locals ["), out);
        assertTrue(out.contains("stack ["), out);
    }

    @Test
    void printsUsageWithoutAClassName() {
        String out = capture(false, () -> {
            String err = capture(true, () -> dump());
            assertTrue(err.startsWith("Usage: java app.linkage.FrameDump"), err);
        });
        assertEquals("", out);
    }
}
