/*
 * Handles an instant-book GET request built from a URL, a title and a stream flag. Every request
 * is first written to the audit log. With the flag set, SimplePluckerEncoder encodes the page at
 * the URL straight into the response as a .pdb attachment. Otherwise an instant book is created
 * through UrlFileManager and an HTML confirmation page is sent. An audit failure aborts the
 * request as a ServletException.
 */
package org.sybelix.shelfserver.servlets;

import com.distantchord.spider.SimplePluckerEncoder;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.sybelix.shelfserver.ShelfConfiguration;
import org.sybelix.shelfserver.cleansing.finders.minimal.UrlFileResourceFinder;
import org.sybelix.shelfserver.logging.AuditAbortException;
import org.sybelix.shelfserver.logging.AuditLogger;
import org.sybelix.shelfserver.logging.DatabaseAuditLogger;
import org.sybelix.shelfserver.logging.Slf4jAuditLogger;
import org.sybelix.shelfserver.util.Closer;
import org.sybelix.shelfserver.util.PathChecker;
import org.sybelix.shelfserver.util.UrlFileManager;
import org.sybelix.shelfserver.util.Validator;

/**
 * Servlet implementation class for Servlet: Instant
 * 
 */
public class InstantServlet extends BaseServlet
{
	
	public static final String TARGET = "/i";
	public static final String PARAM_URL = "a";
	public static final String PARAM_TITLE = "t";
	public static final String PARAM_STREAM = "s";

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Shared by every instance and request; the static block picks it once at class load, from the
	 * server mode at that moment, so a later change to server mode does not switch loggers.
	 */
	private static AuditLogger s_auditLogger;
	
	static
	{
		ShelfConfiguration sc = ShelfConfiguration.getInstance();
		if (sc.isServerMode())
		{
			s_auditLogger = DatabaseAuditLogger.getInstance();
		}
		else
		{
			s_auditLogger = Slf4jAuditLogger.getInstance();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	public void doGet(HttpServletRequest p_req, HttpServletResponse p_res )
			throws ServletException, IOException
	{
		checkVersion(p_req);
		String sUrl = Validator.defString(p_req.getParameter(PARAM_URL), "");
		String sTitle = Validator.defString(p_req.getParameter(PARAM_TITLE), "");
		// Only the exact value "1" streams; a missing parameter defaults to "0", and any other
		// value, such as "true", takes the create branch.
		boolean bStream = "1".equals(Validator.defString(p_req.getParameter(PARAM_STREAM), "0"));
		String sReqIp = p_req.getRemoteAddr(); 
		String sUsername = p_req.getParameter(PARAM_USERNAME);
		
		try
		{
		if (bStream)
		{
			// Auditing comes before any header is set, so if the logger aborts, nothing has been
			// sent yet.
			s_auditLogger.logInstantBookStream( sUrl, sReqIp, sUsername );
			p_res.setContentType("application/octet-stream");
			p_res.addHeader("Content-Disposition", "attachment; filename=" + Validator.safeFilename(sUrl) + ".pdb");
			p_res.setStatus(200);
			
			OutputStream os = null;
			try
			{
				ShelfConfiguration prefsInstance = ShelfConfiguration.getInstance();			

				String sClientProtocolVersion = p_req.getParameter(PARAM_SHELFPROTVERSION);
				// A missing, blank or non-numeric version falls back to 100; for example "101"
				// meets PROT_TOC_VERSION and gets a table of contents, while "100" does not.
				int nProtVersion = PROT_BASE_VERSION;
				if ( sClientProtocolVersion != null
						&& sClientProtocolVersion.trim().length() > 0 )
				{
					try {
						nProtVersion = Integer.parseInt( sClientProtocolVersion );
					} catch( NumberFormatException ex ) {
						nProtVersion = PROT_BASE_VERSION;
					}
				}
				
				os = getResponseStream(p_req, p_res);
				UrlFileResourceFinder ufrf = null;
				// Without a title the finder starts with an empty one and the title is read from
				// the document itself.
				if (sTitle.trim().length() == 0)
				{
					ufrf = new UrlFileResourceFinder(sUrl, "");
					sTitle = ufrf.readDocumentTitle();
				}
				else
				{
					ufrf = new UrlFileResourceFinder(sUrl, sTitle);
				}
				
				SimplePluckerEncoder encoder = new SimplePluckerEncoder(ufrf);
				encoder.setChapterSplitTags(prefsInstance.getPluckerSplitTags());
				if (nProtVersion >= PROT_TOC_VERSION)
				{
					encoder.setIncludeToC(true);
				}
				encoder.process(os);
				os.flush();
			}
			finally
			{
				Closer.close(os);
			}
		}
		else
		{
			// Logged before the book is created, so an audit abort leaves no book behind.
			s_auditLogger.logInstantBookCreation( sUrl, sReqIp, sUsername );
			// Adding an instant book
			if (sTitle.trim().length() == 0)
			{
				// Need to find the title
				UrlFileResourceFinder ufrl = new UrlFileResourceFinder(sUrl, null);
				sTitle = ufrl.readDocumentTitle();
				
				if (sTitle == null)
				{
					sTitle = Validator.safeFilename(sUrl.replaceAll("https?://", "")); 
				}
			}
			UrlFileManager.getInstance().createInstantBook(sTitle, sUrl);
			// Send back success message
			PrintWriter pw = null;
			
			try
			{				
				pw = p_res.getWriter();
				// The logo image points at FileSend with the special logo path, which
				// FileSendServlet answers from the bundled Icon.png.
				pw.print("<html><head><title>InstantBook Created</title></head><body>"
					+ "<h1>InstantBook Created<img align=\"right\" "
					+ "src=\"FileSend?p=" + PathChecker.encode("/##ShelfServerLogo##") + "\" "
					+ "alt=\"A stack of multi-colored books -- the ShelfServer Logo\"/></h1>"
					+ "<p>A new InstantBook has been created for your website."
					+ "  You can now download this site in BookShelf anytime you're connected to "
					+ "this ShelfServer.</p>"
					+ "</body></html>");
			}
			finally
			{
				Closer.close(pw);
			}
		}
		}
		catch (AuditAbortException ex)
		{
			// Jetty answers with the message of a ServletException's root cause, so the cause
			// is chained with initCause to keep this message in the answer.
			ServletException se = new ServletException("Auditing failed.  Action aborted.");
			se.initCause(ex);
			throw se;
		}
    }       
	
}
