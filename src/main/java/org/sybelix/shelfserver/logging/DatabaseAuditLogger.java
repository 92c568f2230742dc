package org.sybelix.shelfserver.logging;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sybelix.shelfserver.Database;
import org.sybelix.shelfserver.util.Closer;

/**
 * Database audit implementation.
 * <br/>
 * Writes each event as a row of the instant_accesslog table.
 */
public class DatabaseAuditLogger implements AuditLogger {
	private static final Logger s_logger = LoggerFactory.getLogger(DatabaseAuditLogger.class);
	
	/**
	 * One shared instance. It holds no fields, so concurrent callers each open their own
	 * connection in log().
	 */
	private static final DatabaseAuditLogger s_instance = new DatabaseAuditLogger();
	
	/**
	 * Gets the instance.
	 * @return	the instance.
	 */
	public static DatabaseAuditLogger getInstance() {
		return s_instance;
	}


	/* (non-Javadoc)
	 * @see org.sybelix.shelfserver.logging.AuditLogger#logInstantBookCreation(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void logInstantBookCreation(String p_sUrl, String p_sClient, String p_sUsername)
		throws AuditAbortException {
		
		log(LOGACTION_CREATION, p_sUrl, p_sClient, p_sUsername);
	}

	/* (non-Javadoc)
	 * @see org.sybelix.shelfserver.logging.AuditLogger#logInstantBookStream(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void logInstantBookStream(String p_sUrl, String p_sClient, String p_sUsername)
			throws AuditAbortException {
		
		log(LOGACTION_STREAM, p_sUrl, p_sClient, p_sUsername);
		
	}

	/**
	 * Logs the parameters to the database.
	 * @param p_sAction	the action string
	 * @param p_sUrl	the URL
	 * @param p_sClient	the client
	 * @param p_sUsername	the username
	 * @throws AuditAbortException	if no database connection etc.
	 */
	private void log(String p_sAction, String p_sUrl, String p_sClient, String p_sUsername) 
		throws AuditAbortException {
		
		Connection conn = null;
		PreparedStatement stmt = null;
		// Any SQLException, whether from connecting, preparing or inserting, becomes an
		// AuditAbortException so the caller can cancel the operation.
		try {
			conn = Database.getConnection();
			stmt = conn.prepareStatement("INSERT INTO instant_accesslog " +
										"(access_date, action, username, remote_address, url) " +
										"VALUES (NOW(), ?, ?, ?, ?)");
			
			// Parameter order follows the column list: action, username, remote_address, url. The
			// client argument fills remote_address.
			stmt.setString(1, p_sAction);
			stmt.setString(2, p_sUsername);
			stmt.setString(3, p_sClient);
			stmt.setString(4, p_sUrl);
			stmt.executeUpdate();
		} catch (SQLException ex) {
			s_logger.info("Error getting user login: " + ex.getMessage());
			throw new AuditAbortException("Database error", ex);
		} finally {
			Closer.close(stmt);
			Closer.close(conn);
		}
	}
}
