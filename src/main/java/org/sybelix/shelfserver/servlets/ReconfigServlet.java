package org.sybelix.shelfserver.servlets;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.LoggerFactory;
import org.sybelix.shelfserver.ShelfConfiguration;

/**
 * Servlet implementation class for Servlet: Reconfig
 * 
 */
public class ReconfigServlet extends BaseServlet
{

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	public static final String TARGET = "/reconfig";
	
	/**
	 * Instantiates a new reconfig servlet.
	 */
	public ReconfigServlet()
	{
		super();
	}

	/**
	 * @param p_req
	 * @param p_res
	 * @throws ServletException
	 * @throws IOException
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	public void doGet(HttpServletRequest p_req, HttpServletResponse p_res)
			throws ServletException, IOException
	{
		checkVersion(p_req);
		ShelfConfiguration.getInstance().readConfigFile();
		LoggerFactory.getLogger(ReconfigServlet.class.getName()).info("Config file reloaded");
		p_res.getWriter().println("Config reloaded");
	}
	

}
