package org.sybelix.shelfserver;

/**
 * Dummy controller definition that never runs a server.
 * 
 */
public class DummyServerController implements IServerController {

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.sybelix.shelfserver.IServerController#isServerRunning()
	 */
	@Override
	public boolean isServerRunning() {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.sybelix.shelfserver.IServerController#startServer(int)
	 */
	@Override
	public void startServer(int p_port) throws Exception {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.sybelix.shelfserver.IServerController#stopServer()
	 */
	@Override
	public void stopServer() throws Exception {
	}

}
