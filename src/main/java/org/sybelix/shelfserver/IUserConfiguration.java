package org.sybelix.shelfserver;

/**
 * Interface defining how users should be retrieved at login time.
 * 
 */
public interface IUserConfiguration {

	public final static String MY_SHELF_NAME = "My BookShelf";

	/**
	 * Gets the directory where files for this user are stored.
	 * 
	 * @return The path when the user's files are stored.
	 */
	public String getUserDirectory();

	/**
	 * Gets the username.
	 * 
	 * @return The username.
	 */
	public String getUsername();

	/**
	 * Gets the display name of this user's shelf.
	 * 
	 * @return Name of the user's shelf.
	 */
	public String getUserDirectoryDisplayName();

	/**
	 * Base class for factories that instantiate <code>IUserConfiguration</code>
	 * objects.
	 */
	public static abstract class Factory {

		/**
		 * Gets an instance of a <code>IUserConfiguration</code> for the
		 * specified username and password. This method could return null if the
		 * username or password are not correct.
		 * 
		 * @param p_sUsername
		 *            The username.
		 * @param p_sPassword
		 *            The password.
		 * @return The user configuration, or null if the username or password
		 *         are not valid.
		 */
		public abstract IUserConfiguration getInstance(final String p_sUsername,
				final String p_sPassword);

	}
}
