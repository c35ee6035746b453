/*
 * Routes events to listener tasks registered for their exact runtime class. register wraps the
 * bindings in a TimedTask, files it under each type the task reports, and acquires a per-type
 * UsageCounter made by a static factory found on the event class or an Event superclass;
 * unregister undoes both steps. dispatch filters the class's bucket with each task's matches, then
 * runs every match once per Priority value and swallows their failures. While the static tracing
 * flag is set, each invocation is timed and the whole call is passed to the recorder.
 */
package app.linkage;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class Dispatcher {
    private static final Dispatcher instance = new Dispatcher();
    public static Dispatcher getInstance() {
        return instance;
    }

    /**
     * Keyed by the bindings themselves, so registering the same bindings again is ignored.
     */
    private final Map<Bindings, TimedTask> registrations = new LinkedHashMap<>();
    /**
     * Looked up with event.getClass(), so a task is reached only by events whose class is exactly
     * one of the types it reported.
     */
    private final Map<Class<? extends Event>, ArrayList<TimedTask>> listenersByType = new LinkedHashMap<>();
    public static boolean tracing = false;
    private final Recorder recorder = new Recorder();

    static {
        // Sets scratch to a three-element array before any getScratch call can run.
        int[] xs = new int[3];
        setScratch(xs);
    }

    public Dispatcher() {
    }

    public <T extends Event> T dispatch(T event) {
        ProfileNode2 call = null;
        // tracing is read again at each check, so the node and stopwatches are built only while
        // the flag is set.
        if (tracing) {
            call = new ProfileNode2(event.getClass());
        }
        try {
            ArrayList<TimedTask> bucket = listenersByType.get(event.getClass());
            if (bucket != null && !bucket.isEmpty()) {
                // The bucket is filtered once, so matches runs once per task per dispatch while
                // invoke runs once per priority: two matching tasks and three Priority values give
                // six invoke calls.
                ArrayList<TimedTask> active = new ArrayList<>();
                for (int i = 0; i < bucket.size(); i++) {
                    TimedTask t = bucket.get(i);
                    if (t.matches(event)) {
                        active.add(t);
                    }
                }
                if (!active.isEmpty()) {
                    // one pass over the matching listeners per priority, in declaration order
                    for (Priority p : Priority.values()) {
                        for (int i = 0; i < active.size(); i++) {
                            try {
                                TimedTask t = active.get(i);
                                Stopwatch sw = null;
                                if (tracing) {
                                    sw = new Stopwatch(t);
                                }
                                // Each task is handed the current priority and decides for itself
                                // whether to act on it.
                                t.invoke(event, p);
                                if (tracing) {
                                    sw.stop();
                                    call.add(sw);
                                }
                            } catch (Throwable ignored) {
                                // a failing listener does not stop the others
                            }
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        if (tracing) {
            call.finish();
            recorder.record(call);
        }
        // The same object is returned, so callers can read what the listeners changed on it.
        return event;
    }

    @SafeVarargs
    public final void register(Bindings bindings, Predicate<Event>... predicates) {
        // Returning early keeps the first task and avoids acquiring the counters a second time.
        if (registrations.containsKey(bindings)) {
            return;
        }
        TimedTask task = new TimedTask(bindings, predicates);
        registrations.put(bindings, task);
        for (Class<? extends Event> type : task.getTypes()) {
            listenersByType.computeIfAbsent(type, k -> new ArrayList<>()).add(task);
            // One acquire per reported type, matched by one release per type in unregister.
            UsageCounter h = holderFor(type);
            h.acquire();
        }
    }

    public boolean unregister(Bindings bindings) {
        if (bindings == null) {
            return false;
        }
        TimedTask task = registrations.remove(bindings);
        if (task == null) {
            return false;
        }
        Collection<Class<? extends Event>> types = task.getTypes();
        // The registration is already removed here; false means no bucket or counter was touched.
        if (types == null || types.isEmpty()) {
            return false;
        }
        for (Class<? extends Event> type : types) {
            List<TimedTask> bucket = listenersByType.get(type);
            if (bucket == null) {
                continue;
            }
            // Removes the first equal element only.
            bucket.remove(task);
            UsageCounter h = holderFor(type);
            h.release();
        }
        return true;
    }

    private UsageCounter holderFor(Class<? extends Event> type) {
        // Only found counters are cached, so a type without a factory is searched again on every
        // call.
        UsageCounter existing = holders.get(type);
        if (existing != null) {
            return existing;
        }
        try {
            Method m = findHolderFactory(type);
            if (m == null) {
                return null;
            }
            // The factory is static, so it is invoked with a null receiver.
            UsageCounter h = (UsageCounter) m.invoke(null);
            holders.put(type, h);
            return h;
        } catch (Throwable t) {
            return null;
        }
    }

    private final Map<Class<? extends Event>, UsageCounter> holders = new LinkedHashMap<>();

    public Recorder getRecorder() {
        return recorder;
    }

    private static int[] scratch;

    public static int[] getScratch() {
        return scratch;
    }

    public static void setScratch(int[] value) {
        scratch = value;
    }

    private static Method eventFlagMethod;
    public static Method findEventFlagMethod(Class<?> type) {
        // Keeps the first boolean, no-argument method that reflection lists on Event;
        // getDeclaredMethods has no set order, so the pick follows that listing.
        if (eventFlagMethod == null) {
            for (Method m : Event.class.getDeclaredMethods()) {
                if (m.getReturnType() != boolean.class) continue;
                if (m.getParameterCount() != 0) continue;
                eventFlagMethod = m;
                break;
            }
        }
        return eventFlagMethod;
    }

    private static Method counterFlagMethod;
    public static Method findCounterFlagMethod() {
        if (counterFlagMethod == null) {
            for (Method m : UsageCounter.class.getDeclaredMethods()) {
                if (m.getReturnType() != boolean.class) continue;
                if (m.getParameterCount() != 0) continue;
                counterFlagMethod = m;
                break;
            }
        }
        return counterFlagMethod;
    }

    /**
     * Returns the first static, no-argument method returning UsageCounter declared on the type,
     * otherwise climbs the superclass chain while each class is still an Event, Event itself
     * included.
     */
    public static Method findHolderFactory(Class<? extends Event> type) {
        for (Method m : type.getDeclaredMethods()) {
            if (m.getReturnType() != UsageCounter.class) continue;
            if (m.getParameterCount() != 0) continue;
            if (!Modifier.isStatic(m.getModifiers())) continue;
            return m;
        }
        Class<?> s = type.getSuperclass();
        if (Event.class.isAssignableFrom(s)) {
            @SuppressWarnings("unchecked")
            Class<? extends Event> sc = (Class<? extends Event>) s;
            return findHolderFactory(sc);
        }
        return null;
    }
}
