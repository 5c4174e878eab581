/* Stand-in for the host's error raised when native (engine or renderer) memory runs out; unchecked. */
package org.corebounce.util;

public class NativeOutOfMemoryException extends RuntimeException {
	public NativeOutOfMemoryException(String message) {
		super(message);
	}
}
