package org.sybelix.shelfserver.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.vfs.FileFilter;
import org.sybelix.shelfserver.cleansing.ContentProcessor;
import org.sybelix.shelfserver.cleansing.finders.minimal.StreamResourceFinder;
import org.sybelix.shelfserver.servlets.RequestConstants;

/**
 * Contains several utility methods for identifying the type of a file object.
 */
public abstract class FileIdentifier {
	public static final ThreadLocal<Integer> SERVER_PROTOCOL_VERSION = new ThreadLocal<Integer>();
	
	private static final String[] MOVIE_EXTENSIONS = new String[] {
		"mov", "mp4", "m4v", "mpv", "3gp", "wav", "mp3", "aif", "aiff", "aac", "m4a"
	};
	private static final String[] IMAGE_EXTENSIONS = new String[] {
		"jpg","jpeg","gif","png","bmp","tif","tiff"
	};
	private static final String[] STARDICT_FILES = new String[] {
		"dict", "dz", "idx", "ifo"
	};
	
	// A '*' in a magic value matches any byte
	private static final byte[][] OKAY_MAGIC = new byte[][] { 
		"TEXt****".getBytes(), "DataPlkr".getBytes(), "BOOKMOBI".getBytes()
	};
	private static final String[] MAGIC_NAMES = new String[] {
		"PalmDoc", "Plucker", "MobiPocket"
	};
	
	public static DocumentType identifyFile(ArchiveFile p_file) {
		return identifyFile(p_file, false);
	}
	
	
	/**
	 * Returns false for files that shouldn't be embedded inside a "binary book"
	 * type of file, and for files without an extension.
	 * 
	 * Movies, for instance.
	 */
	public static boolean isFileEmbeddable(ArchiveFile p_file) {
		String sName = p_file.getName();
		String[] sParts = sName.split("\\."); //$NON-NLS-1$
		if (sParts.length < 2 || sParts[0].length() == 0) {
			return false;
		}
		String sExt = sParts[sParts.length - 1].toLowerCase().trim();
		for (int i = 0; i < MOVIE_EXTENSIONS.length; i++) {
			if (MOVIE_EXTENSIONS[i].equals(sExt)) {
				return false;
			}
		}
		
		return true;
	}


	public static DocumentType identifyFile(ArchiveFile p_file, boolean p_bSkipContents) {
		if (p_file.getDocumentType() != null) { // Already set, let's just return this...
			return p_file.getDocumentType();
		}
		
		DocumentType dtRet = null;
		String sName = p_file.getName();
		String[] sParts = sName.split("\\."); //$NON-NLS-1$
		if (p_file.isDirectory()) {
			if (isStardictBundle(p_file)) {
				dtRet = DocumentType.STARDICT;
			} else {
				dtRet = DocumentType.UNKNOWN;
			}
		} else if (sParts.length >= 2 && sParts[0].length() != 0) {
			String sExt = sParts[sParts.length - 1].toLowerCase().trim();
			String sSecondExt = ""; //$NON-NLS-1$
			if (sParts.length - 2 > 0) {
				sSecondExt = sParts[sParts.length - 2].toLowerCase().trim();
			}
			
			if ("gz".equals(sExt) || "bz2".equals(sExt)) { //$NON-NLS-1$ //$NON-NLS-2$
				// This is a .tgz, .tbz, .tbz2, tar.gz, or tar.bz2
				if (!isSupportedArchiveFile(sSecondExt)) {
					sExt = sSecondExt;
				}
			}
			if ("html".equals(sExt) || "htm".equals(sExt)) { //$NON-NLS-1$ //$NON-NLS-2$
				dtRet = DocumentType.PLAIN_HTML;
			} else if ("sslink".equals(sExt)) { //$NON-NLS-1$
				dtRet = DocumentType.SHELF_LINK;
			} else if ("url".equals(sExt)) { //$NON-NLS-1$
				dtRet = DocumentType.URL;
			} else if ("info".equals(sExt)) { //$NON-NLS-1$
				dtRet = DocumentType.INFO;
			} else if ("lit".equals(sExt)) {
				dtRet = DocumentType.LIT_HTML;
			} else if ("pdf".equals(sExt)) { //$NON-NLS-1$
				dtRet = DocumentType.PDF;
			} else if ("mht".equals(sExt)) {
				dtRet = DocumentType.MIME_HTML;
			} else if ("rtf".equals(sExt)) { //$NON-NLS-1$
				dtRet = DocumentType.RTF_HTML;
			} else if ("doc".equals(sExt)) { //$NON-NLS-1$
				dtRet = DocumentType.MSWORD;
			} else if ("chm".equals(sExt)) { //$NON-NLS-1$
				dtRet = DocumentType.COMPILED_HTML;
			} else if ("txt".equals(sExt)) { //$NON-NLS-1$
				dtRet = DocumentType.PLAIN_TEXT;
			} else if ("fb2".equals(sExt)) { //$NON-NLS-1$
				dtRet = DocumentType.XSLT_FB2;
			} else if ("mobi".equals(sExt)) { //$NON-NLS-1$
				dtRet = DocumentType.STREAMED;
			} else if ("epub".equals(sExt)) { //$NON-NLS-1$
				Integer ver = SERVER_PROTOCOL_VERSION.get();
				if (ver != null && ver.intValue() >= RequestConstants.PROT_EPUB_VERSION) {
					return DocumentType.STREAMED;
				}
				dtRet = DocumentType.EPUB;
			} else if (("pdb".equals(sExt) || "prc".equals(sExt)) &&  //$NON-NLS-1$ //$NON-NLS-2$
					isSupportedPalmMagic(p_file)) { 
				dtRet = DocumentType.STREAMED;
			} else if (isMovieExtension(sExt) || isImageExtension(sExt) || isStardictExtension(sExt)) {
				dtRet = DocumentType.STREAMED;
			} else if (isSupportedArchiveFile(sName)) {
				dtRet = DocumentType.ARCHIVE_FILE;
			} else {
				dtRet = DocumentType.UNKNOWN;
			}
			
		} else {
			dtRet = DocumentType.UNKNOWN;
		}
		if (dtRet != DocumentType.UNKNOWN || !p_bSkipContents) {
			p_file.setDocumentType(dtRet);
		}
		
		return dtRet;
	}
	
