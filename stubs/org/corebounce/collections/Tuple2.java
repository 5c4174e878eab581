/* Stand-in for the host's pair type: holds two values. */
package org.corebounce.collections;

public class Tuple2<A, B> {
	public final A a;
	public final B b;

	public Tuple2(A a, B b) {
		this.a = a;
		this.b = b;
	}

	@Override
	public String toString() {
		return "(" + a + ", " + b + ")";
	}
}
