/*
 * Serves an HTML welcome page for a browser visiting the server root. The User-Agent header picks
 * the body. iPhone and iPod clients get a shelfserver: link, built from the configured server URL
 * and store name, that opens this server in the reader application. Any other client gets a short
 * note with a link to a home page.
 */
package org.sybelix.shelfserver.servlets;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.sybelix.shelfserver.ShelfConfiguration;

/**
 * Servlet implementation class for Servlet: Welcome
 * 
 */
public class WelcomeServlet extends BaseServlet
{
	
	public static final String TARGET = "/";
	
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/**
	 * Instantiates a new welcome servlet.
	 * 
	 */
	public WelcomeServlet()
	{
		super();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.http.HttpServlet#service(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void service(HttpServletRequest p_req, HttpServletResponse p_res) throws ServletException, IOException
	{
		checkVersion(p_req);
		p_res.setContentType("text/html");
		
		ShelfConfiguration sc = ShelfConfiguration.getInstance();
		// The host name only appears in the page title.
		String sHost = sc.getHostname();
		String sUrl = "shelfserver:" + sc.getServerUrl() + "/|" + URLEncoder.encode(sc.getStoreName(), "UTF-8");
		PrintWriter w = new PrintWriter(getWriter(p_req, p_res));
		
		String sUserAgent = p_req.getHeader("User-Agent");
		
		w.print( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
			"<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.1//EN\" \"http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd\">" +
			"<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\">" + 
			"<head>" + 
			"  <title>Books server running on " + sHost + "</title>" +
			"  <style type=\"text/css\"><!--" + 
			" body { max-width : 320px; " + 
			"width:100%; " + 
			"margin : 0; " + 
			"-webkit-user-select:none; " + 
			"-webkit-text-size-adjust:none; " + 
			" --></style>" +
			"</head>" + 
			"<body>" + 
			"<h1>Welcome!</h1>" );
		
		// A case-sensitive substring match; a request with no User-Agent header falls through to
		// the general message.
		if (sUserAgent != null && (sUserAgent.contains("iPhone") || sUserAgent.contains("iPod")))
		{		
			w.print(" <p>You appear to be accessing this BookShelf ShelfServer" +
				"<br/>   server using Safari on your iPhone or iPod Touch.</p>" +
				" <p>You probably want to select this link to<br/>" + 
				"    <a href=\"" + sUrl + "\">access this ShelfServer in BookShelf</a>.<br/>" +
				"    You'll need to have the BookShelf application installed<br/>" +
				"    from the AppStore first.</p>");
		}
		else
		{
			w.print(" <p>It appears you're using a browser to connect to a BookShelf ShelfServer.</p>" +
					" <p>Unfortunately there isn't very much for you to see here.  Sorry about that.<br/>" +
					"    You might want to <a href=\"http://www.reader-home.example/\">check out BookShelf's home page</a><br/>" +
					"    to find out more about the BookShelf application and how you can use it to read<br/>" +
					"    electronic books on your iPhone or iPod Touch.</p>"); 
		}
			
			
		// Closing the PrintWriter also closes the writer it wraps, ending the response body.
		w.print("</body></html>");
		w.close();
	}
}
