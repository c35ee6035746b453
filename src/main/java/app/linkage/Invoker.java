/*
 * Lets listener methods found by reflection be called through one interface: create fixes the
 * target object, the event type and the method, and each invoke casts the event to that type
 * before calling.
 */
package app.linkage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Calls one listener method of a {@link Bindings} object with the events handed to it. */
public interface Invoker {
    <T extends Event> void invoke(T event);

    static Invoker create(Bindings target, Class<? extends Event> type, Method method) {
        return new Invoker() {
            @Override
            public <T extends Event> void invoke(T event) {
                try {
                    // type.cast throws ClassCastException when the event is not of the bound type.
                    method.invoke(target, type.cast(event));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    // The listener's own exception is thrown as it is, checked or not, instead of
                    // wrapped in InvocationTargetException.
                    throw rethrow(e.getCause());
                }
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrow(Throwable cause) throws E {
        throw (E) cause;
    }
}
