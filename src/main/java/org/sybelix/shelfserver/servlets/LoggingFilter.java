package org.sybelix.shelfserver.servlets;

import java.io.IOException;
import java.util.logging.LogRecord;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sybelix.shelfserver.ShelfConfiguration;
import org.sybelix.shelfserver.util.PathChecker;

/**
 * Logging filter for ShelfServer.  Adds more information that is useful in
 * tracking down problems with transfers.
 * 
 */
public class LoggingFilter  implements Filter, java.util.logging.Filter
{
	
	/** The Constant s_log. */
	private static final Logger s_log = LoggerFactory.getLogger(LoggingFilter.class.getName());
	
	/** A handle on the configuration file. */
	private static final ShelfConfiguration s_config = ShelfConfiguration.getInstance();
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	@Override
	public void init(FilterConfig p_filterConfig) throws ServletException
	{
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.Filter#destroy()
	 */
	@Override
	public void destroy()
	{
	}
	
	/* (non-Javadoc)
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	@Override
	public void doFilter(ServletRequest p_req, ServletResponse p_res, FilterChain p_chain) throws IOException, ServletException
	{
		long start = System.currentTimeMillis();
		try
		{
			p_chain.doFilter(p_req, p_res);
		}
		catch (IOException ex)
		{
			// Logged with its cause and passed on, so the container reports the failed request.
			s_log.warn("ClientAbortException", ex);
			throw ex;
		}
		finally
		{
			long end = System.currentTimeMillis();
			
			if (s_config.verboseRequestLog())
			{
				long mSec = end - start;
				HttpServletRequest req = (HttpServletRequest) p_req;
				String sPath = req.getParameter(BaseServlet.PARAM_PATH);
				String sDecPath = "";
				if (sPath != null && sPath.length() > 0)
				{
					try
					{
						sDecPath = PathChecker.decode(sPath);
					}
					catch (IllegalArgumentException ex)
					{
						sDecPath = "[invalid path]";
					}
				}
				s_log.info(Long.toString(mSec) + " - " + req.getMethod() + " " + req.getRequestURI() + "?" + req.getQueryString() + (sDecPath.length() > 0 ? " (" + sDecPath + ")" : ""));
			}
		}
	}

	/* (non-Javadoc)
	 * @see java.util.logging.Filter#isLoggable(java.util.logging.LogRecord)
	 */
	@Override
	public boolean isLoggable(LogRecord p_record)
	{
		// Every record is loggable.
		return true;
	}

}
