package org.sybelix.shelfserver;

/**
 * Interface defining methods to control the server.
 * 
 */
public interface IServerController {

	/**
	 * Determines whether the server is running.
	 * 
	 * @return true if running.
	 */
	public boolean isServerRunning();

	/**
	 * Starts the server.
	 * 
	 * @param p_port
	 *            The port to start the server on.
	 * @throws Exception
	 */
	public void startServer(final int p_port) throws Exception;

	/**
	 * Shuts down the server.
	 * 
	 * @throws Exception
	 */
	public void stopServer() throws Exception;

}
