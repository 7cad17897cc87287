// Stand-in for broadcast-receiver-annotation's @Actions (library not served by Maven Central): the intent actions of the receiver.
package broadcast.receiver.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Actions {
    String[] value();
}
