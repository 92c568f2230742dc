/*
 * Writes each audit event as one warn-level line on the logger named AuditLog. Username, client
 * and URL each pass through Validator.safeLogString before they are joined into the line. A single
 * shared instance serves all callers, and neither method can throw AuditAbortException, so this
 * implementation never makes a caller cancel.
 */
package org.sybelix.shelfserver.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sybelix.shelfserver.util.Validator;

/**
 * Simple SLF4J implementation.
 */
public class Slf4jAuditLogger implements AuditLogger {
	private static final Slf4jAuditLogger s_instance = new Slf4jAuditLogger();
	
	/**
	 * Gets the instance.
	 * @return	the instance
	 */
	public static Slf4jAuditLogger getInstance() {
		return s_instance;
	}
	
	/**
	 * A logger named AuditLog rather than one named after the class, so logging configuration can
	 * route audit lines apart from other output.
	 */
	private static final Logger s_logger = LoggerFactory.getLogger("AuditLog");
	
	/* (non-Javadoc)
	 * @see org.sybelix.shelfserver.logging.AuditLogger#logInstantBookCreation(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void logInstantBookCreation(String p_sUrl, String p_sClient, String p_sUsername) {
			s_logger.warn("Instant Book created by " 
							+ Validator.safeLogString(p_sUsername)
							+ "@" + Validator.safeLogString(p_sClient) + " for URL " 
							+ Validator.safeLogString(p_sUrl));
	}

	/* (non-Javadoc)
	 * @see org.sybelix.shelfserver.logging.AuditLogger#logInstantBookStream(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void logInstantBookStream(String p_sUrl, String p_sClient, String p_sUsername) {
		// The line has the same user@client and URL layout as the creation event, but a different
		// leading phrase, so readers can tell the two events apart.
		s_logger.warn("URL Streamed by " + Validator.safeLogString(p_sUsername)
				+ "@" + Validator.safeLogString(p_sClient) + " for URL " 
				+ Validator.safeLogString(p_sUrl));
	}

}
