package org.sybelix.shelfserver.servlets;

import com.distantchord.spider.SimplePluckerEncoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sybelix.shelfserver.IUserConfiguration;
import org.sybelix.shelfserver.ShelfConfiguration;
import org.sybelix.shelfserver.UserConfigurationFactory;
import org.sybelix.shelfserver.cleansing.PluckerProvider;
import org.sybelix.shelfserver.exceptions.BadPathException;
import org.sybelix.shelfserver.util.ArchiveFile;
import org.sybelix.shelfserver.util.Closer;
import org.sybelix.shelfserver.util.FileIdentifier;
import org.sybelix.shelfserver.util.PathChecker;
import org.sybelix.shelfserver.util.ServerPluckerProviderFinder;
import org.sybelix.shelfserver.util.StreamUtil;

/**
 * Servlet implementation class for Servlet: FileSend
 * <p>
 * Sends back a single requested file.
 * <p>
 * If the path is a special /##XXX## item, then the request is handled here.  
 * Otherwise, the item is checked to see if it exists under the path.  If that fails, then the file extension
 * is stripped and it checks again.
 * 
 */
public class FileSendServlet extends BaseServlet
{
	
	public static final String TARGET = "/FileSend";
	
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/** The Constant LOGGER. */
	private static final Logger LOGGER = LoggerFactory.getLogger(FileSendServlet.class.getName());

	/**
	 * Instantiates a new file send servlet.
	 * 
	 */
	public FileSendServlet()
	{
		super();
	}
	
	/**
	 * Finds the real document that maps to a requested document.
	 * 
	 * @param p_sPath
	 *            The path to use for the lookup.
	 * @param p_userConfig 
	 * @return The file
	 * @throws BadPathException 
	 */
	private ArchiveFile findRealDocument(String p_sPath, IUserConfiguration p_userConfig) throws BadPathException
	{
		ArchiveFile fDoc = null;
		String sPath = p_sPath;
		
		try 
		{
			fDoc = PathChecker.fileForFile(sPath, p_userConfig);
		} 
		catch (BadPathException ex1) 
		{
			// Didn't find it.  We take out the extension and try again.
			String sPathOrig = sPath;
			sPath = sPath.substring(0, sPath.lastIndexOf('.'));
			try 
			{
				fDoc = PathChecker.fileForFile(sPath, p_userConfig);
			} 
			catch (BadPathException ex2) 
			{
				String sBasePath = sPathOrig.substring(0, sPathOrig.lastIndexOf('/'));
				// a folder name without a dot is its own "extension", which is never "dict"
				String sBaseExt = sBasePath.substring(sBasePath.lastIndexOf('.') + 1);
				
				if (!"dict".equalsIgnoreCase(sBaseExt))
				{
					throw ex1;
				}
				else
				{
					// We cleave off the .dict from the base and try again.
					sBasePath = sBasePath.substring(0, sBasePath.lastIndexOf('.'));
					sPath = sBasePath + sPathOrig.substring(sPathOrig.lastIndexOf('/'));
					fDoc = PathChecker.fileForFile(sPath, p_userConfig);
				}
			}
		}
		return fDoc;
	}

	/**
	 * Services the call.
	 * 
	 * @param p_req
	 *            servlet request
	 * @param p_res
	 *            servlet response
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 * @throws ServletException
	 *             the servlet exception
	 * @see javax.servlet.http.HttpServlet#service(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void service(HttpServletRequest p_req, HttpServletResponse p_res)
			throws IOException, ServletException 
	{
		checkVersion(p_req);
		
		String sPath = PathChecker.decodeCheckPath(p_req.getParameter(PARAM_PATH));
		
		// Turn encoded "%2F" back into "/".
		sPath = sPath.replaceAll("%2[Ff]", "/");
		OutputStream os = null;
		ShelfConfiguration prefsInstance = ShelfConfiguration.getInstance();
		String sUsername = p_req.getParameter(PARAM_USERNAME );
		String sPassword = p_req.getParameter(PARAM_SERVERKEY );
		int nProtVersion = getRequestVersion( p_req );
		
		IUserConfiguration userConfig = UserConfigurationFactory.getUserConfig(sUsername, sPassword);
		
		try
		{
			if ("/##ShelfServerLogo##".equals(sPath))
			{
				InputStream is = this.getClass().getResourceAsStream("/Icon.png");
				p_res.setContentType("application/octet-stream"); 
				p_res.addHeader("Content-Disposition", "attachment; filename=cover.png");
				p_res.setStatus(200);
				os = getResponseStream(p_req, p_res);
				StreamUtil.copy(is, os);
			}
			else if (sPath != null && sPath.endsWith("/##DictionaryCover##"))
			{
				InputStream is = this.getClass().getResourceAsStream("/dictionaryCover.png");
				p_res.setContentType("application/octet-stream");
				p_res.addHeader("Content-Disposition", "attachment; filename=thumb.png");
				p_res.setStatus(200);
				os = getResponseStream(p_req, p_res);
				StreamUtil.copy(is, os);
			}
			else
			{
				ArchiveFile fDoc = findRealDocument(sPath, userConfig);
				
				String sSendFilename = fDoc.getName().replaceAll(",", "_").replaceAll(";", "_");
				
				// Modifies file extensions if needed.
				String sNewExt = FileIdentifier.adjustedExtension(fDoc);
				if (sNewExt != null)
				{
					sSendFilename = sSendFilename.substring(0, sSendFilename.lastIndexOf("."))
						+ sNewExt;
				}
				
				if (!Charset.forName("ASCII").newEncoder().canEncode(sSendFilename))
				{
					sSendFilename = "=?UTF-8?B?"
									+ Base64.encodeBase64String( sSendFilename.getBytes("UTF-8") )
									+ "?=";
				}
				
				p_res.setContentType("application/octet-stream");
				p_res.addHeader("Content-Disposition", "attachment; filename=" + sSendFilename );
				p_res.setStatus(200);
				p_res.setBufferSize(8192);
				os = getResponseStream(p_req, p_res);
				
				if (prefsInstance.shouldConvertToPlucker(fDoc))
				{
					PluckerProvider prov = null;
					try 
					{
						prov = ServerPluckerProviderFinder.pluckerProviderForFile(fDoc);
						SimplePluckerEncoder encoder = new SimplePluckerEncoder(prov);
						encoder.setSpiderDepth(prefsInstance.getSpiderDepth());
						encoder.setChapterSplitTags(prefsInstance.getPluckerSplitTags());
						if (nProtVersion >= PROT_TOC_VERSION)
						{
							encoder.setIncludeToC(true);
						}
						encoder.process(os);
					} 
					finally 
					{
						Closer.close(prov);
					}
				}
				else
				{
					FileIdentifier.resourceFinderForFile(fDoc).process(os);
				}				
			}
			os.flush();
		}
		catch (RuntimeException ex)
		{
			LOGGER.error("Servlet exception sending " + sPath, ex);
			sendError(p_res, 500);
		}
		catch (Exception ex)
		{
			LOGGER.error("Servlet exception sending " + sPath, ex );
			sendError(p_res, (ex instanceof BadPathException) ? 404 : 500);
		}
		finally
		{
			Closer.close(os);
		}
	}

	/**
	 * Replaces the answer with an error status while nothing of it has been sent yet; once the
	 * client has part of the file, the status can no longer change.
	 */
	private void sendError(HttpServletResponse p_res, int p_nStatus) throws IOException
	{
		if (!p_res.isCommitted())
		{
			p_res.reset();
			p_res.sendError(p_nStatus);
		}
	}

}
