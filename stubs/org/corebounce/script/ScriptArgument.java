/* Stand-in for the scripting annotation of a script method's parameter: name, description, default value. */
package org.corebounce.script;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ScriptArgument {
	enum Value {
		NONE, TRUE, FALSE, NULL
	}

	String name();

	String description();

	Value defaultValue() default Value.NONE;
}
