/* Stand-in for the host's archive settings: the compression choices for writing 7z archives. */
package org.corebounce.zip7;

public class ArchiveDatabase {
	public enum Compress {
		UNCOMPRESSED, COMPRESSED
	}
}
