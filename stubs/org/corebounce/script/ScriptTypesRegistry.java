/* Stand-in for the scripting registry: the methods of registered classes by their @ScriptMethod name, and the
 * current project (set by the host start-up). */
package org.corebounce.script;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IProject;

public final class ScriptTypesRegistry {
	private static final Map<String, Method> METHODS = new ConcurrentHashMap<>();
	private static volatile IProject currentProject;

	public static void register(Class<?> type) {
		for (Method m : type.getMethods()) {
			ScriptMethod s = m.getAnnotation(ScriptMethod.class);
			if (s != null)
				METHODS.put(s.name(), m);
		}
	}

	public static Method getMethod(String name) {
		return METHODS.get(name);
	}

	public static IProject getCurrentProject() {
		return currentProject;
	}

	public static void setCurrentProject(IProject project) {
		currentProject = project;
	}
}
