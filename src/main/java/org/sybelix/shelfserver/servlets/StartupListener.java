package org.sybelix.shelfserver.servlets;

import com.apple.dnssd.DNSSDException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sybelix.shelfserver.ShelfConfiguration;
import org.sybelix.shelfserver.ZeroConfBroadcaster;

/**
 * Class that registers a ZeroConf name when the servlet starts.
 * 
 */
public final class StartupListener implements ServletContextListener
{
	
	/** Only one broadcaster exists. */
	private static ZeroConfBroadcaster s_zeroConf = null;
	
	private static final Logger m_logger = LoggerFactory.getLogger( StartupListener.class );

	/* (non-Javadoc)
	 * @see javax.servlet.ServletContextListener#contextDestroyed(javax.servlet.ServletContextEvent)
	 */
	@Override
	public void contextDestroyed(ServletContextEvent p_sce) 
	{
		synchronized (StartupListener.class) 
		{
			if (s_zeroConf != null)
			{
				s_zeroConf.unregister();
				s_zeroConf = null;
				m_logger.info("Unregistered ZeroConf.");
			}
		}
	}

	/* (non-Javadoc)
	 * @see javax.servlet.ServletContextListener#contextInitialized(javax.servlet.ServletContextEvent)
	 */
	@Override
	public void contextInitialized(ServletContextEvent p_sce)
	{
		synchronized (StartupListener.class)
		{
			
			ShelfConfiguration cfg = ShelfConfiguration.getInstance();
			
			// Set server mode
			cfg.setServerMode(true);

			int nPort = cfg.getSetPort();
			
			if (s_zeroConf == null)
			{		
				s_zeroConf = new ZeroConfBroadcaster(nPort);
			}
			
			try
			{
				writeRootShelfNameXml(p_sce);
				s_zeroConf.register();
			}
			catch (IOException ex)
			{
				m_logger.error( "Error registering ZeroConf in servlet context listener: " + ex.getLocalizedMessage() );
			}
			catch (DNSSDException ex)
			{
				m_logger.error( "Error registering ZeroConf in servlet context listener: " + ex.getLocalizedMessage() );
			}
		}
	}
	
	/**
	 * Write the shelf name XML value to the root location so if
	 * we have a ZeroConf broadcast ROOT/ShelfName.xml responds no
	 * matter what.
	 * 
	 * @param p_sce The servlet context event.
	 */
	private void writeRootShelfNameXml(ServletContextEvent p_sce)
	{
		// The real path may come with or without a trailing separator.
		String sShelfNameXmlPath = new File(p_sce.getServletContext().getRealPath("/"), "../ROOT/ShelfName.xml").getPath();
		
		try 
		{
			
			PrintWriter w = new PrintWriter(new FileOutputStream(new File(sShelfNameXmlPath)));
			ShelfNameServlet.printShelfNameXml(p_sce.getServletContext(), w);
			w.flush();
			w.close();
			m_logger.warn("Generated ShelfName.xml written successfully to " + sShelfNameXmlPath );
		} 
		catch (IOException ex) 
		{
			m_logger.warn("Error writing ShelfName.xml to " + sShelfNameXmlPath 
					+ ".  File must be created at root of server before ZeroConf will work."); 
		}
	}

}
