/* Stand-in for the host's adaptable-field annotation: names a field or accessor shown in inspectors and scripts. */
package org.corebounce.caf;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.FIELD })
public @interface AdaptableField {
	String name();

	String tooltip() default "";

	Flags.Flag[] flags() default {};
}
