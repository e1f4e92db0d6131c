/* Stand-in for the Paper API: marks an event handler method in a Listener. */
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EventHandler {

    EventPriority priority() default EventPriority.NORMAL;

    /** True skips this handler when an earlier one cancelled the event. */
    boolean ignoreCancelled() default false;
}
