/*
 * Builds a GLSL program on first use from a shared vertex stage and a fragment source made of the
 * common helpers, the subclass's uniform declarations and its main body. Subclasses set values
 * through uniform, which stores them and sends them at once only while bound. begin binds the
 * program, points the image sampler at texture unit 0 and replays every stored uniform; end
 * unbinds it.
 */
package app.linkage;

import java.util.LinkedHashMap;
import java.util.Map;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

/**
 * A fragment program that shades the quads drawn between begin and end. Each fragment sees its
 * position in the quad's own coordinates, so the shapes follow the GUI scale. Uniform values are
 * kept and sent again whenever the program is bound.
 */
public abstract class QuadShader {
    /**
     * Passes the untransformed vertex position on as position, so the fragment helpers work in the
     * coordinates the quad was drawn with.
     */
    private static final String VERTEX = "#version 120\n"
            + "varying vec2 position;\n"
            + "void main() {\n"
            + "    position = gl_Vertex.xy;\n"
            + "    gl_TexCoord[0] = gl_MultiTexCoord0;\n"
            + "    gl_FrontColor = gl_Color;\n"
            + "    gl_Position = ftransform();\n"
            + "}\n";
    /** Signed distance to a rectangle grown by r, rounded on the corners set in the mask (1 top left, 2 top right, 4 bottom right, 8 bottom left). */
    private static final String COMMON = "#version 120\n"
            + "varying vec2 position;\n"
            + "uniform sampler2D image;\n"
            + "float box(vec4 b, float r, float corners) {\n"
            + "    vec2 q = position - (b.xy + b.zw) * 0.5;\n"
            + "    vec2 d = abs(q) - (b.zw - b.xy) * 0.5;\n"
            + "    float bit = q.x < 0.0 ? (q.y < 0.0 ? 1.0 : 8.0) : (q.y < 0.0 ? 2.0 : 4.0);\n"
            + "    float outside = mod(floor(corners / bit), 2.0) > 0.5 ? length(max(d, 0.0)) : max(max(d.x, d.y), 0.0);\n"
            + "    return outside + min(max(d.x, d.y), 0.0) - r;\n"
            + "}\n"
            + "float inside(float d, float soft) {\n"
            + "    return 1.0 - smoothstep(0.0, max(soft, 0.5), d);\n"
            + "}\n";

    private final String source;
    private final Map<String, float[]> uniforms = new LinkedHashMap<>();
    /**
     * -1 means not built yet and 0 means the build failed; it is set to 0 before compiling, so a
     * compile or link failure is tried only once.
     */
    private int program = -1;
    private boolean bound;

    /** uniforms declares the program's own uniforms; main is the body of its main function. */
    protected QuadShader(String uniforms, String main) {
        this.source = COMMON + uniforms + "void main() {\n" + main + "}\n";
    }

    private int program() {
        if (program == -1) {
            program = 0;
            int vertex = compile(GL20.GL_VERTEX_SHADER, VERTEX);
            int fragment = compile(GL20.GL_FRAGMENT_SHADER, source);
            if (vertex != 0 && fragment != 0) {
                int linked = GL20.glCreateProgram();
                GL20.glAttachShader(linked, vertex);
                GL20.glAttachShader(linked, fragment);
                GL20.glLinkProgram(linked);
                if (GL20.glGetProgrami(linked, GL20.GL_LINK_STATUS) == GL11.GL_TRUE) {
                    program = linked;
                } else {
                    AppController.reportError(new IllegalStateException(GL20.glGetProgramInfoLog(linked, 1024)));
                }
            }
        }
        return program;
    }

    private static int compile(int type, String text) {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, text);
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) != GL11.GL_TRUE) {
            AppController.reportError(new IllegalStateException(GL20.glGetShaderInfoLog(shader, 1024)));
            return 0;
        }
        return shader;
    }

    public boolean canDraw() {
        // Needs both a shader-capable context and a built program; the first call may compile and
        // link.
        return RenderUtils.isShaderAvailable() && program() != 0;
    }

    public void begin() {
        if (program() == 0) {
            return;
        }
        GL20.glUseProgram(program);
        bound = true;
        // The sampler named image reads texture unit 0.
        GL20.glUniform1i(GL20.glGetUniformLocation(program, "image"), 0);
        // Replays the stored values, since values set while unbound were only kept; the
        // LinkedHashMap keeps them in insertion order.
        for (Map.Entry<String, float[]> entry : uniforms.entrySet()) {
            send(entry.getKey(), entry.getValue());
        }
    }

    public void end() {
        // The flag makes end do nothing when begin returned early without binding.
        if (bound) {
            GL20.glUseProgram(0);
            bound = false;
        }
    }

    protected void uniform(String name, float... values) {
        uniforms.put(name, values);
        // While bound the value is sent at once; otherwise it waits for the next begin.
        if (bound) {
            send(name, values);
        }
    }

    private void send(String name, float[] v) {
        int location = GL20.glGetUniformLocation(program, name);
        // The array length picks the call: 1 to 3 floats use the matching call, and four or more
        // use the four-float call with the first four values.
        switch (v.length) {
            case 1:
                GL20.glUniform1f(location, v[0]);
                break;
            case 2:
                GL20.glUniform2f(location, v[0], v[1]);
                break;
            case 3:
                GL20.glUniform3f(location, v[0], v[1], v[2]);
                break;
            default:
                GL20.glUniform4f(location, v[0], v[1], v[2], v[3]);
        }
    }
}
