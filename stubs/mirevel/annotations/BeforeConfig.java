// Stand-in of the platform, which can't be had: only what the redo module calls.
package mirevel.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface BeforeConfig {
}
