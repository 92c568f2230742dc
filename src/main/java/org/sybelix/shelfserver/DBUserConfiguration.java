/*
 * Authenticates a user against the users table and then looks up that user's directory in the same
 * table. The constructor runs the login query and stores the username only when a matching row is
 * found, so a constructed object always holds a non-null, verified username. Every failure there
 * becomes a LoginException with the same message. Factory turns that exception into null, and
 * getUserDirectory opens its own connection on each call and looks up the stored username.
 */
package org.sybelix.shelfserver;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.security.auth.login.LoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sybelix.shelfserver.util.Closer;

/**
 * This class uses jdbc to provide user configuration.
 * 
 */
public class DBUserConfiguration implements IUserConfiguration {

	/** Standard message when invalid username or password. */
	public final static String BAD_USER = "Invalid username or password.";

    private static final Logger s_logger = LoggerFactory.getLogger(DBUserConfiguration.class);

	/** Username of currently logged in user. */
	private String m_sUsername;

	/**
	 * Creates a new <code>DBUserConfiguration</code>.
	 * 
	 * @param p_sUsername Username.
	 * @param p_sPassword Password.
	 * @throws LoginException If login fails.
	 */
	DBUserConfiguration(final String p_sUsername, final String p_sPassword)
			throws LoginException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = Database.getConnection();
			stmt = conn
					.prepareStatement("SELECT username FROM users WHERE username = ? AND password = ?");
			stmt.setString(1, p_sUsername);
			stmt.setString(2, p_sPassword);
			rs = stmt.executeQuery();
			// A row is not enough on its own: the returned username must also equal the given one
			// exactly, so a row matched under a case-insensitive database comparison, e.g. Alice
			// for alice, is still rejected.
			if (!rs.next() || !p_sUsername.equals(rs.getString(1))) {
				throw new LoginException(BAD_USER);
			}
			m_sUsername = p_sUsername;
		} catch (final SQLException ex) {
			s_logger.info("Error getting user login: " + ex.getMessage());
			// Database errors are logged and then reported with the same BAD_USER message as a
			// wrong password, so callers cannot tell the two apart.
			throw new LoginException(BAD_USER);
		} finally {
			// Closed in the reverse order of opening in every outcome, including the throws above.
			Closer.close(rs);
			Closer.close(stmt);
			Closer.close(conn);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.sybelix.shelfserver.IUserConfiguration#getUserDirectory()
	 */
	@Override
	public String getUserDirectory() {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String ret = null;
		final String sUser = getUsername();
		try {
			conn = Database.getConnection();
			stmt = conn
					.prepareStatement("SELECT directory FROM users WHERE username = ?");
			stmt.setString(1, sUser);
			rs = stmt.executeQuery();
			// With no row, ret stays null, so callers get null here and also on a SQLException,
			// where finally still closes everything before the early return.
			if (rs.next()) {
				ret = rs.getString(1);
			} else {
                s_logger.info("Error getting user directory for " + sUser);
			}
		} catch (final SQLException ex) {
            s_logger.info("Error getting user directory for " + sUser + " : " + ex.getMessage());
			return ret;
		} finally {
			Closer.close(rs);
			Closer.close(stmt);
			Closer.close(conn);
		}
		return ret;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.sybelix.shelfserver.IUserConfiguration#getUsername()
	 */
	@Override
	public String getUsername() {
		return m_sUsername;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.sybelix.shelfserver.IUserConfiguration#getUserDirectoryDisplayName
	 * ()
	 */
	@Override
	public String getUserDirectoryDisplayName() {
		return MY_SHELF_NAME;
	}

	public static class Factory extends IUserConfiguration.Factory {

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * org.sybelix.shelfserver.IUserConfiguration.Factory#getInstance(java
		 * .lang.String, java.lang.String)
		 */
		@Override
		public IUserConfiguration getInstance(final String p_sUsername,
				final String p_sPassword) {
			try {
				// A failed login becomes null, which is the value the Factory contract uses for a
				// bad username or password.
				return new DBUserConfiguration(p_sUsername, p_sPassword);
			} catch (final LoginException ex) {
                return null;
			}
		}

	}
}
