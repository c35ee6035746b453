package app.linkage;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a method with one event parameter as a listener. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MethodHint {
    Priority mode() default Priority.NORMAL;

    /** Skip the event once it is canceled. */
    boolean enabled() default false;
}
