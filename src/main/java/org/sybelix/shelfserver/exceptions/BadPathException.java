/*
 * Checked exception that carries a kind code and the offending path. getMessage builds its text
 * from those two fields, because the constructor passes nothing to the superclass.
 */
package org.sybelix.shelfserver.exceptions;

public class BadPathException extends Exception {
	/**
	 * Constant until we change class layout.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * These are kind codes that callers may pass as p_kind. The constructor does not check that
	 * one of them is used.
	 */
	public static final String BAD_DNE = "DoesNotExist";
	public static final String BAD_WRONG_KIND = "WrongKind";
	
	private final String m_kind;
	private final String m_path;
	
	public BadPathException(String p_kind, String p_path) {
		m_kind = p_kind;
		m_path = p_path;
	}
	
	public String getKind() {
		return m_kind;
	}

	public String getPath() {
		return m_path;
	}
	
	
	@Override
	public String getMessage() {
		return "Error " + m_kind + " for path " + m_path;
	}
	
	
}
