package org.sybelix.shelfserver.util;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.sybelix.shelfserver.ShelfConfiguration;
import org.sybelix.shelfserver.UserConfigurationFactory;
import org.sybelix.shelfserver.servlets.RequestConstants;

public class SecurityCheck {
	// Some requests are allowed without credentials.  The "/i" and "/reconfig" URIs always
	// require a valid user or the server key.
	public static boolean runSecurityCheck(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		String sUri = requestPath(request);
		boolean bAuthRequiredForUri = sUri.endsWith("/i") || //$NON-NLS-1$
				sUri.endsWith("/reconfig");
		ShelfConfiguration sc = ShelfConfiguration.getInstance();
		if ((sc.getServerKey().equals(ShelfConfiguration.PUBLIC_ACCESS_KEY) && !bAuthRequiredForUri) ||
			sUri.endsWith("/") || //$NON-NLS-1$
			sUri.endsWith("/ShelfName.xml") || //$NON-NLS-1$
			// The server logo may always be downloaded. p is compared as the hex it is sent in, so
			// a p that is not hex goes on to the key check instead of throwing.
			(sUri.endsWith("/FileSend") &&
				PathChecker.encode("/##ShelfServerLogo##")
					.equalsIgnoreCase(request.getParameter(RequestConstants.PARAM_PATH)))) 
		{
			return true;
		}
		
		String sUsername = request.getParameter(RequestConstants.PARAM_USERNAME);
		String sPassword = request.getParameter(RequestConstants.PARAM_SERVERKEY);
		
		if (sc.isServerMode()) {
			if (sc.isPasswordOptional() && !bAuthRequiredForUri) {
				return true;
			} else if (UserConfigurationFactory.getUserConfig(sUsername, sPassword) != null) {
				return true;
			}
		}
		// The public marker is no key: it opens only what public mode already allows.
		if (!ShelfConfiguration.PUBLIC_ACCESS_KEY.equals(sPassword) && sc.getServerKey().equals(sPassword)) {
			return true;
		}
		
		// Not allowed!  
		response.setContentType("text/xml"); //$NON-NLS-1$
		response.setStatus(200);
		PrintWriter w = response.getWriter();
		w.print("<response><action>"); //$NON-NLS-1$
		w.print(RequestConstants.ERROR_TARGET);
		w.print("</action>"); //$NON-NLS-1$
		w.print("<status>"); //$NON-NLS-1$
		w.print(403);
		w.print("</status>"); //$NON-NLS-1$
		w.print("</response>"); //$NON-NLS-1$
		w.close();

		return false;
	}

	// The decoded path the container mapped the request by, without path parameters.
	private static String requestPath(final HttpServletRequest request) {
		String sPath = request.getServletPath();
		if (sPath == null) {
			sPath = ""; //$NON-NLS-1$
		}
		String sInfo = request.getPathInfo();
		if (sInfo != null) {
			sPath = sPath + sInfo;
		}
		return sPath;
	}
}
