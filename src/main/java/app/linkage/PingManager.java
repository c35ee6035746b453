/*
 * Manages ping markers that the local player places in the world and draws them each frame. tick
 * queues a ping request unless the account is offline or a screen is open. pickPing, run on a
 * render event, turns one queued request into a ping aimed at the targeted entity or at the
 * ray-trace hit point, submits it to the ping service, and keeps or rolls it back when the reply
 * arrives. updatePings and onRender walk the shared list newest-first to time out, update and draw
 * pings, and addPing keeps one ping per owner. The static members at the end resolve classes,
 * fields, methods and a string constant through cached slots and MethodHandle call sites, linking
 * each of them once.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL11;

public class PingManager implements Bindings {

    /**
     * Requests counted by tick and not yet turned into pings. tick adds one only while cooldown is
     * nonzero, and each pickPing pass that gets past its early return takes one away.
     */
    private int pendingPings;
    /**
     * Copy-on-write, so that the removals inside updatePings's loop and the service callbacks can
     * change the list without disturbing an iteration that is already running.
     */
    private final List<Ping> pings = new CopyOnWriteArrayList<>();
    /**
     * The local player's latest ping. pickPing clears it when it times out, when the next ping is
     * of another kind, or when the service rejects it.
     */
    private Ping currentPing;
    /**
     * Starts at 10. Each service reply overwrites it with getCooldown, and each passed deadline
     * adds one. When it is zero, tick shows a notice instead of queuing a request.
     */
    private int cooldown = 10;
    /**
     * -1 means no deadline is pending. Any other value is the System.nanoTime value after which
     * pickPing adds one to cooldown.
     */
    private long deadline = -1;

    /**
     * A mutable shared instance, so every caller that reaches it sees the same ping list and
     * cooldown state.
     */
    public static PingManager instance = new PingManager();

    public void clearPings() {
        pings.clear();
    }

    public void addPing(Ping ping) {
        // addPing keeps at most one ping per owner profile id: it removes the old entry first and
        // appends the new one, so the new ping is the first one seen in reversed iteration.
        Ping original = getPingFor(ping.getOwner());

        if (original != null) {
            pings.remove(original);
        }

        pings.add(ping);
    }

    public void removePing(Ping ping) {
        pings.remove(ping);
    }

    public void tick() {
        // Offline and open-screen ticks return early, so they neither queue a request nor show a
        // notice.
        if (AppController.current.getAccountData().isOffline()) {
            return;
        }

        if (GameClient.getScreenState().isOpen()) {
            return;
        }

        // With no cooldown allowance left the request is dropped and the user is notified, so
        // pendingPings does not grow.
        if (cooldown == 0) {
            sendNotice();
        } else {
            pendingPings++;
        }
    }

    @MethodHint(mode = Priority.LOW)
    public void pickPing(RenderEvent2 event) {
        // A timed-out current ping is forgotten here, so the request below creates a fresh ping
        // instead of moving the expired one.
        if (currentPing != null) {
            if (currentPing.isTimedOut()) {
                currentPing = null;
            }
        }

        // The -1 guard and the reset make each reply's deadline add exactly one to cooldown.
        if (deadline != -1 && System.nanoTime() > deadline) {
            cooldown++;
            deadline = -1;
        }

        // The timeout and deadline upkeep above still runs on every call, even when nothing is
        // queued.
        if (pendingPings < 1) {
            return;
        }

        // A null result means no entity was found, and the code then falls back to the ray-trace
        // branch.
        Entity2 holder = TargetSearch.findTarget(GameClient.getPlayer(), 1000D, 1000D);
        Ping newPing;

        double[] newState;

        if (holder != null) {
            // targetId stays null unless the holder is a player whose unique id is found in the
            // account's player directory.
            Long targetId = null;

            if (holder.matchesKind(Constants.PLAYER)) {
                // The request object is built here only to read the holder's unique id for the
                // directory lookup.
                PingRequest creationPacket = new PingRequest(holder);
                PlayerState remotePlayer = AppController.current.getAccountData().getPlayerDirectory().lookup(creationPacket.getUniqueId());

                if (remotePlayer != null) {
                    targetId = remotePlayer.getTarget().getProfile().getId();
                }
            }

            // The entity ping's state is read back so that it can be compared with, and copied
            // onto, the previous ping below.
            newPing = new PingWithTimes(AppController.current.getAccountData().getSelf(), targetId, holder);

            newState = newPing.getState();
        } else {
            // With no entity hit, the x, y and z of the ray-trace hit vector become the state of a
            // block-outline ping.
            HitResult result = GameClient.getPlayer().rayTrace(1000D, 1F);
            newState = new double[] {
                    result.getHitVec().getX(), result.getHitVec().getY(), result.getHitVec().getZ()
            };

            newPing = new BlockOutlineRenderer(AppController.current.getAccountData().getSelf(), newState);
        }

        // The previous ping is captured in a local, so the callback acts on this ping even if
        // currentPing changes before the reply arrives.
        Ping previous = currentPing;

        if (previous != null) {
            // A ping of the same kind is re-aimed. blocked is computed against the new state, and
            // oldState is kept so that a rejection can restore it. Because currentPing stays
            // non-null along this path, the creation block below is skipped and only one submit
            // goes out.
            if (previous.getClass().equals(newPing.getClass())) {
                boolean blocked = previous.isBlocked(newState);
                double[] oldState = previous.getState();

                // The ping moves right away, before the reply. A rejected reply moves it back to
                // oldState.
                previous.setState(newState);

                // If the reply is accepted and blocked, the previous ping keeps the new state and
                // rebuilds its shapes. If it is accepted and not blocked, the new ping replaces
                // the previous one in the list and as currentPing.
                ServerConnector.getInstance().getPingService().submit(newPing.createModel(), testingResult -> {
                    cooldown = testingResult.getCooldown();
                    deadline = System.nanoTime() + testingResult.getDelay();

                    if (testingResult.isAccepted()) {
                        if (blocked) {
                            previous.initShapes();
                        } else {
                            removePing(previous);
                            currentPing = newPing;
                            addPing(newPing);
                        }
                    } else {
                        previous.setState(oldState);
                        sendNotice();
                    }
                });
            } else {
                // A ping of a different kind ends the old one as current, so the block below
                // creates and submits the new ping. There addPing replaces the old ping because
                // both share the local owner's id.
                currentPing = null;
                removePing(newPing);
            }
        }

        // The ping is listed and made current before the reply. A rejection removes it, clears
        // currentPing and shows the notice.
        if (currentPing == null) {
            currentPing = newPing;
            addPing(newPing);

            ServerConnector.getInstance().getPingService().submit(newPing.createModel(), testingResult -> {
                cooldown = testingResult.getCooldown();
                deadline = System.nanoTime() + testingResult.getDelay();

                if (testingResult.isAccepted()) {
                    currentPing = newPing;
                } else {
                    removePing(newPing);
                    currentPing = null;
                    sendNotice();
                }
            });
        }

        // One queued request is used per pass that reaches this point, whether or not the service
        // later accepts the ping.
        pendingPings--;
    }

    private void sendNotice() {
        // The notice text comes from stringConstant. It is shown as a FRIENDS_GENERAL alert with a
        // duration argument of 2000L.
        AppController.current.getNotifier().show(stringConstant(9834, 318788904537159L), "", AlertKind.FRIENDS_GENERAL, 2000L);
    }

    @MethodHint
    public void updatePings(RenderEvent2 event) {
        // There is nothing to update while the list is empty, or while the local player or the
        // world is missing.
        if (pings.isEmpty()) {
            return;
        }

        LocalPlayer local = GameClient.getPlayer();

        if (local.isMissing()) {
            return;
        }

        World world = GameClient.getWorld();

        if (world.isMissing()) {
            return;
        }

        // A reversed snapshot is used, so removing a timed-out ping does not disturb the loop, and
        // newer pings are handled first. Each ping is boosted once before its first timeout check,
        // and live pings then run handle, updatePhysics and onUpdate in that order.
        for (Ping ping : getPingsReversed()) {
            if (!ping.isBoosted()) {
                ping.boost();
            }

            if (ping.isTimedOut()) {
                pings.remove(ping);
            } else {
                ping.handle(new BodyHandle(world.value()));
                ping.updatePhysics();
                ping.onUpdate();
            }
        }
    }

    private List<Ping> getPingsReversed() {
        // The list is copied on every call, so the cost grows with the number of pings, and the
        // reversed list never aliases the live one.
        List<Ping> list = new ArrayList<>(pings);
        Collections.reverse(list);
        return list;
    }

    @Nullable
    public Ping getPingFor(PingTarget entityHuman) {
        try {
            // Any exception while reading the owner's id, such as a NullPointerException for a
            // null target or profile, is reported and turned into null. addPing then simply
            // appends.
            return getPingById(entityHuman.getProfile().getId());
        } catch (Exception ex) {
            AppController.reportError(ex);
            return null;
        }
    }

    @Nullable
    public Ping getPingById(long id) {
        try {
            // A linear scan that returns the first ping whose owner's profile id equals id. An
            // exception thrown partway through is reported and gives null.
            for (Ping ping : pings) {
                if (ping.getOwner().getProfile().getId() == id) {
                    return ping;
                }
            }

            return null;
        } catch (Exception ex) {
            AppController.reportError(ex);
            return null;
        }
    }

    @MethodHint
    public void onRender(RenderEvent3 event) {
        if (pings.isEmpty()) {
            return;
        }

        // The matrix push and pop are paired so that ping rendering leaves the caller's transform
        // unchanged.
        GL11.glPushMatrix();
        GlState.enableAlphaTest();
        // The blend flag is read before GLColor changes GL state, so the code after the loop can
        // put blending back as it was found.
        boolean isBlendEnabled = GL11.glIsEnabled(GL11.GL_BLEND);

        GLColor.setupGlState();

        for (Ping ping : getPingsReversed()) {
            // Pings without a position are skipped rather than drawn.
            if (ping.getPosition() == null) {
                continue;
            }

            ping.render();
        }

        GLColor.restoreGlState();

        if (isBlendEnabled) {
            GlState.enableBlend();
        } else {
            GlState.disableBlend();
        }

        GL11.glPopMatrix();
    }

    /**
     * Each slot holds pending encoded text until it is resolved, and is then replaced by the
     * Class, Field or Method it names. Slot 1 starts out holding int.class.
     */
    private static final Object cachedValues[] = new Object[5];
    /**
     * Decoded slot text, filled lazily by decodeIndex. Once a slot's entry is non-null,
     * decodeIndex returns early for that slot.
     */
    private static final String cachedNames[] = new String[5];
    static {
        cachedValues[0] = "";
        cachedValues[1] = int.class;
        cachedNames[1] = "java/lang/Integer";
        cachedValues[2] = "";
        cachedValues[3] = "";
        cachedValues[4] = "";
    }
    /**
     * If the slot still holds text, the class is loaded by its decoded name and cached in the
     * slot. Otherwise the cached Class is returned, which is why slot 1 yields int.class without
     * any loading. Load failures surface as a RuntimeException that carries only the message text.
     */
    private static final Class resolveClass(long index) {
        Class cachedClass = null;
        Object cachedClassOrName = null;

        index = PingManager.decodeIndex(index);
        cachedClassOrName = cachedValues[(int) index];
        try {
            if (cachedClassOrName instanceof String) {
                cachedClass = Class.forName(cachedNames[(int) index]);
                cachedValues[(int) index] = cachedClass;
                return cachedClass;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        cachedClass = (Class) cachedClassOrName;
        return cachedClass;
    }
    // Decodes the slot's pending entry on first use and returns the slot number.
    private static final int decodeIndex(long index) {
        int slot = 0;
        int i = 0;
        Object cachedClassOrName = null;

        // The slot number is the top 18 bits of index.
        slot = (int) (index >>> 46);
        // Slots that are already decoded, or whose entry is no longer text, need no decoding.
        if (null != cachedNames[slot]) {
            return slot;
        } else {
        cachedClassOrName = cachedValues[slot];
        if (!(cachedClassOrName instanceof String)) {
            return slot;
        } else {
        int s = 0;
        int f = 0;
        char[] chars = null;

        // Bits 42 to 47 pick an offset from the table below. A selector of 63 falls to the default
        // case.
        s = (int) (index >>> 42 & 63L);
        switch (s) {
            case 0: f = 0; break;
            case 1: f = 15; break;
            case 2: f = 44; break;
            case 3: f = 42; break;
            case 4: f = 50; break;
            case 5: f = 37; break;
            case 6: f = 30; break;
            case 7: f = 34; break;
            case 8: f = 62; break;
            case 9: f = 10; break;
            case 10: f = 2; break;
            case 11: f = 13; break;
            case 12: f = 24; break;
            case 13: f = 39; break;
            case 14: f = 63; break;
            case 15: f = 21; break;
            case 16: f = 52; break;
            case 17: f = 47; break;
            case 18: f = 35; break;
            case 19: f = 8; break;
            case 20: f = 12; break;
            case 21: f = 1; break;
            case 22: f = 22; break;
            case 23: f = 25; break;
            case 24: f = 36; break;
            case 25: f = 20; break;
            case 26: f = 56; break;
            case 27: f = 11; break;
            case 28: f = 31; break;
            case 29: f = 23; break;
            case 30: f = 59; break;
            case 31: f = 55; break;
            case 32: f = 54; break;
            case 33: f = 3; break;
            case 34: f = 49; break;
            case 35: f = 16; break;
            case 36: f = 43; break;
            case 37: f = 32; break;
            case 38: f = 53; break;
            case 39: f = 60; break;
            case 40: f = 27; break;
            case 41: f = 61; break;
            case 42: f = 14; break;
            case 43: f = 19; break;
            case 44: f = 58; break;
            case 45: f = 38; break;
            case 46: f = 40; break;
            case 47: f = 9; break;
            case 48: f = 18; break;
            case 49: f = 51; break;
            case 50: f = 7; break;
            case 51: f = 17; break;
            case 52: f = 4; break;
            case 53: f = 33; break;
            case 54: f = 5; break;
            case 55: f = 41; break;
            case 56: f = 57; break;
            case 57: f = 48; break;
            case 58: f = 46; break;
            case 59: f = 6; break;
            case 60: f = 29; break;
            case 61: f = 26; break;
            case 62: f = 28; break;
            default: f = 45; break;
        }
        // Six 7-bit groups of index, read from the highest bits down, each have the offset
        // subtracted modulo 128. For example, a group of 5 with an offset of 10 gives 5 - 10 + 128
        // = 123.
        int lookup = f;
        int octets[] = new int[6];

        for (int pos = 0; pos < 6; pos++) {
            i = (int) (index >>> 7 * (5 - pos) & 127L);
            i = i - lookup;
            if (i < 0) { i += 128; }
            octets[pos] = i;
        }
        // The text's characters are XORed with the six key values in turn. A zero key value stops
        // the loop and leaves the remaining characters unchanged.
        chars = ((String) cachedClassOrName).toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            i = octets[pos % octets.length];
            if (i == 0) { break; }
            chars[pos] ^= i;
        }
        // Storing the result makes later calls for this slot return early.
        cachedNames[slot] = new String(chars);
        return slot;
    }}}

    public PingManager() {
        pendingPings = 0;
    }

    /**
     * This runs on the first call through a call site. The last argument is the long slot index.
     * The resolved handle is installed on the site with its types cast to the site's type, so
     * later calls go to it directly, and this first call is completed by spreading the collected
     * arguments into the target.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite outer, String name, MethodType type, Object[] args) {
        try {
            long index = ((Long) args[args.length - 1]).longValue();
            MethodHandle target = resolveHandle(lookup, outer, name, type, index);
            outer.setTarget(MethodHandles.explicitCastArguments(target, type));
            return (Object)target.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite outer = new MutableCallSite(type);
        try {
            // The site's first target is invokeHandle with the lookup, the site, the name and the
            // type bound in front and every call argument collected into an Object[], so the first
            // call lands in bootstrapInvoke. Any failure is reported with the name and the type.
            outer.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, outer, name, type), type));
            return outer;
        } catch (Exception ex) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), ex);
        }
    }
    /**
     * The first character of kind selects the member kind. Four characters mean field getter,
     * setter, static getter or static setter. 'J' means a virtual method, 'T' a static method, and
     * any other character a special method with the declaring class as the caller. Failures are
     * wrapped with the exception class, the member if known, and the message.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite outer, String kind, MethodType type, long index) {
        Class cls = null;
        MethodType methodType = null;
        String name = null;
        Field field = null;
        Method method = null;
        MethodHandle target = null;
        char linkType = kind.charAt(0);
        try {
            if (linkType == '\u00ee' || linkType == '\u00d2' || linkType == '\u00de' || linkType == '\u00ff') {
                field = PingManager.resolveField(index);
                cls = field.getDeclaringClass();
                name = field.getName();
                if (linkType == '\u00ee') {
                    target = lookup.findGetter(cls, name, field.getType());
                } else if (linkType == '\u00d2') {
                    target = lookup.findSetter(cls, name, field.getType());
                } else if (linkType == '\u00de') {
                    target = lookup.findStaticGetter(cls, name, field.getType());
                } else {
                    target = lookup.findStaticSetter(cls, name, field.getType());
                }
            } else {
                method = PingManager.resolveMethod(index);
                cls = method.getDeclaringClass();
                name = method.getName();
                methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (linkType == 'J') {
                    target = lookup.findVirtual(cls, name, methodType);
                } else if (linkType == 'T') {
                    target = lookup.findStatic(cls, name, methodType);
                } else {
                    target = lookup.findSpecial(cls, name, methodType, cls);
                }
            }
            // An ignored long parameter is added in last position, so the handle accepts the
            // trailing index argument that the call site still passes.
            return MethodHandles.dropArguments(target, type.parameterCount() - 1, Long.TYPE);
        } catch (Exception ex) {
            /* A linkage exception occurred! */
            StringBuilder sb = new StringBuilder();
            sb.append(ex.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
    }
    /**
     * The descriptor holds three parts split by the character with code 8: the base class's slot
     * index in base 36, the field name, and the field type's slot index in base 36. For example,
     * "1k" parses to 1 * 36 + 20 = 56. The search checks each class's declared fields, then its
     * interfaces recursively, then moves to the superclass until java.lang.Object. The match is
     * cached in the slot.
     */
    private static Field resolveField(long index) {
        int i = 0;
        int slot = 0;
        String descriptor = null;
        String fieldName = null;
        Class fieldType = null;
        Class searchClass = null;
        Class baseClass = null;
        Field field = null;
        Object cachedClassOrName = null;

        slot = PingManager.decodeIndex(index);
        cachedClassOrName = cachedValues[slot];
        if (cachedClassOrName instanceof String) {
            descriptor = cachedNames[slot];
            i = descriptor.indexOf(8);
            baseClass = PingManager.resolveClass(Long.parseLong(descriptor.substring(0, i), 36));
            int l = ++i;
            i = descriptor.indexOf(8, l);
            fieldName = descriptor.substring(l, i);
            l = ++i;
            fieldType = PingManager.resolveClass(Long.parseLong(descriptor.substring(l), 36));
            /* Search inheritance path */
            searchClass = baseClass;
            while (true) {
                /* Check the class itself */
                field = findDeclaredField(searchClass, fieldName, fieldType);
                if (field != null) {
                    cachedValues[slot] = field;
                    return field;
                }
                /* Check interfaces */
                Class interfaces[] = searchClass.getInterfaces();
                if (interfaces != null) {
                    for (int j = 0; j < interfaces.length; j++) {
                        Field interfaceField = findInheritedField(interfaces[j], fieldName, fieldType);
                        if (interfaceField != null) {
                            cachedValues[slot] = interfaceField;
                            return interfaceField;
                        }
                    }
                }

                /* No searched class has the field */
                if (searchClass.getName().equals("java.lang.Object")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(baseClass.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(sb.toString());
                }
                searchClass = searchClass.getSuperclass();
                // getSuperclass returns null for interfaces and primitives, so the walk continues
                // from the class resolved at a fixed index instead.
                if (searchClass == null) {
                    searchClass = PingManager.resolveClass(217921043530195L);
                }
            }
        }
        return (Field) cachedClassOrName;
    }
    /**
     * The descriptor is the base class, the name, and then one base-36 slot index per type, each
     * followed by the separator: parameters first and the return type last. For base, name, P, R
     * with a trailing separator, the counting loop ends with parameterIndex 2, which gives one
     * parameter P and the return type R.
     */
    private static Method resolveMethod(long index) {
        int i = 0;
        int slot = 0;
        String descriptor = null;
        String methodName = null;
        Class returnType = null;
        int parameterCount = 0;
        Class parameterTypes[] = null;
        Class searchClass = null;
        Class baseClass = null;
        Method method = null;
        Object cachedClassOrName = null;

        slot = PingManager.decodeIndex(index);
        cachedClassOrName = cachedValues[slot];
        if (cachedClassOrName instanceof String) {
            descriptor = cachedNames[slot];
            i = descriptor.indexOf(8);
            baseClass = PingManager.resolveClass(Long.parseLong(descriptor.substring(0, i), 36));
            int l = ++i;
            i = descriptor.indexOf(8, l);
            methodName = descriptor.substring(l, i);
            int parameterIndex = -1;
            int j = i;
            do {
                parameterIndex++;
                j++;
            } while((j = descriptor.indexOf(8, j)) > -1);
            // There is one fewer parameter than the number of type entries, because the last entry
            // is the return type.
            parameterTypes = new Class[parameterCount = parameterIndex - 1];
            returnType = null;

            /* Get return type and parameter types */
            l = ++i;
            for (j = 0; j < parameterIndex; j++) {
                i = descriptor.indexOf(8, l);
                // Every parsed type passes through returnType, so after the loop it holds the
                // final entry.
                returnType = PingManager.resolveClass(Long.parseLong(descriptor.substring(l, i), 36));
                if (j < parameterCount) {
                    parameterTypes[j] = returnType;
                }
                l = ++i;
            }

            /* Check superclasses */
            searchClass = baseClass;
            // The superclass chain's declared methods are searched first. Interfaces are searched
            // afterwards, starting again from the base class.
            while (true) {
                method = findDeclaredMethod(searchClass, methodName, returnType, parameterCount, parameterTypes);
                if (method != null) {
                    cachedValues[slot] = method;
                    return method;
                }

                if (searchClass.getName().equals("java.lang.Object")) {
                    break;
                }
                searchClass = searchClass.getSuperclass();
                if (searchClass == null) {
                    PingManager.resolveClass(217921043530195L);
                    break;
                }
            }

            /* Check interfaces */
            searchClass = baseClass;
            while (true) {
                Class interfaces[] = searchClass.getInterfaces();
                if (interfaces != null) {
                    for (int k = 0; k < interfaces.length; k++) {
                        Method interfaceMethod = findInheritedMethod(interfaces[k], methodName, returnType, parameterCount, parameterTypes);
                        if (interfaceMethod != null) {
                            cachedValues[slot] = interfaceMethod;
                            return interfaceMethod;
                        }
                    }
                }

                if (searchClass.getName().equals("java.lang.Object")) {
                    break;
                }
                searchClass = searchClass.getSuperclass();
                if (searchClass == null) {
                    searchClass = PingManager.resolveClass(217921043530195L);
                }
            }

            /* No searched class has the method */
            StringBuffer sb = new StringBuffer();
            // The error lists the full signature that was searched for: base class, return type,
            // name and parameter types.
            sb.append("NoSuchMethodException in ").append(baseClass.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
            int k = 0;
            while (k < parameterCount) {
                sb.append(parameterTypes[k].getName());
                if (++k < parameterCount) { sb.append(", "); }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method) cachedClassOrName;
    }

    /**
     * Matching needs the exact name and the identical Class object for the type, so a field
     * declared with a subtype or supertype does not match.
     */
    private static Field findDeclaredField(Class cls, String name, Class type) {
        for (Field field : cls.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    /**
     * Searches depth-first through superinterfaces and returns the first match in getInterfaces
     * order.
     */
    private static Field findInheritedField(Class cls, String name, Class type) {
        Field field = findDeclaredField(cls, name, type);
        if (field != null) {
            return field;
        }
        Class interfaces[] = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field interfaceField = findInheritedField(interfaces[i], name, type);
                if (interfaceField != null) {
                    return interfaceField;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first declared method whose name, return type and each parameter type are
     * identical Class objects. The arity is compared first so that the index loop stays in bounds.
     */
    private static Method findDeclaredMethod(Class cls, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        for (Method method : cls.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class declaredTypes[] = method.getParameterTypes();
                if (declaredTypes.length == parameterCount) {
                    int i = 0;
                    while (true) {
                        if (i >= parameterCount) {
                            return method;
                        }
                        if (declaredTypes[i] != parameterTypes[i]) {
                            break;
                        }
                        i++;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Searches the interface itself, then depth-first through its superinterfaces.
     */
    private static Method findInheritedMethod(Class cls, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method method = findDeclaredMethod(cls, name, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        }
        Class interfaces[] = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method interfaceMethod = findInheritedMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
                if (interfaceMethod != null) {
                    return interfaceMethod;
                }
            }
        }
        return null;
    }

    /**
     * The unchecked generic cast lets any Throwable, checked or not, be thrown without being
     * declared. The return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static MethodHandle invokeHandle() {
        // Cell 0 caches the handle. The first outcome stored wins, and a stored failure is thrown
        // again on every later call.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, MethodHandles.lookup().findStatic(PingManager.class, "", invokeType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(0, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches bootstrapInvoke's parameters, so the handle found under this type can be bound and
     * collected in bootstrap.
     */
    private static MethodType invokeType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static String stringConstant(int id, long key) {
        // Cell 1 caches a call site of type (int, long) String, built once through
        // bootstrapHandle. invokeExact needs exactly this type, which the String cast and the int
        // and long arguments supply.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringConstantType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            // Throwables from the call are passed on unchanged and are not wrapped.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 2 caches the bootstrap handle, with the same store-once rules as cell 0.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findStatic(PingManager.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches bootstrap's signature: a Lookup, a name and a MethodType in, a CallSite out.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringConstantType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, in one of three cells: 0
     * for the invoke handle, 1 for the string call site, 2 for the bootstrap handle.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null means concurrent first callers all end up with one stored
            // outcome. A losing caller's result is discarded and the winner is returned.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown on every access, so a failed link stays failed.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The bootstrap result must be a CallSite whose target type equals the requested type in
         * arguments[2]. Errors pass through and any other Throwable is wrapped in a
         * BootstrapMethodError.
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
         * The bootstrap needs at least two parameters with a Lookup first, and its result is cast
         * to the class given in arguments[2] through an identity handle.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
         * A LinkageError cause is reused as it is. Otherwise the error type follows the exception
         * type, with IncompatibleClassChangeError as the default. For example, a
         * NoSuchMethodException without a cause becomes a NoSuchMethodError whose cause is that
         * exception.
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
         * Uses the same unchecked-cast throw as rethrow, so stringConstant can pass on any
         * Throwable without declaring it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
