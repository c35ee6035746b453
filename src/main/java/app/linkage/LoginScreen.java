/*
 * Runs a two-state panel for viewing and changing the account's nickname, plus static helpers that
 * resolve reflective call targets from packed long keys. In view mode pickPanel shows the current
 * nickname with a hint and a back action. toggleMode swaps to entryPanel, whose input is
 * pre-filled with the nickname and which has a submit button. submitUsername uses an AtomicBoolean
 * to block overlapping requests, sends the change through the server manager and routes the
 * outcome to a success or an error consumer. Display texts come from call sites linked once per
 * CallSiteLinker cell, while decodeSlot, resolveClass, resolveField and resolveMethod decode keyed
 * strings, cache the results in linkCache and feed createMethodHandle.
 */
package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

public class LoginScreen extends SettingsPanel {

    /**
     * Per-slot cache: a slot holds an encoded String until it is resolved, and then the resolved
     * Class, Field or Method replaces it. The resolvers treat any entry that is not a String as
     * already resolved and cast it directly.
     */
    private static final Object[] linkCache;
    /**
     * Decoded text for each slot, filled by decodeSlot. A non-null entry tells decodeSlot to
     * return at once without decoding again.
     */
    private static final String[] decodedStrings;

    static {
        linkCache = new Object[5];
        decodedStrings = new String[5];
        // Must run before anything reaches decodeSlot, because both arrays start out all null.
        initCache();
        // rootItems is static and shared, so a 3-element array is installed only if nothing has
        // set one yet.
        if (getRootItems() == null) {
            setRootItems(new Component2[3]);
        }
    }

    // Decodes the cached string for the slot packed into the key and returns the slot index.
    private static int decodeSlot(long l) {
        // The top 18 bits of the key select the slot; for example a key equal to 3L << 46 selects
        // slot 3.
        int i = (int) (l >>> 46);
        // Decoding is done at most once per slot here, because repeat calls see the stored text
        // and return early.
        if (decodedStrings[i] != null) {
            return i;
        }
        Object o = linkCache[i];
        // The slot already holds a resolved object rather than encoded text, so there is nothing
        // to decode.
        if (!(o instanceof String)) {
            return i;
        }
        int i1 = 0;
        int i2;
        // Bits 42 to 47 pick a shift amount from a fixed table. Cases 0 to 62 are listed, so the
        // default branch handles only the value 63.
        switch ((int) (l >>> 42 & 0x3fL)) {
            case 0:
                i2 = 25;
                break;
            case 1:
                i2 = 48;
                break;
            case 2:
                i2 = 37;
                break;
            case 3:
                i2 = 8;
                break;
            case 4:
                i2 = 6;
                break;
            case 5:
                i2 = 36;
                break;
            case 6:
                i2 = 11;
                break;
            case 7:
                i2 = 3;
                break;
            case 8:
                i2 = 52;
                break;
            case 9:
                i2 = 2;
                break;
            case 10:
                i2 = 63;
                break;
            case 11:
                i2 = 59;
                break;
            case 12:
                i2 = 51;
                break;
            case 13:
                i2 = 50;
                break;
            case 14:
                i2 = 61;
                break;
            case 15:
                i2 = 24;
                break;
            case 16:
                i2 = 10;
                break;
            case 17:
                i2 = 56;
                break;
            case 18:
                i2 = 60;
                break;
            case 19:
                i2 = 53;
                break;
            case 20:
                i2 = 0;
                break;
            case 21:
                i2 = 41;
                break;
            case 22:
                i2 = 7;
                break;
            case 23:
                i2 = 42;
                break;
            case 24:
                i2 = 39;
                break;
            case 25:
                i2 = 44;
                break;
            case 26:
                i2 = 31;
                break;
            case 27:
                i2 = 30;
                break;
            case 28:
                i2 = 17;
                break;
            case 29:
                i2 = 29;
                break;
            case 30:
                i2 = 54;
                break;
            case 31:
                i2 = 23;
                break;
            case 32:
                i2 = 38;
                break;
            case 33:
                i2 = 46;
                break;
            case 34:
                i2 = 1;
                break;
            case 35:
                i2 = 45;
                break;
            case 36:
                i2 = 58;
                break;
            case 37:
                i2 = 16;
                break;
            case 38:
                i2 = 62;
                break;
            case 39:
                i2 = 18;
                break;
            case 40:
                i2 = 35;
                break;
            case 41:
                i2 = 40;
                break;
            case 42:
                i2 = 57;
                break;
            case 43:
                i2 = 32;
                break;
            case 44:
                i2 = 33;
                break;
            case 45:
                i2 = 21;
                break;
            case 46:
                i2 = 9;
                break;
            case 47:
                i2 = 47;
                break;
            case 48:
                i2 = 19;
                break;
            case 49:
                i2 = 55;
                break;
            case 50:
                i2 = 26;
                break;
            case 51:
                i2 = 5;
                break;
            case 52:
                i2 = 14;
                break;
            case 53:
                i2 = 4;
                break;
            case 54:
                i2 = 22;
                break;
            case 55:
                i2 = 15;
                break;
            case 56:
                i2 = 43;
                break;
            case 57:
                i2 = 20;
                break;
            case 58:
                i2 = 34;
                break;
            case 59:
                i2 = 12;
                break;
            case 60:
                i2 = 27;
                break;
            case 61:
                i2 = 49;
                break;
            case 62:
                i2 = 13;
                break;
            default:
                i2 = 28;
                break;
        }
        int i3 = i2;
        // Bits 0 to 41 form six 7-bit groups, most significant first: i4 = 0 reads bits 35 to 41
        // and i4 = 5 reads bits 0 to 6. Each group minus the shift is wrapped into 0 to 127; for
        // example a group of 5 with a shift of 8 gives -3 + 128 = 125.
        int[] is = new int[6];
        for (int i4 = 0; i4 < 6; i4++) {
            int i5 = (int) (l >>> 7 * (5 - i4) & 0x7fL) - i3;
            if (i5 < 0) {
                i5 += 128;
            }
            is[i4] = i5;
        }
        // Each character is XORed with the six values in rotation. The first zero value stops the
        // loop, so every later character stays as it was, even where later values in the cycle are
        // non-zero.
        char[] cs = ((String) o).toCharArray();
        for (int i4 = 0; i4 < cs.length; i4++) {
            int i5 = is[i4 % is.length];
            if (i5 == 0) {
                break;
            }
            cs[i4] ^= i5;
        }
        decodedStrings[i] = new String(cs);
        return i;
    }

