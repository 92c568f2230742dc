package org.sybelix.shelfserver.servlets;

/**
 * Constants used for requests and processing.
 * 
 */
public interface RequestConstants {
	
	/** The Constant ERROR_TARGET. */
	public static final String ERROR_TARGET = "/ERROR";
	
	/** The Constant PARAM_SERVERKEY. */
	public static final String PARAM_SERVERKEY = "sk";
	
	public static final String PARAM_USERNAME = "u";
	
	/** The Constant PARAM_PATH. */
	public static final String PARAM_PATH = "p";
	
	/** The Constant PARAM_PAGE. */
	public static final String PARAM_PAGE = "pg";
	
	/** The Constant PARAM_FILTER. */
	public static final String PARAM_FILTER = "f";
	
	/** The Constant
	 *  PARAM_SHELFPROTVERSION. */
	public static final String PARAM_SHELFPROTVERSION = "sv";
	
	/** The Constant PER_PAGE. */
	public static final int PER_PAGE = 50;
	
	/** The Constant SERVICE_NAME. */
	public static final String SERVICE_NAME = "ShelfServer on "; 

	/** The Constant SERVICE_TYPE. */
	public static final String SERVICE_TYPE = "_booksstore._tcp";
	
	/** The Constant XML_TYPE_UNKNOWN. */
	public static final int XML_TYPE_UNKNOWN = 0;
	
	/** The Constant XML_TYPE_FB2. */
	public static final int XML_TYPE_FB2 = 1;
	
	// The getting started fake file.
	public static final String GETTING_STARTED_NAME =  "Getting Started";
	public static final String GETTING_STARTED_URL = "##GettingStarted##";
	
	/** Shelf protocol base version level. */
	public static final int PROT_BASE_VERSION = 100;
	
	/** Shelf protocol current version level. */
	public static final int PROT_CURRENT_VERSION = 101;
	
	/** Shelf protocol version when ToC was enabled. */
	public static final int PROT_TOC_VERSION = 101;
	
	/** Shelf protocol version when ePub was enabled. */
	public static final int PROT_EPUB_VERSION = 102;

}
