/*
 * Token pairs an integer token code with a location attribute, and can also carry a second
 * BaseToken built from another attribute. getText turns the code into display text, and describe
 * reuses it. The location accessors read or write either this token's own attribute or its
 * parent's.
 */
package app.linkage;

public class Token extends BaseToken implements Describable2 {
    private static final long serialVersionUID = 1L;

    protected int code;

    Token(int code, Attribute location) {
        super(location);
        this.code = code;
    }

    Token(int code, Attribute location, BaseToken base) {
        super(location, base);
        this.code = code;
    }

    public static Token of(int code, Attribute location) {
        return new Token(code, location);
    }

    /**
     * The second attribute is wrapped in a new BaseToken and handed to the three-argument
     * constructor.
     */
    public static Token ofPair(int code, Attribute location, Attribute base) {
        return new Token(code, location, new BaseToken(base));
    }

    @Override
    public void accept(Visitor3 visitor) throws CompileException {
        visitor.visit(this);
    }

    public int getCode() {
        return this.code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    @Override
    protected String describe() {
        return "" + this.getText();
    }

    public String getText() {
        // The checks run in order. Codes below 128 become that single character (65 gives "A").
        // Codes 350 to 371 index tokenNames from zero (355 gives entry 5). 323 gives "instanceof".
        // Anything else becomes its decimal digits, so 200 gives "200".
        int value = this.code;
        try {
            if (value < 128) {
                return String.valueOf((char) value);
            }
        } catch (RenderException ex) {
            throw checked(ex);
        }
        try {
            try {
                if (350 <= value && value <= 371) {
                    return tokenNames[value - 350];
                }
            } catch (RenderException ex) {
                throw checked(ex);
            }
        } catch (RenderException ex) {
            throw checked(ex);
        }
        try {
            if (value == 323) {
                return "instanceof";
            }
        } catch (RenderException ex) {
            throw checked(ex);
        }
        return String.valueOf(value);
    }

    public Attribute getLocation() {
        return this.getAttribute();
    }

    public void attach(Attribute location) {
        this.setAttribute(location);
    }

    /**
     * This writes to the parent's attribute, not this token's, matching what getOuterLocation
     * reads.
     */
    public void detach(Attribute location) {
        this.getParent().setAttribute(location);
    }

    public Attribute getOuterLocation() {
        return this.getParent().getAttribute();
    }

    private static RenderException checked(RenderException ex) {
        return ex;
    }
}
