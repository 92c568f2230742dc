/*
 * Lets a request reach the rest of the filter chain and its servlet only when
 * SecurityCheck.runSecurityCheck, given the request and response, returns true; init and destroy
 * do nothing.
 */
package org.sybelix.shelfserver.servlets;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.sybelix.shelfserver.util.SecurityCheck;

/**
 * Security and user name filter for ShelfServer.
 * 
 */
public class ShelfSecurityFilter implements Filter
{

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	@Override
	public void doFilter(ServletRequest p_req, ServletResponse p_res, FilterChain p_chain) throws IOException, ServletException
	{
		// Security check 
		if (SecurityCheck.runSecurityCheck((HttpServletRequest) p_req, (HttpServletResponse) p_res))
		{ 
			// On a false result the chain is not called, and this filter writes nothing to the
			// response itself.
			p_chain.doFilter(p_req, p_res);
		}
	}

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	@Override
	public void init(FilterConfig p_filterConfig) throws ServletException
	{
	}
	
	/* (non-Javadoc)
	 * @see javax.servlet.Filter#destroy()
	 */
	@Override
	public void destroy()
	{
	}

}
