/*
 * Renders one pending group invite as a row with the group name, an accept button and a decline
 * button, and sends the user's choice to the server. Accepting while the account already has a
 * current group opens a confirmation dialog first; confirming leaves that group and then runs the
 * same accept request. A shared busy flag blocks a second click while a request is in flight, and
 * the server callbacks clear it. Every display string comes from a siteText helper that links a
 * call site once and caches the outcome in a CallSiteLinkage slot. Those helpers draw on static
 * string and class tables that initTables fills and decodeStringSlot, classOf, resolveField and
 * resolveMethod read.
 */
package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Layout comes from ShadowPainter, constructed here as 100 by 16; the constructor adds the
 * children and draw repositions the label on every frame.
 */
public class InvitePanel extends ShadowPainter {

    /**
     * Fixed 18-wide gap placed first in the row; draw subtracts the same 18 when it sizes the
     * label.
     */
    ResizablePanel leadingSpacer = new ResizablePanel(18, 16);
    /**
     * Narrow 2-wide gap that is added inside declineBox ahead of the decline button.
     */
    ResizablePanel trailingSpacer = new ResizablePanel(2, 16);
    ShapeNode acceptButton = new ShapeNode(siteText9(6433, 313731859788293L), 0.6, Palette.primary, Palette.primaryHover, 18, 8);
    TextLabel2 declineButton = new DotWidget(siteText10(6434, 313731859788293L), 1.0,
            new Color(255, 255, 255, 0), new Color(255, 255, 255, 25), 8, 8);
    /**
     * acceptBox and declineBox only wrap the buttons so that each is centred in its own fixed-size
     * cell.
     */
    ShadowPainter acceptBox = new ShadowPainter(18, 14);
    ShadowPainter declineBox = new ShadowPainter(14, 14);
    /**
     * Built in the constructor rather than inline because its text comes from the invite's group.
     */
    private TextLabel6 statusLabel;

    private final Invite invite;

    /**
     * Opens a confirm or cancel dialog over the root component with the given message. Confirming
     * removes the dialog and asks the manager to leave the current group, handing acceptInvite
     * over as the second callback. Cancelling removes the dialog and clears busy.
     */
    private void handleLeaveConfirmation(String message) {
        ConfirmDialogModel model = new ConfirmDialogModel(message, siteText2(6437, 313731859788293L),
                siteText3(6438, 313731859788293L));
        // The returned proxy is the handle used later to remove the dialog and to show it.
        ProxyWidget proxy = ModuleManager2.addComponent(getRoot(), model, ShadowBox2.class);
        // The dialog is removed before the leave request goes out, so it is gone whatever the
        // server answers.
        model.getConfirmButton().setOnClick(() -> {
            ModuleManager2.removeComponent(proxy);
            ServerConnector.getInstance().getManager()
                    .leaveGroup(ignored -> {},
                            this::acceptInvite);
        });
        // Clearing busy here means cancelling always re-enables both buttons.
        model.getCancelButton().setOnClick(() -> {
            ModuleManager2.removeComponent(proxy);
            busy = false;
        });
        proxy.show(getRoot(), proxy);
    }

    /**
     * Guards both button handlers: set just before a request is sent and cleared by that request's
     * second callback or by a cancelled dialog.
     */
    private boolean busy = false;

