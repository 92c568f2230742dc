package org.sybelix.shelfserver;

import java.io.IOException;

import org.mortbay.jetty.Request;
import org.mortbay.jetty.Response;
import org.mortbay.jetty.security.SecurityHandler;
import org.sybelix.shelfserver.util.SecurityCheck;

/**
 * ShelfSecurityHandler runs the shelf security check on each request
 * and releases the request only if the check passes.
 */
public class ShelfSecurityHandler extends SecurityHandler {

	/**
	 * Does the security check.
	 * @param p_pathInContext the path that the request applies to.
	 * @param p_request the Request
	 * @param p_response the Response
	 * @return true if we can proceed with the rest of the chain.
	 */
	public boolean checkSecurityConstraints(String p_pathInContext, Request p_request, Response p_response) throws IOException {
		// Returning false stops the request here. The response is left to SecurityCheck to fill,
		// and only true lets the handler chain continue.
		return SecurityCheck.runSecurityCheck(p_request, p_response);
	}
}
