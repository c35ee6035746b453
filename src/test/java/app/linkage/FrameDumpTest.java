package app.linkage;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;

class FrameDumpTest {
    private static String run(String... args) throws Exception {
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(buf, true, "UTF-8");
        System.setOut(capture);
        System.setErr(capture);
        try {
            FrameDump.main(args);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return buf.toString("UTF-8");
    }

    @Test
    void printsFramesOfAProjectClass() throws Exception {
        String text = run("app.linkage.ByteCodeWalker");
        assertTrue(text.startsWith("Frame Dump of app.linkage.ByteCodeWalker:"), text);
        assertTrue(text.contains("walkInstruction"), text);
        assertTrue(text.contains("locals [app.linkage.ByteCodeWalker, int"), text);
    }

    @Test
    void printsUsageWithoutArgument() throws Exception {
        assertTrue(run().startsWith("Usage: java app.linkage.FrameDump"));
    }
}