    /**
     * The invite is stored for the lifetime of the panel; getInvite returns it and the server
     * requests use its group id.
     */
    public InvitePanel(Invite invite) {
        super(100.0, 16.0);
        this.invite = invite;
        statusLabel = new TextLabel6(invite.getGroup().getName(), siteText11(6435, 313731859788293L), 46.0, 0.8, Palette.text, true);
        // Backgrounds are turned off on the row and both cells, and draw paints its own outline in
        // their place.
        this.setBackgroundEnabled(false);
        this.acceptBox.setBackgroundEnabled(false);
        this.declineBox.setBackgroundEnabled(false);
        // Centring the child managers keeps each button in the middle of its box, whatever the
        // label width.
        this.acceptBox.getChildManager().setCentered(true);
        this.declineBox.getChildManager().setCentered(true);

        this.declineButton.setTooltip(siteText12(6436, 313731859788293L));
        // Accept decides between a plain accept and one that leaves a group first, based on
        // whether the account has a current group.
        this.acceptButton.setOnClick(() -> {
            // This catch, like the other RenderException catches in this class, rethrows the same
            // exception unchanged, so it does not alter control flow.
            try {
                if (busy) return;
            } catch (RenderException m) {
                RenderException p = m;
                throw p;
            }
            // A null result means the user is in no group, so the invite can be accepted directly
            // below.
            NodeGraph graph = AppController.current.getAccountData().getGroups().getCurrentGroup();

            try {
                if (graph != null) {
                    try {
                        // Two different confirmation messages are used: one when the local user is
                        // the root of the current group and one when the user is only a member.
                        // Both return without setting busy; the dialog path runs the accept
                        // itself.
                        if (graph.getRoot().equals(AppController.current.getAccountData().getLocalUser())) {
                            this.handleLeaveConfirmation(siteText6(6439, 313731859788293L));
                            return;
                        }
                    } catch (RenderException m) {
                        throw m;
                    }

                    this.handleLeaveConfirmation(siteText7(6440, 313731859788293L));
                    return;
                }
            } catch (RenderException m) {
                throw m;
            }

            // busy is set before the request so that a double click cannot send two accept
            // requests.
            this.busy = true;
            this.acceptInvite();
        });
        // Decline never needs a confirmation and goes straight to the server with the answer
        // false.
        this.declineButton.setOnClick(() -> {
            try {
                if (this.busy) return;
            } catch (RenderException m) {
                RenderException p = m;
                throw p;
            }
            this.busy = true;
            ServerConnector.getInstance().getManager()
                    .respondToInvite(invite.getGroup().getId(),
                            false,
                            r -> {
                                try {
                                    if (r.getStatus() == InviteResultCode.SUCCESSFULLY_DECLINED) {
                                        AppController.current.getAccountData().getGroups().removeInvite(invite);
                                    } else if (r.getStatus() == InviteResultCode.FAILED) {
                                        MessageUtil.postMessage(MessageType.ERROR, siteText8(6445, 313731859788293L));
                                    }
                                } catch (RenderException m) {
                                    RenderException p = m;
                                    throw p;
                                }
                            },
                            () -> {
                                this.busy = false;
                            });
        });
        // The gradient is turned off here and again in draw, so the accept button always keeps a
        // flat fill.
        this.acceptButton.setGradient(false);
        this.acceptButton.setColor(Color.WHITE);
        this.acceptBox.addChildren(new Component2[]{this.acceptButton});
        // trailingSpacer goes in front of the decline button, leaving a 2-unit gap inside the
        // decline cell.
        this.declineBox.addChildren(new Component2[]{this.trailingSpacer, this.declineButton});
        // The children are added in row order: spacer, group label, accept cell, decline cell.
        this.addChildren(new Component2[]{leadingSpacer, statusLabel, this.acceptBox, this.declineBox});
    }

    /**
     * Sends an acceptance for this invite's group. It is called directly by the accept button or,
     * after a group has been left, through the leaveGroup callback. The result is checked in turn
     * against accepted, group full and failed, and each case returns once handled.
     */
    private void acceptInvite() {
        ServerConnector.getInstance().getManager().respondToInvite(invite.getGroup().getId(), true,
                r -> {
                    try {
                        // On success the invite is removed from the account data instead of being
                        // changed here; no message is shown.
                        if (r.getStatus() == InviteResultCode.SUCCESSFULLY_ACCEPTED) {
                            AppController.current.getAccountData().getGroups().removeInvite(invite);
                            return;
                        }
                    } catch (RenderException m) {
                        RenderException p = m;
                        throw p;
                    }

                    try {
                        // A full group and a general failure post different error texts, so the
                        // user can tell the two apart.
                        if (r.getStatus() == InviteResultCode.GROUP_FULL) {
                            MessageUtil.postMessage(MessageType.ERROR, siteText0(6443, 313731859788293L));
                            return;
                        }
                    } catch (RenderException m) {
                        throw m;
                    }

                    try {
                        if (r.getStatus() == InviteResultCode.FAILED) {
                            MessageUtil.postMessage(MessageType.ERROR, siteText1(6444, 313731859788293L));
                        }
                    } catch (RenderException m) {
                        RenderException p = m;
                        throw p;
                    }
                }, () -> {
                    this.busy = false;
                });
    }

