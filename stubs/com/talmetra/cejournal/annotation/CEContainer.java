/* Stand-in for the host's journal marker of a class whose state is written to the scene journal. */
package com.talmetra.cejournal.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CEContainer {
}
