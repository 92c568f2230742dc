/*
 * Contract for recording instant-book creation and streaming events with URL, client and username.
 * An implementation may throw AuditAbortException so that the caller cancels the operation.
 */
package org.sybelix.shelfserver.logging;

/**
 * Interface for user audit logging implementations.
 */
public interface AuditLogger {
	public static final String LOGACTION_CREATION = "InstantBookCreation";
	public static final String LOGACTION_STREAM = "InstantBookStream";
	
	public void logInstantBookCreation(String p_sUrl, String p_sClient, String p_sUsername) 
		throws AuditAbortException;

	public void logInstantBookStream(String p_sUrl, String p_sClient, String p_sUsername) 
		throws AuditAbortException;
}
