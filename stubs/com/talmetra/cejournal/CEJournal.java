/* Stand-in for the host's scene journal (the serialized scene read back into objects): plain; nothing is read from it in this host. */
package com.talmetra.cejournal;

public class CEJournal {
}
