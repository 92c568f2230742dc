package org.sybelix.shelfserver.servlets;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.sybelix.shelfserver.ShelfConfiguration;

/**
 * Servlet implementation class for Servlet: ShelfName
 * <p>
 * Sends back information about the book store (also known as ShelfServer).
 * 
 */
public class ShelfNameServlet extends BaseServlet
{
	
	public static final String TARGET = "/ShelfName.xml";
	
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/**
	 * Instantiates a new ShelfName servlet.
	 * 
	 */
	public ShelfNameServlet()
	{
		super();
	}
	
	/**
	 * Services the call.
	 * 
	 * @param p_req
	 *            servlet request
	 * @param p_res
	 *            servlet response
	 * @throws ServletException
	 *             the servlet exception
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 * @see javax.servlet.http.HttpServlet#service(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void service(HttpServletRequest p_req, HttpServletResponse p_res)
			throws ServletException, IOException
	{
		checkVersion(p_req);
		p_res.setContentType("text/xml"); 
		p_res.setStatus(200);
		PrintWriter w = new PrintWriter(getWriter(p_req, p_res));
		printShelfNameXml(getServletContext(), w);
		w.close();
	}

	/**
	 * Prints the ShelfName.xml value.
	 * 
	 * @param p_sc The servlet context.
	 * @param p_w The output writer.
	 */
	protected static void printShelfNameXml(ServletContext p_sc, PrintWriter p_w) 
	{
		p_w.print("<response>");
		p_w.print("<action>");
		p_w.print(ShelfNameServlet.TARGET);
		p_w.print("</action>");
		p_w.print("<status>");
		p_w.print(200);
		p_w.print("</status>");
		p_w.print("<name>");
		p_w.print(ShelfConfiguration.getInstance().getStoreName());
		p_w.print("</name>");
		
		// UsernameNode
		p_w.print( "<username-required>" );
		p_w.print( ShelfConfiguration.getInstance().isUsernameRequired() ? "true" : "false" );
		p_w.print( "</username-required>" );
		
		// PasswordRequired
		p_w.print( "<password-required>" );
		p_w.print( ShelfConfiguration.getInstance().isPasswordRequired() ? "true" : "false" );
		p_w.print( "</password-required>" );
		
		// CredentialsOptional
		p_w.print( "<credentials-optional>" );
		p_w.print( ShelfConfiguration.getInstance().isPasswordOptional() ? "true" : "false" );
		p_w.print( "</credentials-optional>" );
		
		// FileOps
		ShelfConfiguration cfg = ShelfConfiguration.getInstance();
		String sHost = cfg.getHostNameSetting(); 
		if (!cfg.isServerMode() && (sHost == null || sHost.length() <= 0))
		{
			p_w.print( "<fileops-url/>" );
		}
		else
		{
			StringBuilder sbOpsUrl = new StringBuilder();
			String sUsedHost = (sHost != null && sHost.length() > 0) ? sHost : cfg.getHostname();
			String sScheme;
			if (cfg.isUseSsl())
			{
				sScheme =  "https://";
			}
			else
			{
				sScheme = "http://";
			}
			
			String sCtx = p_sc.getContextPath();
			if (!sCtx.startsWith("/"))
			{
				sCtx = "/" + sCtx;
			}
			
			if (!sCtx.endsWith("/"))
			{
				sCtx += "/";
			}
			
			sbOpsUrl.append(sScheme)
					.append(sUsedHost);
			sbOpsUrl.append(":").append(cfg.getRunningPort());
			sbOpsUrl.append(sCtx);   

			p_w.print( "<fileops-url>" );			
			p_w.print( sbOpsUrl.toString() );
			p_w.print( "</fileops-url>" );
		}
		
		// Shelf Protocol Version
		p_w.print( "<shelf-protocol-version>" );
		p_w.print( "0101" ); 
		p_w.print( "</shelf-protocol-version>" );
		
		p_w.print("</response>");
	}

}