    /**
     * Runs on the first invocation of a site built by createCallSite. The last collected argument
     * is the long key; it is resolved to a handle, which is installed as the site's target so
     * later calls go straight to it. This first call is then completed by spreading the collected
     * arguments back into that handle.
     */
    private static Object bootstrapCall(MethodHandles.Lookup lookup, MutableCallSite site, String s, MethodType type, Object[] os) {
        try {
            MethodHandle handle = createMethodHandle(lookup, site, s, type, ((Long) os[os.length - 1]).longValue());
            // explicitCastArguments adapts the handle's exact parameter and return types to the
            // site's type, so casts and boxing differences between them do not fail.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return (Object) handle.asSpreader(Object[].class, os.length).invoke(os);
        } catch (Throwable thrown) {
            // rethrow lets checked throwables escape unchanged instead of wrapping them.
            throw rethrow(thrown);
        }
    }

    /**
     * The decoded text is a set of fields, each ending in character code 8. It holds the owner
     * class key in base 36, then the method name, then one base-36 class key per parameter, with
     * the last key being the return type. For example, three separators after the name mean two
     * parameter types followed by the return type.
     */
    private static Method resolveMethod(long l) {
        int a1 = decodeSlot(l);
        Object o = linkCache[a1];
        if (o instanceof String) {
            String s = decodedStrings[a1];
            int indexOf = s.indexOf(8);
            Class c = resolveClass(Long.parseLong(s.substring(0, indexOf), 36));
            indexOf++;
            int indexOf1 = s.indexOf(8, indexOf);
            String s1 = s.substring(indexOf, indexOf1);
            int i = -1;
            int i1 = indexOf1;
            // Counts the separators after the name. This count equals the number of class keys,
            // because each key ends in a separator.
            do {
                i++;
                i1++;
            } while ((i1 = s.indexOf(8, i1)) > -1);
            int i2;
            Class[] cs = new Class[i2 = i - 1];
            Class c1 = null;
            int i3 = indexOf1 + 1;
            for (int i4 = 0; i4 < i; i4++) {
                int indexOf2 = s.indexOf(8, i3);
                c1 = resolveClass(Long.parseLong(s.substring(i3, indexOf2), 36));
                // The last key read is left in c1 as the return type and is kept out of the
                // parameter array.
                if (i4 < i2) {
                    cs[i4] = c1;
                }
                i3 = indexOf2 + 1;
            }
            // The first walk checks the owner and then each superclass's declared methods,
            // stopping once java.lang.Object has been checked.
            Class c2 = c;
            while (true) {
                Method method = findDeclaredMethod(c2, s1, c1, i2, cs);
                if (method != null) {
                    linkCache[a1] = method;
                    return method;
                }
                if (c2.getName().equals("java.lang.Object")) {
                    break;
                }
                // A null superclass, as for an interface, ends this walk after resolving the class
                // under a fixed key.
                if ((c2 = c2.getSuperclass()) == null) {
                    resolveClass(275121180308870L);
                    break;
                }
            }
            // The second walk searches the interfaces of every class in the chain, depth-first
            // through findMethodInInterfaces. When getSuperclass returns null, it continues from
            // the class resolved under the fixed key.
            Class c3 = c;
            while (true) {
                Class[] interfaces;
                if ((interfaces = c3.getInterfaces()) != null) {
                    for (int i4 = 0; i4 < interfaces.length; i4++) {
                        Method method = findMethodInInterfaces(interfaces[i4], s1, c1, i2, cs);
                        if (method != null) {
                            linkCache[a1] = method;
                            return method;
                        }
                    }
                }
                if (c3.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((c3 = c3.getSuperclass()) == null) {
                    c3 = resolveClass(275121180308870L);
                }
            }
            // Nothing matched, so the RuntimeException message lists the owner, return type, name
            // and parameter types in order.
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(c.getName()).append(' ').append(c1.getName()).append(' ').append(s1).append('(');
            int i4 = 0;
            while (i4 < i2) {
                buffer.append(cs[i4].getName());
                if (++i4 < i2) {
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        // The slot was already resolved by an earlier call.
        return (Method) o;
    }
    @Override
    public void updateContent() {
    }
    /**
     * Writes the static array shared by every instance; the static initializer calls this when no
     * array is set.
     */
    public static void setRootItems(Component2[] componentArray) {
        rootItems = componentArray;
    }
    public static Component2[] getRootItems() {
        return rootItems;
    }
    @Override
    public void updateLayout() {
    }
    @Override
    public void onLayout() {
    }
    @Override
    public void onTick() {
    }
    /**
     * Does nothing while a request is pending, when the input is empty, or when it equals the
     * current nickname. Otherwise it sets the flag and sends the change. On success the
     * server-returned name is stored locally and passed to consumer, and each failure status maps
     * to a message for consumer1. The third callback clears the flag, so submits are blocked until
     * the manager invokes it.
     */
    public static void submitUsername(AtomicBoolean atomicBoolean, String s, Consumer<String> consumer, Consumer<String> consumer1) {
        try {
            if (atomicBoolean.get()) {
                return;
            }
            // For empty input no consumer is called and the flag is left unchanged.
            if (!s.isEmpty()) {
                if (s.equals(AppController.current.getAccountData().getSelf().getNickname())) {
                    return;
                }
                // The flag is set before sending, so repeat clicks while the request is pending
                // return at the first check.
                atomicBoolean.set(true);
                ServerConnector.getInstance().getManager().changeUsername(s, response -> {
                    if (response.getStatus() == AuthResult.SUCCESSFUL) {
                        // The name comes from the response rather than from s, so whatever form
                        // the server returns is what gets stored and shown.
                        AppController.current.getAccountData().getSelf().setNickname(response.getUsername());
                        consumer.accept(response.getUsername());
                    } else if (response.getStatus() == AuthResult.COOLDOWN) {
                        // Integer division truncates the cooldown to whole seconds; for example
                        // 90500 ms becomes 90, then the suffix is appended and the prefix text
                        // goes in front.
                        String s1 = response.getCooldownMillis() / 1000L + cooldownSuffixText(3372, 303682030823645L);
                        consumer1.accept(cooldownText(3373, 303682030823645L) + s1);
                    } else if (response.getStatus() == AuthResult.USERNAME_VALIDATION_FAILED) {
                        consumer1.accept(invalidNameText(3374, 303682030823645L));
                    } else if (response.getStatus() == AuthResult.BANNED) {
                        consumer1.accept(bannedText(3375, 303682030823645L));
                    } else if (response.getStatus() == AuthResult.USERNAME_TAKEN) {
                        consumer1.accept(nameTakenText(3376, 303682030823645L));
                    } else {
                        // Any status not listed above, including new ones, gets the generic
                        // failure text.
                        consumer1.accept(failureText(3377, 303682030823645L));
                    }
                }, () -> atomicBoolean.set(false));
            }
        } catch (RenderException m1) {
            // unwrapException returns its argument, so the same RenderException is rethrown.
            throw unwrapException(m1);
        }
    }
    private TextLabel2 titleLabel;
    private TextLabel2 hintLabel;
    private Accumulator spacer;
    private TextLabel3 submitButton;
    private TextLabel2 backButton;
    /**
     * Set by submitUsername while a request is pending; other classes reach it through
     * getBusyFlag.
     */
    private AtomicBoolean busy;

    /**
     * Swaps which panel is visible. Entering entry mode overwrites the input with the current
     * nickname, discarding any earlier typing, while leaving it changes nothing else.
     */
    private void toggleMode() {
        if (pickPanel.isVisible()) {
            pickPanel.setVisible(false);
            entryPanel.setVisible(true);
            String s = AppController.current.getAccountData().getSelf().getNickname();
            nameInput.setText(s);
        } else {
            pickPanel.setVisible(true);
            entryPanel.setVisible(false);
        }
    }

    @Override
    public void onResize() {
        super.onResize();
    }

    /**
     * Builds both panels. pickPanel holds spacer, which contains the title and the nickname field,
     * and buttonRow, which contains the hint, a filler and the back button. entryPanel holds the
     * input and the submit button. Both panels are added, but entryPanel starts hidden, so the
     * screen opens in view mode.
     */
    public LoginScreen() {
        super(104.0, 16.0);
        titleLabel = new TextLabel2(titleText(3363, 303682030823645L), 1.4);
        spacer = new Accumulator(100.0);
        buttonRow = new ShadowPainter(20.0, 16.0);
        hintLabel = new TextLabel2(hintText(3364, 303682030823645L), 0.6, Palette.accent, Palette.accentHover, 10.0, 10.0);
        backButton = new TextLabel2(backText(3365, 303682030823645L), 0.6, Palette.text);
        pickPanel = new ShadowPainter(104.0, 16.0);
        entryPanel = new ShadowPainter(104.0, 16.0);
        busy = new AtomicBoolean();
        nameInput = new DynamicLinker4(this, inputText(3366, 303682030823645L), 10000L);
        submitButton = new TextLabel3(submitText(3367, 303682030823645L), 0.8, false, Palette.button);
        titleLabel.setLineHeight(16.0);
        titleLabel.setColor(Color.WHITE);
        titleLabel.setSecondaryColor(Color.WHITE);
        // The width reserves 36 or 26 units depending on isAvailable; paint applies the same
        // formula each frame so the field follows later width changes.
        usernameField = new ColoredBlock(this, "", 0.6, 0.8, 0.1, getWidth() - (isAvailable() ? 36.0 : 26.0), true, false, Palette.text, this);
        setBackgroundEnabled(false);
        setMinHeight(16.0);
        getLayout().setEnabled(true);
        nameInput.setHint(inputHintText(3368, 303682030823645L));
        spacer.setBackgroundEnabled(false);
        backButton.setPaddingLeft(10.0);
        backButton.setPaddingRight(10.0);
        hintLabel.setPaddingLeft(10.0);
        hintLabel.setPaddingRight(10.0);
        backButton.setHoverColor(Palette.highlight);
        buttonRow.getLayout().setEnabled(true);
        buttonRow.setBackgroundEnabled(false);
        buttonRow.setPaddingLeft(25.0);
        spacer.addChildren(new Component2[] { new ResizablePanel(2.0, 1.0), titleLabel, usernameField });
        buttonRow.addChildren(new Component2[] { hintLabel });
        // A filler panel between the hint and the back button separates them within the row.
        buttonRow.addChildren(new Component2[] { new ResizablePanel(2.0, 1.0) });
        buttonRow.addChildren(new Component2[] { backButton });
        pickPanel.addComponent(spacer, new Object[0]);
        pickPanel.addComponent(buttonRow, new Object[] { rowConstraintText(3369, 303682030823645L) });
        pickPanel.setBackgroundEnabled(false);
        entryPanel.addComponent(nameInput, new Object[0]);
        entryPanel.addComponent(submitButton, new Object[0]);
        // Only one of the two panels is meant to be visible at a time, and toggleMode keeps them
        // in opposite states.
        entryPanel.setVisible(false);
        entryPanel.setBackgroundEnabled(false);
        nameInput.setBordered(false);
        // Input is capped at 16 characters before it ever reaches submitUsername.
        nameInput.setMaxLength(16);
        hintLabel.setHoverColor(Palette.muted);
        submitButton.setPaddingRight(10.0);
        submitButton.setPaddingLeft(22.0);
        entryPanel.getLayout().setEnabled(true);
        hintLabel.setTooltip(hintTooltipText(3370, 303682030823645L));
        backButton.setTooltip(backTooltipText(3371, 303682030823645L));
        addComponent(pickPanel, new Object[0]);
        addComponent(entryPanel, new Object[0]);
        // Each click handler receives this screen and can reach its private state through the
        // static accessors below.
        backButton.setOnClick(new ReflectiveLinker2(this));
        hintLabel.setOnClick(new ReleaseAction(this));
        submitButton.setOnClick(new ClickListener2(this));
    }

    /**
     * Title metrics are set again on every frame before the superclass paints. A translucent white
     * backdrop (alpha 10) is drawn first, so children render on top of it.
     */
    @Override
    public void paint() {
        titleLabel.setLineHeight(17.0);
        titleLabel.setPaddingLeft(8.0);
        // With x - 3 and width + 7, the backdrop extends 3 units left and 4 units right of the
        // panel's bounds.
        RenderUtils.drawFilledRectFloat(getX() - 3.0, getY(), getWidth() + 7.0, getHeight(), new Color(255, 255, 255, 10));
        super.paint();
        if (entryPanel.isVisible()) {
            // In entry mode an underline is drawn 13 units below the input's top, inset 4 units on
            // the left and ending 16 units short of the input's right edge.
            RenderUtils.drawHorizontalLine(nameInput.getX() + 4.0, nameInput.getY() + 13.0, nameInput.getWidth() - 20.0, 1.0F, Palette.highlight);
        } else {
            // In view mode the nickname is re-read every frame, so a change made elsewhere, such
            // as a successful submit, shows up without explicit refresh calls.
            usernameField.setText(AppController.current.getAccountData().getSelf().getNickname());
            usernameField.setDepth(getWidth() - (isAvailable() ? 36.0 : 26.0));
        }
        // The hint colour tracks isAvailable on every frame, and that check also drives the field
        // width above.
        hintLabel.setColor(isAvailable() ? Palette.accent : Palette.muted);
    }

    @Override
    public void onEvent(UiEvent event) {
    }

    /**
     * Returns the first declared method of c, in getDeclaredMethods order, whose name matches,
     * whose return type is identical and whose parameter types are identical in order. Subtypes do
     * not match and inherited methods are not seen; callers walk the hierarchy themselves.
     */
    private static Method findDeclaredMethod(Class c, String s, Class c1, int n, Class[] parameterTypeArray) {
        for (Method method : c.getDeclaredMethods()) {
            if (!method.getName().equals(s) || method.getReturnType() != c1) continue;
            Class[] classArray = method.getParameterTypes();
            if (classArray.length != n) continue;
            int i = 0;
            // Returns as soon as all n parameters match, so with n = 0 the first name and return
            // match is returned immediately.
            do {
                if (i >= n) return method;
                if (classArray[i] != parameterTypeArray[i]) break;
                ++i;
            } while (true);
        }
        return null;
    }

    private static RenderException unwrapException(RenderException m1) {
        return m1;
    }

    /**
     * The site's initial target collects every argument into an Object[] and calls
     * callSiteBootstrap with the lookup, the site itself, the name and the type in front. That is
     * the argument list bootstrapCall receives on the first invocation, and bootstrapCall then
     * replaces this target.
     */
    private static CallSite createCallSite(MethodHandles.Lookup lookup, String s, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(callSiteBootstrap().asCollector(Object[].class, type.parameterCount()), 0, new Object[] { lookup, site, s, type }), type));
            return site;
        } catch (Exception e) {
            // The message carries the site name and type so a failed site can be identified.
            throw new RuntimeException("" + " : " + s + " : " + type.toString(), e);
        }
    }

    /**
     * Package-level access to the private toggleMode, for callers such as the click handler
     * classes.
     */
    static void toggleModeOf(LoginScreen s) {
        s.toggleMode();
    }

    /**
     * Matches on the name and on an identical field type, among fields declared directly on c
     * only.
     */
    private static Field findDeclaredField(Class c, String s, Class c1) {
        for (Field field : c.getDeclaredFields()) {
            if (!field.getName().equals(s) || field.getType() != c1) continue;
            return field;
        }
        return null;
    }

    static AtomicBoolean getBusyFlag(LoginScreen s) {
        return s.busy;
    }

    static Entity nameInputOf(LoginScreen s) {
        return s.nameInput;
    }

    /**
     * Depth-first search: c's own declared fields first, then each superinterface in turn,
     * recursively.
     */
    private static Field findFieldInInterfaces(Class c, String s, Class c1) {
        Field field = findDeclaredField(c, s, c1);
        if (field != null) {
            return field;
        }
        Class[] classArray = c.getInterfaces();
        if (classArray != null) {
            int i = 0;
            do {
                if (i >= classArray.length) break;
                Field field2 = findFieldInInterfaces(classArray[i], s, c1);
                if (field2 != null) {
                    return field2;
                }
                ++i;
            } while (true);
        }
        return null;
    }

    /**
     * The unchecked cast to T lets any Throwable, checked or not, escape without a throws clause.
     * It never returns normally; the RuntimeException return type only lets callers write throw
     * rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * The decoded text is the owner key, the field name and the field type key, split by character
     * code 8. The type key runs to the end of the string with no trailing separator. Each level of
     * the walk checks the class's declared fields, then its interfaces, then moves to the
     * superclass. It throws only after java.lang.Object has been checked.
     */
    private static Field resolveField(long l) {
        int a1 = decodeSlot(l);
        Object o = linkCache[a1];
        if (o instanceof String) {
            String s = decodedStrings[a1];
            int indexOf = s.indexOf(8);
            Class c = resolveClass(Long.parseLong(s.substring(0, indexOf), 36));
            indexOf++;
            int indexOf1 = s.indexOf(8, indexOf);
            String s1 = s.substring(indexOf, indexOf1);
            indexOf = indexOf1 + 1;
            Class c1 = resolveClass(Long.parseLong(s.substring(indexOf), 36));
            Class c2 = c;
            do {
                Field field;
                if ((field = findDeclaredField(c2, s1, c1)) != null) {
                    linkCache[a1] = field;
                    return field;
                }
                Class[] classArray = c2.getInterfaces();
                if (classArray != null) {
                    int i = 0;
                    do {
                        if (i >= classArray.length) break;
                        field = findFieldInInterfaces(classArray[i], s1, c1);
                        if (field != null) {
                            linkCache[a1] = field;
                            return field;
                        }
                        ++i;
                    } while (true);
                }
                if (c2.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(c.getName()).append(' ').append(c1.getName()).append(' ').append(s1);
                    throw new RuntimeException(buffer.toString());
                }
                if ((c2 = c2.getSuperclass()) != null) continue;
                // A null superclass makes the walk continue from the class resolved under a fixed
                // key.
                c2 = resolveClass(275121180308870L);
            } while (true);
        }
        return (Field) o;
    }

    @Override
    public void layout() {
        super.layout();
    }

    /**
     * Loads the decoded name with Class.forName and caches the Class in the slot. Any failure
     * becomes a RuntimeException holding only the original exception's text, not the exception as
     * its cause.
     */
    private static Class resolveClass(long l) {
        Object o = null;
        int a1 = decodeSlot(l);
        Object o1 = linkCache[a1];
        Class c;
        try {
            if (o1 instanceof String) {
                c = Class.forName(decodedStrings[a1]);
                linkCache[a1] = c;
                return c;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        // A slot that is not a String is cast directly to Class, which fails if that slot was
        // resolved to a Field or Method.
        c = (Class) o1;
        return c;
    }

    // The first character of the call-site name selects the kind of field or method handle.
    private static MethodHandle createMethodHandle(MethodHandles.Lookup lookup, MutableCallSite site, String s, MethodType type, long l) {
        char charAt = s.charAt(0);
        Object o = null;
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (charAt == 'h' || charAt == '\u00d9' || charAt == '\u00ba' || charAt == 'n') {
                field = resolveField(l);
                Class declaringClass = field.getDeclaringClass();
                String name = field.getName();
                Class type1 = field.getType();
                if (charAt == 'h') {
                    handle = lookup.findGetter(declaringClass, name, type1);
                } else if (charAt == '\u00d9') {
                    handle = lookup.findSetter(declaringClass, name, type1);
                } else if (charAt == '\u00ba') {
                    handle = lookup.findStaticGetter(declaringClass, name, type1);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, name, type1);
                }
            } else {
                method = resolveMethod(l);
                Class declaringClass = method.getDeclaringClass();
                String name = method.getName();
                MethodType type1 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (charAt == '\u00e8') {
                    handle = lookup.findVirtual(declaringClass, name, type1);
                } else if (charAt == '\u00ea') {
                    handle = lookup.findStatic(declaringClass, name, type1);
                } else {
                    handle = lookup.findSpecial(declaringClass, name, type1, declaringClass);
                }
            }
            // The site type's last parameter is the long key. Adding an ignored long at that
            // position makes the handle's arity match the site's, so the key is used only for
            // resolution.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder();
            // The message names the exception class and the member being resolved, or " null " if
            // resolution itself failed, followed by the exception text.
            builder.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * Slot 1 is filled in advance with the primitive int class and given non-null decoded text.
     * decodeSlot therefore returns early for it and resolveClass returns Integer.TYPE without
     * calling Class.forName, which cannot load primitive types.
     */
    private static void initCache() {
        Object[] linkCache = LoginScreen.linkCache;
        linkCache[0] = "";
        linkCache[1] = Integer.TYPE;
        decodedStrings[1] = "java/lang/Integer";
        linkCache[2] = "";
        linkCache[3] = "";
        linkCache[4] = "";
    }

    /**
     * Same depth-first order as findFieldInInterfaces: c's own declared methods first, then each
     * superinterface recursively.
     */
    private static Method findMethodInInterfaces(Class c, String s, Class c1, int n, Class[] parameterTypeArray) {
        Method method = findDeclaredMethod(c, s, c1, n, parameterTypeArray);
        if (method != null) {
            return method;
        }
        Class[] classArray = c.getInterfaces();
        if (classArray != null) {
            int i = 0;
            do {
                if (i >= classArray.length) break;
                Method method2 = findMethodInInterfaces(classArray[i], s, c1, n, parameterTypeArray);
                if (method2 != null) {
                    return method2;
                }
                ++i;
            } while (true);
        }
        return null;
    }
    private ShadowPainter buttonRow;
    private ShadowPainter pickPanel;
    private ShadowPainter entryPanel;
    private Entity nameInput;
    private Label2 usernameField;
    /**
     * Static, so every LoginScreen shares one array; it is accessed through setRootItems and
     * getRootItems.
     */
    private static Component2[] rootItems;

    /**
     * On first use this links cell 0 through stringBootstrap and stores either the call site or
     * the LinkageError. Later calls reuse that stored result, so a failed link rethrows the same
     * error each time. invokeExact requires the exact (int, long)String shape, which is why the
     * arguments stay int and long and the result is cast to String.
     */
    private static String titleText(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // pass rethrows the target's throwable unchanged, checked or not.
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the handle of a static LoginScreen method with the bootstrapType shape. A
     * ReflectiveOperationException is converted into the matching LinkageError and kept, so later
     * calls fail the same way.
     */
    private static MethodHandle stringBootstrap() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(LoginScreen.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The standard call-site bootstrap shape: a lookup, a name and a type, returning a CallSite.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Every text site uses this type, and CallSiteLinker.site rejects any site whose target type
     * differs from it.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking pattern as titleText, on cell 2; it supplies the text appended after the
     * cooldown seconds.
     */
    private static String cooldownSuffixText(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same pattern on cell 3; it supplies the text placed before the cooldown seconds.
     */
    private static String cooldownText(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same pattern on cell 4, for the failed-validation message.
     */
    private static String invalidNameText(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same pattern on cell 5, for the BANNED message.
     */
    private static String bannedText(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5, CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same pattern on cell 6, for the USERNAME_TAKEN message.
     */
    private static String nameTakenText(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(6, CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same pattern on cell 7, for all remaining statuses.
     */
    private static String failureText(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(7, CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 8 holds the handle of a static LoginScreen method with callSiteType, which is
     * bootstrapCall's parameter shape. createCallSite binds this handle into each new
     * MutableCallSite.
     */
    private static MethodHandle callSiteBootstrap() {
        CallSiteLinker linked = CallSiteLinker.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(8, MethodHandles.lookup().findStatic(LoginScreen.class, "", callSiteType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(8, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType callSiteType() {
        // The final Object[] parameter is what asCollector in createCallSite fills with the site's
        // own arguments.
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Same pattern on cell 9, for the hint label.
     */
    private static String hintText(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(9, CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same pattern on cell 10, for the back button label.
     */
    private static String backText(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(10, CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same pattern on cell 11, for the text passed to the name input.
     */
    private static String inputText(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(11, CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same pattern on cell 12, for the submit button label.
     */
    private static String submitText(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(12, CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same pattern on cell 13, for the input's hint.
     */
    private static String inputHintText(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(13, CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same pattern on cell 14, for the layout constraint passed when buttonRow is added to
     * pickPanel.
     */
    private static String rowConstraintText(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(14, CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same pattern on cell 15, for the hint tooltip.
     */
    private static String hintTooltipText(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(15, CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same pattern on cell 16, the last cell. Cell numbers must stay unique and below the array
     * size of 17.
     */
    private static String backTooltipText(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(16, CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Link-once memo: each cell holds either a linked value or the LinkageError from the failed
     * attempt, and get replays whichever was stored.
     */
    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(17);

        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet writes only into an empty cell. Returning the cell's contents means racing
         * threads all use the first stored result, and a losing thread's own result is discarded.
         */
        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with the lookup, name and type, then checks that the result is a
         * CallSite whose target type equals the requested type in arguments[2]. Errors pass
         * through unchanged and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and which takes at least two
         * parameters. Its result is passed through an identity handle on the class in
         * arguments[2], so a value of the wrong type fails with ClassCastException, which is
         * wrapped as a BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError. A cause that is already a LinkageError is
         * returned as is. Otherwise the result is IllegalAccessError, NoSuchMethodError or
         * NoSuchFieldError by exception type, with IncompatibleClassChangeError as the fallback.
         * The original cause, or the exception itself when there is none, becomes the new error's
         * cause.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow; it never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
