/* Stand-in for the scripting annotation that exposes a method to scripts under a name. */
package org.corebounce.script;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ScriptMethod {
	String name();

	String description();

	String returnDescription() default "";

	boolean isThreadSave() default false;
}
