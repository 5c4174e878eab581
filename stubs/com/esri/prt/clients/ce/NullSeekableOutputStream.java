/* Stand-in for the procedural engine's discarding output stream for encoders whose output is not kept. */
package com.esri.prt.clients.ce;

import java.io.OutputStream;

public class NullSeekableOutputStream extends OutputStream {
	@Override
	public void write(int b) {
	}

	@Override
	public void write(byte[] b, int off, int len) {
	}
}
