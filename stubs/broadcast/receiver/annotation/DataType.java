// Stand-in for broadcast-receiver-annotation's @DataType (library not served by Maven Central): the MIME type of the receiver.
package broadcast.receiver.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DataType {
    String value();
}