    /**
     * Runs on every frame, drawing the outline and two fixed texts and recomputing the label's
     * geometry from the current row and button widths.
     */
    @Override
    public void draw() {
        acceptButton.setGradient(false);
        // The outline is 2 units shorter than the row, which leaves a small gap below each row.
        RenderUtils.drawRectOutlineDefault(getX(), getY(), getWidth(), getHeight() - 2.0,
                Palette.outline.brighter());
        // The two texts are placed relative to the row: one near the top-left corner and a larger
        // one 22 units in from the right edge.
        Notifications.drawTextCentered(Palette.primary, (float) (getX() + 6.0), (float) (getY() + 4.0),
                siteText4(6441, 313731859788293L), 7, 6.3f, false);
        Notifications.drawTextCentered(Palette.primary, (float) (getX() + getWidth() - 22.0), (float) getY() - 0.5f,
                siteText5(6442, 313731859788293L), 14.5f, 14.5f, false);
        // The label is 5 units below the row top, matching the vertical offset of the left-hand
        // text.
        statusLabel.setY(getY() + 5.0);
        // Width is what remains after the 18-unit lead gap, both buttons and a 4-unit margin. For
        // example, with a row 100 wide, a 16-wide decline button and a 30-wide accept button, this
        // gives 100 - 18 - 16 - 30 - 4 = 32.
        statusLabel.setWidth(getWidth() - 18.0 - declineButton.getWidth() - acceptButton.getWidth() - 4.0);
        // The same calculation with a 6-unit margin; with the numbers above it gives 30.
        statusLabel.setSize(getWidth() - 18.0 - declineButton.getWidth() - acceptButton.getWidth() - 6.0);
    }

    public Invite getInvite() {
        return invite;
    }

    /**
     * Decoded text for each slot, filled lazily by decodeStringSlot. A non-null entry marks a slot
     * as already decoded.
     */
    private static final String[] strings;
    static {
        strings = new String[5];
    }

    /**
     * For each slot, holds either the raw String still waiting to be decoded or the Class, Field
     * or Method it resolved to. Once a slot holds a non-String, every lookup returns that cached
     * object.
     */
    private static final Object[] cache;
    static {
        cache = new Object[5];
    }

    /**
     * Runs from the last static block, after both arrays exist. Slot 1 is filled in both tables at
     * once: its cache entry is already a Class, so classOf returns it as is, and its string is
     * set, so decodeStringSlot skips it.
     */
    private static final void initTables() {
        cache[0] = "/+9";
        cache[1] = Integer.TYPE;
        strings[(int) (long) 1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    /**
     * Exact match on both name and declared type; superclasses are not searched. Returns null when
     * nothing matches.
     */
    private static final java.lang.reflect.Field findDeclaredField(Class cls, String string, Class class0) {
        java.lang.reflect.Field[] fields = cls.getDeclaredFields();
        for (int i = (int) (long) 0; i < fields.length; i++) {
            if (fields[i].getName().equals(string) && fields[i].getType() == class0)
                return fields[i];
        }
        return null;
    }

    /**
     * Checks the class's own fields, then searches each superinterface depth-first in declaration
     * order, so the first interface that declares the field wins.
     */
    private static final java.lang.reflect.Field findField(Class cls, String string, Class class0) {
        java.lang.reflect.Field field = findDeclaredField(cls, string, class0);
        if (field != null)
            return field;
        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = (int) (long) 0; i < interfaces.length; i++) {
                java.lang.reflect.Field field1 = findField(interfaces[i], string, class0);
                if (field1 != null)
                    return field1;
            }
        }
        return null;
    }

    // The decoded spec is "owner<8>name<8>type", with class keys written in base 36.
    private static final java.lang.reflect.Field resolveField(long l) {
        // After this call, strings[stringIndex] holds the decoded spec, provided the slot still
        // held a raw String.
        int stringIndex = decodeStringSlot(l);
        Object obj = cache[stringIndex];
        // A non-String entry means an earlier call already resolved the field, so the reflective
        // walk is skipped.
        if (obj instanceof String) {
            String spec = strings[stringIndex];
            int i = (int) (long) 0;
            // The separator is char code 8. Both class tokens are base-36 keys that classOf turns
            // into classes, which may decode further slots.
            int end = spec.indexOf(8, i);
            Class ownerClass = classOf(Long.parseLong(spec.substring(i, end), 36));
            i = end + 1;
            end = spec.indexOf(8, i);
            String fieldName = spec.substring(i, end);
            i = end + 1;
            Class fieldType = classOf(Long.parseLong(spec.substring(i), 36));
            Class scan = ownerClass;
            // For each class in the chain: declared fields first, then fields from interfaces,
            // then the superclass. The first hit is cached in the slot.
            for (;;) {
                java.lang.reflect.Field hit = findDeclaredField(scan, fieldName, fieldType);
                if (hit != null) {
                    cache[stringIndex] = hit;
                    return hit;
                }
                Class[] ifaces = scan.getInterfaces();
                if (ifaces != null) {
                    for (int ifaceIdx = (int) (long) 0; ifaceIdx < ifaces.length; ifaceIdx++) {
                        java.lang.reflect.Field ifaceHit = findField(ifaces[ifaceIdx], fieldName, fieldType);
                        if (ifaceHit != null) {
                            cache[stringIndex] = ifaceHit;
                            return ifaceHit;
                        }
                    }
                }
                // The walk stops with an error only after Object has been searched, and the
                // message names owner, type and field.
                if (scan.getName().equals("java.lang.Object")) {
                    StringBuffer err = new StringBuffer();
                    err.append("NoSuchFieldException in ").append(ownerClass.getName()).append(' ')
                            .append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(err.toString());
                }
                scan = scan.getSuperclass();
                // getSuperclass returns null for interfaces and primitive types; the walk then
                // carries on from the class that classOf gives for the fixed key.
                if (scan == null) {
                    scan = classOf(259662899812960L);
                    continue;
                }
            }
        }
        // Reached only on a cached hit. A slot that holds a Class or Method instead would fail
        // this cast.
        return (java.lang.reflect.Field) obj;
    }