	/**
	 * Identifies the type of the file in a human-readable format.
	 */
	public static String identifyFileHumanReadable(ArchiveFile p_file, boolean p_bSkipContents) {
		if (p_file.getHumanDocumentType() != null) { // Already set, let's just return this...
			return p_file.getHumanDocumentType();
		}
		
		String sRet = null;
		String sName = p_file.getName();
		String[] sParts = sName.split("\\."); //$NON-NLS-1$
		if (p_file.isDirectory()) {
			if (isStardictBundle(p_file)) {
				sRet = "StarDict Dictionary";
			}
		} else if (sParts.length >= 2 && sParts[0].length() != 0) {
			String sExt = sParts[sParts.length - 1].toLowerCase().trim();
			if ("html".equals(sExt) || "htm".equals(sExt)) { //$NON-NLS-1$ //$NON-NLS-2$
				sRet = "HTML";
			} else if ("sslink".equals(sExt)) { //$NON-NLS-1$
				sRet = "ShelfServer Link";
			} else if ("url".equals(sExt)) { //$NON-NLS-1$
				sRet = "Web Link";
			} else if ("info".equals(sExt)) { //$NON-NLS-1$
				sRet = "Information";
			} else if ("pdf".equals(sExt)) { //$NON-NLS-1$
				sRet = "Portable Document Format (PDF)";
			} else if ("mht".equals(sExt)) {
				sRet = "Microsoft Html Archive (MHT)";
			} else if ("rtf".equals(sExt)) { //$NON-NLS-1$
				sRet = "Rich Text Format (RTF)";
			} else if ("doc".equals(sExt)) { //$NON-NLS-1$
				sRet = "Microsoft Word Document (DOC)";
			} else if (isSupportedArchiveFile(sName)) {
				sRet = "Archive File (ZIP)";
			} else if ("chm".equals(sExt)) { //$NON-NLS-1$
				sRet = "Microsoft Compiled HTML (CHM)";
			} else if ("txt".equals(sExt)) { //$NON-NLS-1$
				sRet = "Plain Text";
			} else if ("fb2".equals(sExt)) { //$NON-NLS-1$
				sRet = "Fiction Book 2 (FB2)";
			} else if ("mobi".equals(sExt)) { //$NON-NLS-1$
				sRet = "MobiPocket Palm Document";
			} else if ("epub".equals(sExt)) { //$NON-NLS-1$
				sRet = "ePub";
			} else if ("pdb".equals(sExt) || "prc".equals(sExt)) { //$NON-NLS-1$ //$NON-NLS-2$
				byte[] magic = readPalmMagic(p_file);
				sRet = humanNameForMagic(magic) + " Palm Document";
			} else if (isStardictExtension(sExt)) {
				sRet = "StarDict Dictionary";
			} else if (isMovieExtension(sExt)) {
				sRet = sExt + " Multimedia File";
			} else if (isImageExtension(sExt)) {
				sRet = sExt + " Image";
			} else {
				sRet = "Unknown";
			}
		} else {
			sRet = "Unknown";
		}
		if (!"Unknown".equals(sRet) || !p_bSkipContents) {
			p_file.setHumanDocumentType(sRet);
		}
		
		return sRet;
	}
	
