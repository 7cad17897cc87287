// Stand-in for broadcast-receiver-annotation's @DataPath (library not served by Maven Central): a data path and its PatternMatcher type.
package broadcast.receiver.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DataPath {
    String path();

    int type();
}
