/* Stand-in for the procedural engine's client error: an exception carrying the engine status of a failed or partial generation. */
package com.esri.prt.clients.ce;

public class CEClientException extends Exception {
	private final CEClient.Status status;

	public CEClientException(CEClient.Status status, String message) {
		super(message);
		this.status = status;
	}

	public CEClient.Status getStatus() {
		return status;
	}
}
