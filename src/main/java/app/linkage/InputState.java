/*
 * Tracks mouse position, button and key states and wheel movement, and forwards each change to
 * ModuleManager2.instance when it is enabled or to ArgsInvoker otherwise. setState sends a click
 * only when a code's stored state actually changes, and dispatchClick records the time, press flag
 * and button before forwarding. Reported coordinates are the raw values multiplied by the scale
 * set with setScale, plus the offset set with setOffset. A static four-element int buffer is
 * created when the class loads if none is set.
 */
package app.linkage;

import java.util.HashMap;

public class InputState
{
    public static boolean scoresEnabled;
    private int mouseX;
    private int button;
    private static int[] buffer;
    private boolean clicked;
    private int mouseY;
    private HashMap<Integer, Boolean> states;
    private int wheel;
    private boolean pressed;
    private long lastNanos;
    private CompositeListener listener;
    /**
     * Scale starts at 1 and offsets at 0, so coordinates pass through unchanged until setScale or
     * setOffset is called.
     */
    private float scaleX = 1.0f;
    private float scaleY = 1.0f;
    private float offsetX;
    private float offsetY;

    static {
        if (getBuffer() == null) {
            setBuffer(new int[4]);
        }
    }
    
    public int getButton() {
        return this.button;
    }
    
    public boolean moveTo(final int mouseX, final int mouseY) {
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        // When the manager is disabled, the move goes to ArgsInvoker with a null argument instead;
        // both branches return false.
        if (!ModuleManager2.instance.enabled) {
            ArgsInvoker.handleMouseInput(null);
            return false;
        }
        ModuleManager2.instance.mouseMoved(mouseX, mouseY);
        return false;
    }
    
    public int getMouseY() {
        // Example: raw y 100 with scaleY 2.0 and offsetY 10 gives 210; the int cast truncates any
        // fraction toward zero.
        return (int)(this.mouseY * this.scaleY + this.offsetY);
    }
    
    public boolean setState(final int n, final boolean b) {
        // Unknown codes count as released, so the first press of a code is dispatched, while
        // repeating the stored state dispatches nothing and returns false.
        final boolean booleanValue = this.states.getOrDefault(n, false);
        boolean b2 = false;
        if (booleanValue != b) {
            b2 = this.dispatchClick(n, b);
        }
        // The state is stored after dispatch, so isKeyDown and isButtonDown still report the old
        // value while listeners run.
        this.states.put(n, b);
        return b2;
    }
    
    public static int[] getBuffer() {
        return InputState.buffer;
    }
    
    public boolean isPressed() {
        return this.pressed;
    }
    
    public boolean isKeyDown(final int n) {
        // Keys and buttons are read from the same map, so they share one code space with
        // isButtonDown.
        return this.states.getOrDefault(n, false);
    }
    
    public void poll() {
    }
    
    private boolean dispatchClick(final int button, final boolean b) {
        this.lastNanos = System.nanoTime();
        this.pressed = b;
        this.button = button;
        if (!ModuleManager2.instance.enabled) {
            // Only presses reach mouseClicked, but releases still update pressed and button, set
            // clicked and return true.
            if (b) {
                ArgsInvoker.mouseClicked(null, this.mouseX, this.mouseY, button);
            }
            this.clicked = true;
            return true;
        }
        if (b) {
            ModuleManager2.instance.mouseClicked(this.mouseX, this.mouseY, button);
        }
        // In enabled mode the result is whatever the fired MouseButtonEvent reports, for both
        // presses and releases.
        return new MouseButtonEvent(button, b).fire();
    }
    
    public void resetWheel() {
        this.wheel = 0;
    }
    
    public int getWheel() {
        return this.wheel;
    }
    
    public boolean isClicked() {
        return this.clicked;
    }
    
    public boolean setWheel(final int wheel) {
        // Only the disabled branch stores the wheel value; enabled mode forwards it at the raw
        // mouse position and leaves wheel unchanged.
        if (!ModuleManager2.instance.enabled) {
            this.wheel = wheel;
            return true;
        }
        ModuleManager2.instance.mouseScrolled(this.mouseX, this.mouseY, wheel);
        return false;
    }
    
    public InputState() {
        this.states = new HashMap<Integer, Boolean>();
        // lastNanos starts at construction time, so getLastNanos has a value before any click.
        this.lastNanos = System.nanoTime();
    }
    
    public static void setBuffer(final int[] buffer) {
        InputState.buffer = buffer;
    }
    
    public boolean isButtonDown(final int n) {
        return this.states.getOrDefault(n, false);
    }
    
    public long getLastNanos() {
        return this.lastNanos;
    }
    
    public int getMouseX() {
        return (int)(this.mouseX * this.scaleX + this.offsetX);
    }

    public void setDrawable(final CompositeListener listener) {
        this.listener = listener;
    }

    public void setScale(final float scaleX, final float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public void setOffset(final float offsetX, final float offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }
}
