/* Stand-in for the host's journal hook through which a legacy object applies an old-format operation. */
package com.talmetra.cejournal;

public interface ILegacyHandler {
	void handle(CEOperation operation, CEJournal journal, int version, Object parent);
}