    /**
     * Matches name, exact return type and the exact parameter classes in order. The parameter
     * count i must equal classes.length for the comparison to stay in bounds.
     */
    private static final java.lang.reflect.Method findDeclaredMethod(Class cls, String string, Class class0, int i,
            Class[] classes) {
        java.lang.reflect.Method[] methods = cls.getDeclaredMethods();
        for (int methodIdx = (int) (long) 0; methodIdx < methods.length; methodIdx++) {
            if (methods[methodIdx].getName().equals(string)
                    && methods[methodIdx].getReturnType() == class0) {
                Class[] parameters = methods[methodIdx].getParameterTypes();
                if (parameters.length == i) {
                    int paramIdx = (int) (long) 0;
                    while (true) {
                        if (paramIdx >= i)
                            return methods[methodIdx];
                        // The first differing parameter breaks out to the next candidate method.
                        if (parameters[paramIdx] != classes[paramIdx])
                            break;
                        paramIdx++;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same search order as findField: declared methods first, then each superinterface
     * depth-first.
     */
    private static final java.lang.reflect.Method findMethod(Class cls, String string, Class class0, int i,
            Class[] classes) {
        java.lang.reflect.Method method = findDeclaredMethod(cls, string, class0, i, classes);
        if (method != null)
            return method;
        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int ifaceIdx = (int) (long) 0; ifaceIdx < interfaces.length; ifaceIdx++) {
                java.lang.reflect.Method ifaceMethod = findMethod(interfaces[ifaceIdx], string, class0, i,
                        classes);
                if (ifaceMethod != null)
                    return ifaceMethod;
            }
        }
        return null;
    }

    // The decoded spec is "owner<8>name<8>param...<8>return<8>", with class keys written in base 36.
    private static final java.lang.reflect.Method resolveMethod(long l) {
        // As in resolveField, a resolved slot returns its cached Method at once.
        int stringIndex = decodeStringSlot(l);
        Object obj = cache[stringIndex];
        if (!(obj instanceof String)) {
            return (java.lang.reflect.Method) obj;
        }
        String spec = strings[stringIndex];
        int nextTokenStart = (int) (long) 0;
        int end = spec.indexOf(8, nextTokenStart);
        Class methodClass = classOf(Long.parseLong(spec.substring(nextTokenStart, end), 36));
        nextTokenStart = end + 1;
        end = spec.indexOf(8, nextTokenStart);
        String methodName = spec.substring(nextTokenStart, end);
        // Counts the tokens after the name. For "o\bn\bp1\bp2\br\b" the search from the separator
        // after n finds three more, giving params = 3: two parameters and the return type. A
        // trailing separator is required, or the last token is not counted.
        int params = -1;
        int scan = end;
        do {
            params++;
            scan++;
            if ((scan = spec.indexOf(8, scan)) <= -1) {
                break;
            }
        } while (true);
        // params - 1 slots hold the parameters; the last token parsed below is the return type.
        Class[] paramTypes = new Class[params - 1];
        Class retType = null;
        nextTokenStart = end + 1;
        // Every token passes through retType, so when the loop ends it holds the last one, the
        // return type. Only the earlier tokens are stored as parameters.
        for (int p = (int) (long) 0; p < params; p++) {
            end = spec.indexOf(8, nextTokenStart);
            retType = classOf(Long.parseLong(spec.substring(nextTokenStart, end), 36));
            if (p < paramTypes.length)
                paramTypes[p] = retType;
            nextTokenStart = end + 1;
        }
        Class scan2 = methodClass;
        // First pass looks only at declared methods up the superclass chain, so a class method
        // beats any interface default of the same shape.
        for (;;) {
            java.lang.reflect.Method dm = findDeclaredMethod(scan2, methodName, retType, params - 1, paramTypes);
            if (dm != null) {
                cache[stringIndex] = dm;
                return dm;
            }
            if (scan2.getName().equals("java.lang.Object")) {
                break;
            }
            scan2 = scan2.getSuperclass();
            // When the chain has no superclass, classOf is called with the fixed key, which caches
            // that class, and the pass ends.
            if (scan2 == null) {
                classOf(259662899812960L);
                break;
            }
        }
        // Second pass searches the interfaces of each class in the chain, starting again from the
        // owner.
        scan2 = methodClass;
        do {
            Class[] ifaces = scan2.getInterfaces();
            if (ifaces != null) {
                for (int ii = (int) (long) 0; ii < ifaces.length; ii++) {
                    java.lang.reflect.Method im = findMethod(ifaces[ii], methodName, retType, params - 1, paramTypes);
                    if (im != null) {
                        cache[stringIndex] = im;
                        return im;
                    }
                }
            }
            if (scan2.getName().equals("java.lang.Object")) {
                break;
            }
            scan2 = scan2.getSuperclass();
            // For an interface owner this moves to the class from the fixed key, so the pass goes
            // on from there until it reaches Object.
            if (scan2 == null) {
                scan2 = classOf(259662899812960L);
            }
        } while (true);
        // Builds a signature-like message, for example "NoSuchMethodException in Owner Ret name(A,
        // B)", before throwing.
        StringBuffer err = new StringBuffer();
        err.append("NoSuchMethodException in ").append(methodClass.getName()).append(' ').append(retType.getName()).append(' ')
           .append(methodName).append('(');
        int pIdx = (int) (long) 0;
        while (pIdx < params - 1) {
            err.append(paramTypes[pIdx].getName());
            pIdx++;
            if (pIdx < params - 1) {
                err.append(", ");
            }
        }
        err.append(')');
        throw new RuntimeException(err.toString());
    }

    /**
     * Turns a key into a Class. On first use, the decoded string of the slot is loaded through
     * Class.forName and cached; later calls return the cached Class.
     */
    private static final Class classOf(long l) {
        int stringIndex = decodeStringSlot(l);
        Object cached = cache[stringIndex];
        if (cached instanceof String) {
            try {
                Class resolved = Class.forName(strings[stringIndex]);
                cache[stringIndex] = resolved;
                return resolved;
            } catch (Exception e) {
                // Only the exception's toString is kept; the original exception is not attached as
                // a cause.
                throw new RuntimeException(e.toString());
            }
        }
        return (Class) cached;
    }

    // Decodes the cached string of the slot selected by the key once, using an XOR pad taken from the key.
    private static final int decodeStringSlot(long key) {
        // The slot is the key's bits from 46 up, so the key must select an index below 5, the size
        // of both tables.
        int slot = (int) (key >>> 46);
        // Returns at once for slots decoded earlier, so each slot's text is decoded at most once.
        if (strings[slot] != null)
            return slot;
        Object[] entries = cache;
        Object entry = entries[slot];
        // A slot whose entry is already a resolved object has nothing left to decode.
        if (!(entry instanceof String))
            return slot;
        String s = (String) entry;
        char[] buf = s.toCharArray();
        int pos = (int) (long) 42;
        // The selector is bits 42 to 47 of the key, so its top two bits are also the low two bits
        // of the slot. The table maps it to a shift amount, and any value not listed, which is
        // only 63, maps to 31.
        switch ((int) (key >>> pos & 63L)) {
            case 0:
                pos = 45;
                break;
            case 1:
                pos = 55;
                break;
            case 2:
                pos = 4;
                break;
            case 3:
                pos = 26;
                break;
            case 4:
                pos = 51;
                break;
            case 5:
                pos = 33;
                break;
            case 6:
                pos = 40;
                break;
            case 7:
                pos = 15;
                break;
            case 8:
                pos = 29;
                break;
            case 9:
                pos = 46;
                break;
            case 10:
                pos = 49;
                break;
            case 11:
                pos = 28;
                break;
            case 12:
                pos = 35;
                break;
            case 13:
                pos = 47;
                break;
            case 14:
                pos = 36;
                break;
            case 15:
                pos = 58;
                break;
            case 16:
                pos = 42;
                break;
            case 17:
                pos = 10;
                break;
            case 18:
                pos = 22;
                break;
            case 19:
                pos = 25;
                break;
            case 20:
                pos = 1;
                break;
            case 21:
                pos = 9;
                break;
            case 22:
                pos = 43;
                break;
            case 23:
                pos = 63;
                break;
            case 24:
                pos = 44;
                break;
            case 25:
                pos = 7;
                break;
            case 26:
                pos = 32;
                break;
            case 27:
                pos = 54;
                break;
            case 28:
                pos = 39;
                break;
            case 29:
                pos = 5;
                break;
            case 30:
                pos = 38;
                break;
            case 31:
                pos = 11;
                break;
            case 32:
                pos = 61;
                break;
            case 33:
                pos = 37;
                break;
            case 34:
                pos = 53;
                break;
            case 35:
                pos = 52;
                break;
            case 36:
                pos = 21;
                break;
            case 37:
                pos = 13;
                break;
            case 38:
                pos = 57;
                break;
            case 39:
                pos = 14;
                break;
            case 40:
                pos = 3;
                break;
            case 41:
                pos = 41;
                break;
            case 42:
                pos = 48;
                break;
            case 43:
                pos = 19;
                break;
            case 44:
                pos = 24;
                break;
            case 45:
                pos = 56;
                break;
            case 46:
                pos = 27;
                break;
            case 47:
                pos = 18;
                break;
            case 48:
                pos = 0;
                break;
            case 49:
                pos = 50;
                break;
            case 50:
                pos = 34;
                break;
            case 51:
                pos = 6;
                break;
            case 52:
                pos = 59;
                break;
            case 53:
                pos = 30;
                break;
            case 54:
                pos = 16;
                break;
            case 55:
                pos = 2;
                break;
            case 56:
                pos = 60;
                break;
            case 57:
                pos = 12;
                break;
            case 58:
                pos = 17;
                break;
            case 59:
                pos = 8;
                break;
            case 60:
                pos = 23;
                break;
            case 61:
                pos = 62;
                break;
            case 62:
                pos = 20;
                break;
            default:
                pos = 31;
                break;
        }
        int sh = pos;
        int[] pad = new int[6];
        // Forms six pad values from the low 42 bits of the key, 7 bits each, highest group first,
        // and subtracts the shift from each, wrapping into 0 to 127. Example: a group of 10 with
        // shift 45 gives -35, which wraps to 93.
        for (int j = (int) (long) 0; j < 6; j++) {
            int v = (int) (key >>> 7 * (5 - j) & 127L) - sh;
            if (v < 0)
                v += 128;
            pad[j] = v;
        }
        int k = (int) (long) 0;
        // The pad is applied cyclically, 6 values long. A zero pad value stops the XOR early, so
        // all characters from that point on stay as stored.
        while (k < buf.length) {
            int p = pad[k % pad.length];
            if (p == 0)
                break;
            buf[k] ^= p;
            k++;
        }
        // The decoded text is stored separately, and the raw entry in cache stays untouched until
        // a resolver replaces it.
        strings[slot] = new String(buf);
        return slot;
    }

    /**
     * The unchecked cast lets any Throwable, checked or not, leave a method that declares none.
     * The declared return type lets callers write throw rethrowUnchecked(t).
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * One cell per linked site, holding either the linked value or the error that linking raised.
     * Failures are therefore cached too: every later use rethrows the same error instead of trying
     * again.
     */
    private static final class CallSiteLinkage {

        /**
         * 15 cells: slots 0, 2 to 9 and 11 to 14 serve the 13 siteText helpers, slot 1 the
         * bootstrap handle, and slot 10 the collector handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(15);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet makes the first stored cell win; a thread that loses the race gets the
         * winner's cell back, so all callers share one result.
         */
        static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap handle, then checks that it returned a CallSite whose target type
         * equals args[2], the requested MethodType. Errors pass through unchanged; any other
         * Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object... args) {
            Object result;
            try {
                result = handle.invokeWithArguments(args);
                if (result instanceof CallSite == false) {
                    throw new ClassCastException();
                }
                if (((CallSite) result).getTarget().type().equals(args[2]) == false) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
            return result;
        }

        /**
         * Checks that the handle takes at least two parameters and a Lookup first, invokes it, and
         * passes the result through an identity handle for the class in args[2], which enforces
         * that type.
         */
        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError: access, method or field errors
         * get their own types, others become IncompatibleClassChangeError, and a cause that is
         * already a LinkageError is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError out = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                out = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                out = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                out = new NoSuchFieldError(thrown.getMessage());
            }
            // The cause records the underlying problem, or the exception itself when it has none.
            out.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return out;
        }

        /**
         * Same unchecked rethrow as rethrowUnchecked; the siteText helpers use it to pass
         * call-site errors through.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Looks up, once, a static method of this class with the linkSignature type and caches the
     * handle or the failure in slot 10.
     */
    private static MethodHandle collectorBootstrap() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
            try {
                MethodHandle handle;
                handle = lookup.findStatic(InvitePanel.class, "", linkSignature());
                linked = CallSiteLinkage.keep(10, handle, null);
            } catch (ReflectiveOperationException err) {
                linked = CallSiteLinkage.keep(10, null, CallSiteLinkage.failure(err));
            } catch (LinkageError err) {
                linked = CallSiteLinkage.keep(10, null, err);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Produces a MutableCallSite whose first call goes to the collector handle. asCollector packs
     * the call's arguments into an Object[], and insertArguments binds the lookup, the site
     * itself, the name and the type in front of them.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite result = new MutableCallSite(type);
        try {
            MethodHandle collector = collectorBootstrap().asCollector(Object[].class, type.parameterCount());
            MethodHandle bound = MethodHandles.insertArguments(collector, 0, lookup, result, name, type);
            // explicitCastArguments adapts the bound handle's Object-based signature to the exact
            // type the site must report.
            result.setTarget(MethodHandles.explicitCastArguments(bound, type));
            return result;
        } catch (Exception err) {
            // Wraps any setup failure with the site's name and type so that the failing link can
            // be identified.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), err);
        }
    }

    /**
     * Runs on a site's first call: it builds the real target, relinks the site to it so later
     * calls skip this method, then completes the current call with the packed arguments.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, Object[] args) {
        try {
            // The last argument must be the boxed long key that selects which member to link.
            long key = (long) args[args.length - 1];
            MethodHandle target = createCallTarget(lookup, callSite, name, type, key);
            callSite.setTarget(MethodHandles.explicitCastArguments(target, type));
            return (Object) target.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * The first character of the name selects the kind of access. Four codes are field access
     * (instance get and set, static get and set); for methods, 208 means virtual, 253 means static
     * and any other code means special. The key gives the member through resolveField or
     * resolveMethod.
     */
    private static MethodHandle createCallTarget(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, long key) {
        int tag = name.charAt(0);
        MethodHandle result = null;
        java.lang.reflect.Field field = null;
        java.lang.reflect.Method method = null;
        try {
            if (tag == 216 || tag == 243 || tag == 199 || tag == 210) {
                field = resolveField(key);
                Class owner = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();
                if (tag == 216) {
                    result = lookup.findGetter(owner, fieldName, fieldType);
                } else if (tag == 243) {
                    result = lookup.findSetter(owner, fieldName, fieldType);
                } else if (tag == 199) {
                    result = lookup.findStaticGetter(owner, fieldName, fieldType);
                } else {
                    result = lookup.findStaticSetter(owner, fieldName, fieldType);
                }
            } else {
                method = resolveMethod(key);
                Class owner = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (tag == 208) {
                    result = lookup.findVirtual(owner, methodName, methodType);
                } else if (tag == 253) {
                    result = lookup.findStatic(owner, methodName, methodType);
                } else {
                    // A special lookup uses the owner as the caller class, which that lookup must
                    // be allowed to access.
                    result = lookup.findSpecial(owner, methodName, methodType, owner);
                }
            }
            // Adds an ignored trailing long parameter so that the target accepts the key argument
            // that every call through the site passes last.
            return MethodHandles.dropArguments(result, type.parameterCount() - 1, long.class);
        } catch (Exception err) {
            // The message carries the exception class, the member being linked (or " null " when
            // resolving it failed) and the exception text; the exception itself is not attached.
            StringBuilder message = new StringBuilder();
            message.append(err.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(err.toString());
            throw new RuntimeException(message.toString());
        }
    }

    /**
     * Type of a bootstrap: (Lookup, String, MethodType) returning CallSite.
     */
    private static MethodType bootstrapSignature() {
        MethodType out = null;
        Class cls = CallSite.class;
        Class[] paramTypes = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        out = MethodType.methodType(cls, paramTypes);
        return out;
    }

    /**
     * Type of every siteText call: (int, long) returning String, which invokeExact in each helper
     * must match exactly.
     */
    private static MethodType stringSignature() {
        MethodType out = null;
        Class cls = String.class;
        Class[] paramTypes = new Class[] { Integer.TYPE, Long.TYPE };
        out = MethodType.methodType(cls, paramTypes);
        return out;
    }

    /**
     * Type of the collector target: the lookup, the site, the name, the type and the packed
     * arguments, returning Object.
     */
    private static MethodType linkSignature() {
        MethodType out = null;
        Class cls = Object.class;
        Class[] paramTypes = new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
        out = MethodType.methodType(cls, paramTypes);
        return out;
    }

    /**
     * Looks up, once, a static method of this class with the bootstrap type and caches the handle
     * or the failure in slot 1. All 13 siteText helpers link through it.
     */
    private static MethodHandle lookupBootstrap() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle handle = lookup.findStatic(InvitePanel.class, "", bootstrapSignature());
                linked = CallSiteLinkage.keep(1, handle, null);
            } catch (ReflectiveOperationException err) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(err));
            } catch (LinkageError err) {
                linked = CallSiteLinkage.keep(1, null, err);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Returns a display string for the given id and seed. The first call links a call site through
     * the bootstrap handle and caches it in slot 0; later calls invoke the cached site's current
     * target directly.
     */
    private static String siteText0(int id, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(lookupBootstrap(), MethodHandles.lookup(), "", stringSignature()), null);
            } catch (LinkageError err) {
                linked = CallSiteLinkage.keep(0, null, err);
            }
        }
        try {
            // invokeExact requires the exact (int, long)String signature, which the int and long
            // parameters and the String cast provide.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern as siteText0, cached in slot 2.
     */
    private static String siteText1(int id, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(lookupBootstrap(), MethodHandles.lookup(), "", stringSignature()), null);
            } catch (LinkageError err) {
                linked = CallSiteLinkage.keep(2, null, err);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern as siteText0, cached in slot 3.
     */
    private static String siteText2(int id, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(lookupBootstrap(), MethodHandles.lookup(), "", stringSignature()), null);
            } catch (LinkageError err) {
                linked = CallSiteLinkage.keep(3, null, err);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern as siteText0, cached in slot 4.
     */
    private static String siteText3(int id, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(lookupBootstrap(), MethodHandles.lookup(), "", stringSignature()), null);
            } catch (LinkageError err) {
                linked = CallSiteLinkage.keep(4, null, err);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern as siteText0, cached in slot 5.
     */
    private static String siteText4(int id, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(lookupBootstrap(), MethodHandles.lookup(), "", stringSignature()), null);
            } catch (LinkageError err) {
                linked = CallSiteLinkage.keep(5, null, err);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern as siteText0, cached in slot 6.
     */
    private static String siteText5(int id, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(lookupBootstrap(), MethodHandles.lookup(), "", stringSignature()), null);
            } catch (LinkageError err) {
                linked = CallSiteLinkage.keep(6, null, err);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern as siteText0, cached in slot 7.
     */
    private static String siteText6(int id, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(lookupBootstrap(), MethodHandles.lookup(), "", stringSignature()), null);
            } catch (LinkageError err) {
                linked = CallSiteLinkage.keep(7, null, err);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern as siteText0, cached in slot 8.
     */
    private static String siteText7(int id, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(lookupBootstrap(), MethodHandles.lookup(), "", stringSignature()), null);
            } catch (LinkageError err) {
                linked = CallSiteLinkage.keep(8, null, err);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern as siteText0, cached in slot 9; slot 10 belongs to collectorBootstrap.
     */
    private static String siteText8(int id, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(lookupBootstrap(), MethodHandles.lookup(), "", stringSignature()), null);
            } catch (LinkageError err) {
                linked = CallSiteLinkage.keep(9, null, err);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern as siteText0, cached in slot 11.
     */
    private static String siteText9(int id, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(lookupBootstrap(), MethodHandles.lookup(), "", stringSignature()), null);
            } catch (LinkageError err) {
                linked = CallSiteLinkage.keep(11, null, err);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern as siteText0, cached in slot 12.
     */
    private static String siteText10(int id, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(lookupBootstrap(), MethodHandles.lookup(), "", stringSignature()), null);
            } catch (LinkageError err) {
                linked = CallSiteLinkage.keep(12, null, err);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern as siteText0, cached in slot 13.
     */
    private static String siteText11(int id, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(lookupBootstrap(), MethodHandles.lookup(), "", stringSignature()), null);
            } catch (LinkageError err) {
                linked = CallSiteLinkage.keep(13, null, err);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same pattern as siteText0, cached in slot 14, the last cell.
     */
    private static String siteText12(int id, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(14, CallSiteLinkage.site(lookupBootstrap(), MethodHandles.lookup(), "", stringSignature()), null);
            } catch (LinkageError err) {
                linked = CallSiteLinkage.keep(14, null, err);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    static {
        // Static initializers run in textual order, so this block runs only after the arrays above
        // have been created; moving it earlier would fail on null arrays.
        initTables();
    }
}
