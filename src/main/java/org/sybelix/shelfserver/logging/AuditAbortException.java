package org.sybelix.shelfserver.logging;

/**
 * Signal that the audit logger could not log the event and (for greatest security) the operation
 * should be canceled.
 */
public class AuditAbortException extends Exception {
	/**
	 * Constant until we change class layout.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Keeps the underlying cause, so callers can report why the audit write failed.
	 */
	public AuditAbortException(String p_reason, Throwable p_ex) {
		super(p_reason, p_ex);
	}
}
