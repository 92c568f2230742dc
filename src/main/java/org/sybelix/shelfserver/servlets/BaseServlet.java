/*
 * Gives the servlets a response stream compressed to match the client's Accept-Encoding, a UTF-8
 * writer on top of it, and the protocol version sent with the request. checkVersion passes that
 * version on to FileIdentifier.SERVER_PROTOCOL_VERSION. Closing the writer from getWriter also
 * closes, and so finishes, the gzip or deflate stream beneath it.
 */
package org.sybelix.shelfserver.servlets;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.sybelix.shelfserver.ShelfConfiguration;
import org.sybelix.shelfserver.util.FileIdentifier;

abstract class BaseServlet extends HttpServlet implements RequestConstants {
	
	private static final long serialVersionUID = 1L;
	private static final ShelfConfiguration PREFS = ShelfConfiguration.getInstance();

	// standard values
	private static final String ENC_GZIP = "gzip";
	private static final String ENC_DEFLATE = "deflate";
	private static final String VARY_HEADERS_LIST = "Accept-Encoding";
	
	// context strings
	private static final String HEAD_ACCEPT = "Accept-Encoding";
	private static final String HEAD_RESPONSE = "Content-Encoding";
	private static final String HEAD_VARY = "Vary";
	
	/**
	 * With compression on, Vary is always added and gzip is chosen over deflate. The check is a
	 * plain substring test, so any header text that mentions gzip selects it. Content-Encoding is
	 * set before getOutputStream is called, while headers can still be changed.
	 */
	protected OutputStream getResponseStream(HttpServletRequest p_req, HttpServletResponse p_res)
			throws IOException {
		if (PREFS.isCompressionEnabled()) {
			String sAccept = p_req.getHeader(HEAD_ACCEPT);
			if (sAccept == null) sAccept = "";
			p_res.addHeader(HEAD_VARY, VARY_HEADERS_LIST);
			if (sAccept.contains(ENC_GZIP)) {
				p_res.addHeader(HEAD_RESPONSE, ENC_GZIP);
				return new GZIPOutputStream(p_res.getOutputStream());
			} else if (sAccept.contains(ENC_DEFLATE)) {
				p_res.addHeader(HEAD_RESPONSE, ENC_DEFLATE);
				return new DeflaterOutputStream(p_res.getOutputStream());
			} else {
				return p_res.getOutputStream();
			}
		} else {
			return p_res.getOutputStream();
		}
	}

	protected PrintWriter getWriter(HttpServletRequest p_req, HttpServletResponse p_res) 
			throws IOException {
		p_res.setCharacterEncoding("UTF-8");
		OutputStreamWriter osw = new OutputStreamWriter(getResponseStream(p_req, p_res), Charset.forName("UTF-8"));
		return new PrintWriter(osw);
	}
	
	protected void checkVersion(HttpServletRequest p_req) {
		int nVer = getRequestVersion(p_req);
		FileIdentifier.SERVER_PROTOCOL_VERSION.set(nVer);
	}
	
	/**
	 * A missing, blank or non-numeric value falls back to PROT_BASE_VERSION. parseInt sees the
	 * untrimmed text, so " 3" also falls back.
	 */
	protected int getRequestVersion(HttpServletRequest p_req) {
		String sClientProtocolVersion = p_req.getParameter(PARAM_SHELFPROTVERSION);
		int nProtVersion = PROT_BASE_VERSION;
		
		if (sClientProtocolVersion != null && sClientProtocolVersion.trim().length() > 0) {
			try {
				nProtVersion = Integer.parseInt(sClientProtocolVersion);
			} catch (NumberFormatException ex) {
				nProtVersion = PROT_BASE_VERSION;
			}
		}
		
		return nProtVersion;
	}
}
