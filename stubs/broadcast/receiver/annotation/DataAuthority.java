// Stand-in for broadcast-receiver-annotation's @DataAuthority (library not served by Maven Central): the data authority of the receiver.
package broadcast.receiver.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DataAuthority {
    String host();

    String port();
}
