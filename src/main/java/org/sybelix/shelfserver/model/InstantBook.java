/*
 * Reads a small key=value link file into an immutable record of the book file, its url and its
 * title. readFile opens the file and hands the stream to readFromStream. readFromStream scans
 * UTF-8 lines through extractIniValue, keeps the first URL and the first Title it meets, and stops
 * once it has both. Either value stays null when the stream lacks it.
 */
package org.sybelix.shelfserver.model;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.sybelix.shelfserver.util.Closer;

public class InstantBook {
	
	private File m_bookFile;
	private String m_url;
	private String m_title;
	
	public InstantBook(File p_bookFile, String p_url, String p_title) {
		m_bookFile = p_bookFile;
		m_url = p_url;
		m_title = p_title;
	}
	
	public String getUrl() {
		return m_url;
	}
	
	public String getTitle() {
		return m_title;
	}
	public File getBookFile() {
		return m_bookFile;
	}
	
	
	/**
	 * Equality and the hash use only title and url, with null matching null, so the same link read
	 * from two different files counts as one book.
	 */
	@Override
	public boolean equals(Object p_o) {
		if (this == p_o)
			return true;
		if (p_o == null || getClass() != p_o.getClass())
			return false;

		InstantBook that = (InstantBook) p_o;

		if (m_title != null ? !m_title.equals(that.m_title) : that.m_title != null)
			return false;
		if (m_url != null ? !m_url.equals(that.m_url) : that.m_url != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = m_url != null ? m_url.hashCode() : 0;
		result = 31 * result + (m_title != null ? m_title.hashCode() : 0);
		return result;
	}

	public static InstantBook readFile(File p_file) throws IOException {
		return readFromStream(p_file.getName(), p_file, new FileInputStream(p_file));
	}
	
	/**
	 * Matches the key case-insensitively at the start of the trimmed line and needs a '=', space
	 * or tab right after it. It then returns the trimmed text after the line's first '=', or null
	 * otherwise. Example: "url = abc" gives "abc", while "URL=a" has only 5 chars, not above
	 * keyLen+2, and gives null.
	 */
	protected static String extractIniValue(String p_key, String p_line) {
		int keyLen = p_key.length();
		String line = p_line.trim();

		String sVal = null;
		if (line.toUpperCase().startsWith(p_key.toUpperCase()) && line.length() > keyLen+2) {
			char nextChar = line.charAt(keyLen);
			if (nextChar == '=' || nextChar == ' ' || nextChar == '\t') {
				int nEqPos = line.indexOf('=');
				if (nEqPos > 0 && nEqPos < line.length()) {
					sVal = line.substring(nEqPos+1).trim();
				}
			}
		}
		return sVal;
	}
	
	public static InstantBook readFromStream(String p_name, File p_file, InputStream p_stream) throws IOException {
		
		String sUrl = null;
		String sName = null;

		BufferedReader rdr = null;
		try {
			rdr = new BufferedReader(new InputStreamReader(p_stream, "UTF-8"));
	
			String line;
			while ((line = rdr.readLine()) != null) {
	
				if (sUrl == null) {
					String sVal = extractIniValue("URL", line);
					if (sVal != null) {
						sUrl = sVal;
					}
				} 
				if (sName == null) {
					String sVal = extractIniValue("Title", line);
					if (sVal != null) {
						sName = sVal;
					}
				}
				if (sName != null && sUrl != null) break;
	
			}
		} finally {
			Closer.close(rdr);
		}
		return new InstantBook(p_file, sUrl, sName);
	}
}