	/**
	 * Is this extension a movie?
	 */
	public static boolean isMovieExtension(String p_sExt) {
		String sExt = p_sExt.toLowerCase();
		for (int i = 0; i < MOVIE_EXTENSIONS.length; i++) {
			if (MOVIE_EXTENSIONS[i].equals(sExt)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Is this extension an image?
	 */
	public static boolean isImageExtension(String p_sExt) {
		String sExt = p_sExt.toLowerCase();
		for (int i = 0; i < IMAGE_EXTENSIONS.length; i++) {
			if (IMAGE_EXTENSIONS[i].equals(sExt)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Is this extension a Stardict File type?
	 */
	public static boolean isStardictExtension(String p_sExt) {
		String sExt = p_sExt.toLowerCase();
		for (int i = 0; i < STARDICT_FILES.length; i++) {
			if (STARDICT_FILES[i].equals(sExt)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the magic bytes from a Palm file, or null if any I/O error occurred, or the file is
	 * too short to hold them.
	 */
	private static byte[] readPalmMagic(ArchiveFile p_file) {
		InputStream fis = null;
		byte[] magic = new byte[8];
		try {
			fis = p_file.getInputStream();
			if (fis == null) {
				throw new IOException("Couldn't open " + p_file);
			}
			if (fis.skip(0x3c) != 0x3c) {
				throw new IOException("File too short");
			}
			if (fis.read(magic) != 8) {
				throw new IOException("File too short");
			}
		} catch (IOException ex) {
			return null;
		} finally {
			Closer.close(fis);
		}
		
		return magic;
	}
	
	private static boolean isSupportedPalmMagic(byte[] p_magic) {
		if (p_magic == null) {
			return false;
		}
		boolean bMatches = false;
		for (int i = 0; i < OKAY_MAGIC.length; i++) {
			byte[] b = OKAY_MAGIC[i];
			bMatches = true;
			for (int j = 0; j < b.length; j++) {
				if (b[j] != p_magic[j]) {
					if ('*' != b[j]) {
						bMatches = false;
						break;
					}
				}
			}
			if (bMatches) {
				return bMatches;
			}
		}
		return bMatches;
	}
	
	private static boolean isSupportedPalmMagic(final ArchiveFile p_file) {
		return isSupportedPalmMagic(readPalmMagic(p_file));
	}
	
	private static String humanNameForMagic(byte[] p_magic) {
		for (int i = 0; i < OKAY_MAGIC.length; i++) {
			// a '*' in the magic matches any byte, as in isSupportedPalmMagic
			if (p_magic != null && new String(p_magic, StandardCharsets.ISO_8859_1)
					.matches("(?s)" + new String(OKAY_MAGIC[i], StandardCharsets.ISO_8859_1).replace('*', '.'))) {
				return MAGIC_NAMES[i];
			}
		}
		return "Unknown";
	}
	
	/**
	 * Does this type of file make up a bundle?  A StarDict bundle, for example, is
	 * one that contains 3 different files.
	 */
	public static boolean isBundleType(final DocumentType p_type) {
		return p_type == DocumentType.STARDICT;
	}
	
	/**
	 * Checks what types of files are contained within this directory to see whether a StarDict file can be
	 * formed out of it.
	 * @param p_file  A ArchiveFile corresponding to a directory.
	 */
	public static boolean isStardictBundle(final ArchiveFile p_file) {
		if (!p_file.isDirectory()) {
			return false;
		}
		
		String sName = p_file.getName();
		String[] sParts = sName.split("\\."); //$NON-NLS-1$
		if (sParts.length >= 2 && sParts[0].length() > 0) {
			// We trust the user if this directory is named "somename.dict" -- assume it's a stardict dictionary
			String sExt = sParts[sParts.length - 1].toLowerCase().trim();
			if ("dict".equals(sExt)) { //$NON-NLS-1$
				return true;
			}
		}
		ArchiveFile[] files = p_file.listFiles(new StardictFilesFilter(), false);
		if (files == null || files.length < 3) {
			return false;
		}
		boolean bHasIdx = false;
		boolean bHasDict = false;
		boolean bHasIfo = false;
		String sBaseName = null;
		for (int i = 0; i < files.length; i++) {
			String[] sItemParts = files[i].getName().split("\\."); //$NON-NLS-1$
			if (sItemParts.length < 2 || sItemParts[0].length() == 0) {
				continue;
			}
			String sItemExt = sItemParts[sItemParts.length - 1].toLowerCase().trim();
			// The base name is checked first, so a file of another dictionary sets no flag. The
			// filter passes StarDict extensions only.
			if (sBaseName == null) {
				sBaseName = sItemParts[0];
			} else if (!sBaseName.equals(sItemParts[0])) {
				// Hmm, no, then... There are multiple files in here...
				break;
			}
			if ("dz".equals(sItemExt) || "dict".equals(sItemExt)) { //$NON-NLS-1$ //$NON-NLS-2$
				bHasDict = true;
			} else if ("ifo".equals(sItemExt)) { //$NON-NLS-1$
				bHasIfo = true;
			} else if ("idx".equals(sItemExt)) { //$NON-NLS-1$
				bHasIdx = true;
			} else {
				continue;
			}
		}
		if (bHasIdx && bHasDict && bHasIfo) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * True only if this type of compressed file is supported.
	 * 
	 * @param p_sName  The name of the file, ending with an extension
	 */
	public static boolean isSupportedArchiveFile(final String p_sName) {
		String[] sParts = p_sName.split("\\."); //$NON-NLS-1$
		if (sParts.length<2 || sParts[0].length() == 0) {
			return false;
		}

		String sExt = sParts[sParts.length - 1].toLowerCase().trim();
		if ("zip".equals(sExt) || //$NON-NLS-1$
			"bz2".equals(sExt) || //$NON-NLS-1$
			"gz".equals(sExt) || //$NON-NLS-1$
			"tgz".equals(sExt) || //$NON-NLS-1$
			"tbz".equals(sExt) ||
			"tbz2".equals(sExt)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Determines the appropriate Mime type for a given file.
	 */
	public static String mimeTypeForFile(final ArchiveFile p_file) {
		String sName = p_file.getName();
		String[] sParts = sName.split("\\."); //$NON-NLS-1$
		String sMimeType = "application/octet-stream"; //$NON-NLS-1$
		if (sParts.length<2 || sParts[0].length() == 0) {
			return sMimeType;
		}
		String sExt = sParts[sParts.length - 1].toLowerCase().trim();
		if ("jpg".equals(sExt) || "jpeg".equals(sExt) || "jfif".equals(sExt)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			sMimeType = "image/jpeg"; //$NON-NLS-1$
		} else if ("gif".equals(sExt)) { //$NON-NLS-1$
			sMimeType = "image/gif"; //$NON-NLS-1$
		} else if ("png".equals(sExt)) { //$NON-NLS-1$
			sMimeType = "image/png"; //$NON-NLS-1$
		} else if ("html".equals(sExt) || "htm".equals(sExt)) { //$NON-NLS-1$ //$NON-NLS-2$
			sMimeType = "text/html"; //$NON-NLS-1$
		} else if ("txt".equals(sExt) || "info".equals(sExt)) { //$NON-NLS-1$ //$NON-NLS-2$
			sMimeType = "text/plain"; //$NON-NLS-1$
		}
		return sMimeType;
	}
	
	public static FileFilter fileFilterForType(DocumentType p_type) {
		switch (p_type) {
			case STARDICT:
				return new StardictFilesFilter();
			default:
				return null;
		}
	}
	
	/**
	 * Returns the extension to use for the file's type:
	 * <ul>
	 * <li>'.dict' for StarDict bundles</li>
	 * <li>'.txt' for info files</li>
	 * <li>null for streamed content</li>
	 * <li>'.pdb' for everything else</li>
	 * </ul>
	 */
	public static String adjustedExtension(ArchiveFile p_file) {
		DocumentType docType = identifyFile(p_file, true);
		switch (docType) {
			case STARDICT:
				return ".dict";
			case INFO:
				return ".txt";
			case STREAMED:
				return null;
			default:
				return ".pdb";
		}
	}
	
	public static ContentProcessor resourceFinderForFile(ArchiveFile p_file) throws IOException {
		DocumentType docType = identifyFile(p_file, true);
		switch (docType) {
			case STREAMED:
				return new StreamResourceFinder(p_file);
			default:
				throw new IOException("No resource finder is available for the given file type."); //$NON-NLS-1$
		}
	}
}
