package org.sybelix.shelfserver.util;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

import org.sybelix.shelfserver.IUserConfiguration;
import org.sybelix.shelfserver.ShelfConfiguration;
import org.sybelix.shelfserver.exceptions.BadPathException;

/**
 * Checks, encodes and decodes paths used by the ShelfServer backend.
 */
public final class PathChecker {
	private static final Pattern PAT_DOUBLEDOT = Pattern.compile("\\.\\."); //$NON-NLS-1$
	private static final Pattern PAT_BACKSLASH = Pattern.compile("\\\\"); //$NON-NLS-1$
		
	/**
	 * Checks the path string for any security vulnerabilities.
	 * 
	 * @param p_sPath  The path to be checked.
	 * @throws IllegalArgumentException  If Path is incorrectly formed.
	 */
	public static String checkPath(String p_sPath) throws IllegalArgumentException {
		if (p_sPath == null || p_sPath.length() == 0) {
			return ""; //$NON-NLS-1$
		}
		if (PAT_DOUBLEDOT.matcher(p_sPath).find() || PAT_BACKSLASH.matcher(p_sPath).find()) {
			throw new IllegalArgumentException("Path contains illegal characters");
		}
		return p_sPath;
	}


	public static String xmlEscape(String p_str) {
		return p_str.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;"); // TODO: Something more complete.
	}
	
	
	/**
	 * Decodes the path from a hex string, and subsequently checks 
	 * it for security vulnerabilities.
	 * 
	 * @param p_enc  The hex-encoded string to be decoded
	 * @return The decoded string
	 * @throws IllegalArgumentException  If Path is incorrectly formed.
	 */
	public static String decodeCheckPath(String p_enc) throws IllegalArgumentException {
		String sDec = decode(p_enc);
		checkPath(sDec);
		return sDec;
	}
	
	public static String decode(final String p_enc) throws IllegalArgumentException {
		if (p_enc == null || p_enc.trim().length() == 0) {
			return "/"; //$NON-NLS-1$
		}

		byte[] bytes = new byte[p_enc.length() / 2];
		
		int nOff = 0;
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(p_enc.substring(nOff, nOff + 2), 16);
			nOff += 2;
		}
		
		try {
			return new String(bytes, "UTF-8"); //$NON-NLS-1$
		} catch (UnsupportedEncodingException ex) {
			throw new IllegalArgumentException("Could not convert string with UTF-8 encoding");
		}
	}
	
	public static String encode(final String p_in) throws UnsupportedEncodingException {
		if (p_in == null || p_in.trim().length() == 0) {
			return ""; //$NON-NLS-1$
		}
		final byte[] HEX_CHARS = new byte[]
			{0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46};
        byte[] utf8 = p_in.getBytes("UTF-8"); //$NON-NLS-1$
        byte[] bytesReturn = new byte[utf8.length*2];
        for(int i = 0; i < utf8.length; ++i) {
            short c = (short)(utf8[i] & 0xFF);
            bytesReturn[i*2] = HEX_CHARS[c/16];
            bytesReturn[i*2+1] = HEX_CHARS[c%16];
        }

		return new String(bytesReturn, "ASCII");
	}
	
	/**
	 * Gets the corresponding File object for the given string path.
	 * 
	 * @param p_strPath  The path in ShelfServer format
	 */
	public static ArchiveFile fileForDirectory(final String p_strPath, IUserConfiguration p_userConfig) throws BadPathException {
		String sPath = p_strPath;
		if (sPath == null || sPath.length() == 0) {
			sPath = "/";
		}
		checkPath(sPath);
		if (sPath.startsWith("/")) {
			sPath = sPath.substring(1);
		}
		if (!sPath.endsWith("/") && !sPath.endsWith("!")) {
			sPath = sPath + "/";
		}
		int nFirstSlash = sPath.indexOf('/');
		String sRootName = sPath.substring(0, nFirstSlash);
		String sRoot = ShelfConfiguration.getInstance().getRootPath(sRootName, p_userConfig);
		sPath = sPath.substring(sRootName.length());
		
		StringBuilder sb = new StringBuilder(sPath.length() + sRoot.length() + 10);
		sb.append(sRoot).append(File.separatorChar).append(sPath);
		
		String sResolvedPath = sb.toString();
		sb = null;
		ArchiveFile fDoc = null;
		try {
			fDoc = new ArchiveFile(sResolvedPath);
		} catch (IOException ex) {
			throw new BadPathException(BadPathException.BAD_DNE, sResolvedPath);
		}
		if (!fDoc.exists()) {
			throw new BadPathException(BadPathException.BAD_DNE, fDoc.getAbsolutePath());
		}
		
		if (!fDoc.isDirectory()) {
			throw new BadPathException(BadPathException.BAD_WRONG_KIND, fDoc.getAbsolutePath());
		}

		return fDoc;
	}
	
	/**
	 * Gets the corresponding File object for the given string path.
	 * 
	 * @param p_strPath  The path in ShelfServer format
	 */
	public static ArchiveFile fileForFile(final String p_strPath, IUserConfiguration p_userConfig) throws BadPathException {
		String sPath = p_strPath;
		if (sPath == null || sPath.length() == 0) {
			sPath = "/"; //$NON-NLS-1$
		}
		checkPath(sPath);
		
		if (sPath.startsWith("/")) { //$NON-NLS-1$
			sPath = sPath.substring(1);
		}
		
		int nFirstSlash = sPath.indexOf('/');
		if (nFirstSlash < 0) {
			// no file below a shelf, e.g. an empty path or the shelf alone
			throw new BadPathException(BadPathException.BAD_DNE, p_strPath);
		}
		String sRootName = sPath.substring(0, nFirstSlash);

		String sRoot = ShelfConfiguration.getInstance().getRootPath(sRootName, p_userConfig);
		sPath = sPath.substring(sRootName.length());
		if (sPath.startsWith("/")) { //$NON-NLS-1$
			sPath = sPath.substring(1);
		}

		StringBuilder sb = new StringBuilder(sPath.length() + sRoot.length() + 10);
		sb.append(sRoot).append(File.separatorChar).append(sPath);
		
		String sResolvedPath = sb.toString();
		sb = null;
		ArchiveFile fDoc; 
		
		try {
			fDoc = new ArchiveFile(sResolvedPath);
		} catch (IOException ex) {
			throw new BadPathException(BadPathException.BAD_DNE, sResolvedPath);
		}
		if (!fDoc.exists()) {
			throw new BadPathException(BadPathException.BAD_DNE, fDoc.getAbsolutePath());
		}
		if (fDoc.isDirectory()) {
			throw new BadPathException(BadPathException.BAD_WRONG_KIND, fDoc.getAbsolutePath());
		}
		return fDoc;
	}
}
