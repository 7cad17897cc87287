// Stand-in for broadcast-receiver-annotation's @DataScheme (library not served by Maven Central): the data scheme of the receiver.
package broadcast.receiver.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DataScheme {
    String value();
}
