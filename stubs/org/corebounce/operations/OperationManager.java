/* Stand-in for the host's undo manager: execute(..) finds the static operation method that called it, runs it with OP.DO and keeps it on an undo stack; undo()/redo() run it again with OP.UNDO/OP.REDO. */
package org.corebounce.operations;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Deque;

public final class OperationManager {
	public enum OP { DO, REDO, UNDO, COMMIT }

	private static final StackWalker walker = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);
	private static final Deque<Operation> undos = new ArrayDeque<>();
	private static final Deque<Operation> redos = new ArrayDeque<>();

	/** A static method op(OP, args...) and the arguments it was committed with. */
	private record Operation(Method method, Object[] args) {
		void run(OP op) {
			final Object[] a = new Object[args.length + 1];
			a[0] = op;
			System.arraycopy(args, 0, a, 1, args.length);
			try {
				method.invoke(null, a);
			} catch (InvocationTargetException e) {
				if (e.getCause() instanceof RuntimeException)
					throw (RuntimeException) e.getCause();
				if (e.getCause() instanceof Error)
					throw (Error) e.getCause();
				throw new IllegalStateException(e.getCause());
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private OperationManager() {
	}

	/**
	 * Called from the COMMIT branch of a static method whose first parameter is OP and whose other
	 * parameters are args (label: the undo label, unused here).
	 */
	public static synchronized void execute(String label, Object... args) {
		final StackWalker.StackFrame f = walker.walk(s -> s.skip(1).findFirst()).get();
		final Operation o;
		try {
			final Method m = f.getDeclaringClass().getDeclaredMethod(f.getMethodName(), f.getMethodType().parameterArray());
			m.setAccessible(true);
			o = new Operation(m, args);
		} catch (NoSuchMethodException e) {
			throw new IllegalStateException(e);
		}
		o.run(OP.DO);
		undos.push(o);
		redos.clear();
	}

	/** Undoes the last executed (or redone) operation; false if there is none. */
	public static synchronized boolean undo() {
		final Operation o = undos.poll();
		if (o == null)
			return false;
		o.run(OP.UNDO);
		redos.push(o);
		return true;
	}

	/** Redoes the last undone operation; false if there is none. */
	public static synchronized boolean redo() {
		final Operation o = redos.poll();
		if (o == null)
			return false;
		o.run(OP.REDO);
		undos.push(o);
		return true;
	}
}
