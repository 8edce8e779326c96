// Stand-in for the icepick library (frankiesardo:icepick), which is not served: the @State
// annotation that marks a field saved and restored by the class's "$$Icepick" saver.
package icepick;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.FIELD)
public @interface State {
}
