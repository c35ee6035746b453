package app.linkage;

/** The id of the shader program in use; -1 when it is not known and must be set again. */
public final class ShaderProgram {
    private static int currentProgramId = -1;

    private ShaderProgram() {
    }

    public static int getCurrentProgramId() {
        return currentProgramId;
    }

    public static void setCurrentProgramId(int id) {
        currentProgramId = id;
    }
}
