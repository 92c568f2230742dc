package org.sybelix.shelfserver.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.commons.vfs.FileObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sybelix.shelfserver.util.ArchiveFile;
import org.sybelix.shelfserver.util.TagPrinter;

/**
 * Data container to hold metadata extracted from individual books or set of books.
 */
public class BookMetadataModel {
	private String m_title;
	private String m_author;
	private String m_identifier;
	private String m_language;
	private String m_date;
	private String m_description;
	private String m_rights;
	
	private String m_cover;
	private String m_thumb;
	
	/**
	 * Logger.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(BookMetadataModel.class);

	
	/*
	 * Search suffixes for sweetener files, ie, thumnails and cover art.
	 */
	private static final String COVER_SUFFIXES[];
	/**
	 * Filled once in the static block below. Order matters, because the first suffix that finds a
	 * file wins.
	 */
	private static final String THUMB_SUFFIXES[];
	static {
		// The cover list comes out as ".jpg", ".cover.jpg", ".png", ".cover.png", ".jpeg",
		// ".cover.jpeg", and the thumb list is the same with ".thumb". Both lists start with plain
		// ".jpg", so cover and thumb can resolve to the same file.
		String extList[] = {".jpg",".png",".jpeg"};
		
		
		final ArrayList<String> arCovers = new ArrayList<String>();
		final ArrayList<String> arThumbs = new ArrayList<String>();
		for (int i=0; i<extList.length; i++) {
			arCovers.add(extList[i]);
			arCovers.add(".cover" + extList[i]);
			
			arThumbs.add(extList[i]);
			arThumbs.add(".thumb" + extList[i]);
		}
		

		COVER_SUFFIXES = arCovers.toArray(new String[0]);
		THUMB_SUFFIXES = arThumbs.toArray(new String[0]);
	}
	
	

	
	/**
	 * Creates a BookMetadataModel object loaded with name/value pairs from the provided properties
	 * object.
	 * @param p_props	the pre-loaded properties object
	 */
	public BookMetadataModel(Properties p_props) {
		// Missing keys become "" rather than null, so every field starts non-null.
		this.setTitle(p_props.getProperty("title", ""));
		this.setAuthor(p_props.getProperty("author", ""));
		this.setIdentifier(p_props.getProperty("identifier", ""));
		this.setLanguage(p_props.getProperty("language", ""));
		this.setDate(p_props.getProperty("date", ""));
		this.setDescription(p_props.getProperty("description", ""));
		this.setRights(p_props.getProperty("rights",""));
		this.setCover(p_props.getProperty("cover", ""));
		this.setThumb(p_props.getProperty("thumb", ""));
	}
		
	
	/**
	 * Sets the property only if the value is not blank.
	 * @param p_props	the properties object
	 * @param p_name	the property name
	 * @param p_sValue	the value
	 */
	private void safeSetProperty(Properties p_props, String p_name, String p_sValue) {
		// Null, empty or whitespace-only values are left out. On the way back, the properties
		// constructor turns them into "".
		if (p_sValue == null || p_sValue.trim().length()<=0)
			return;
		p_props.setProperty(p_name, p_sValue);
	}
	
	
	/**
	 * Returns a representation of the metadata object that can be converted back to a metadata
	 * object via fromPropertiesString().
	 * @return	the string
	 */
	public String toPropertiesString() {
		Properties p = new Properties();
		safeSetProperty(p,"title", m_title);
		safeSetProperty(p,"author", m_author);
		safeSetProperty(p,"identifier",m_identifier);
		safeSetProperty(p,"language",m_language);
		safeSetProperty(p,"date",m_date);
		safeSetProperty(p,"description",m_description);
		safeSetProperty(p,"rights",m_rights); 
		safeSetProperty(p,"cover", m_cover);
		safeSetProperty(p,"thumb", m_thumb);
			
		ByteArrayOutputStream sw = new ByteArrayOutputStream();
		try {
			// The XML declares UTF-8 and the bytes are decoded with UTF-8, so the string agrees
			// with its declaration. Returns null on IOException.
			p.storeToXML(sw, "auto generated book metadata", "UTF-8");
			sw.flush();
			return new String(sw.toByteArray(), "UTF-8");
		} catch (IOException ex) {
			LOGGER.error("Error creating properties string",ex);
			return null;
		}
	}
	
	/**
	 * Converts a metadata string representation from {@link #toPropertiesString()} into a metadata 
	 * object.
	 * @param p_s	the metadata string
	 * @return	the object
	 */
	public static BookMetadataModel fromPropertiesString(String p_s) {
		// Null or empty input yields null rather than an empty model. Malformed XML is logged and
		// also yields null.
		if (p_s == null || p_s.length() == 0)
			return null;
		Properties p = new Properties();
		try {
			// Encoded as UTF-8 to match the declaration written by toPropertiesString.
			p.loadFromXML(new ByteArrayInputStream(p_s.getBytes("UTF-8")));
			return new BookMetadataModel(p);
		} catch (IOException ex) {
			LOGGER.error("Malformed properties",ex);
		}
		return null;
	}
	
	
	/**
	 * Default constructor.
	 */
	public BookMetadataModel() {
		// All fields start as "", never null.
		this("");
	}

	/**
	 * Constructor with title initialisation.
	 * @param p_title	the title.
	 */
	public BookMetadataModel(String p_title) {
		this.setTitle(p_title);
		this.setAuthor("");
		this.setIdentifier("");
		this.setLanguage("");
		this.setDate("");
		this.setDescription("");
		this.setRights("");
		this.setCover("");
		this.setThumb("");
	}

	
	/**
	 * Gets whether the metadata provides useful data for display to the user.
	 * @return <code>true</code> if meaningful, <code>false</code> otherwise.
	 */
	public boolean hasUsefulData() {
		// Identifier, language, date and rights alone do not count as useful. Whitespace-only
		// values count as empty.
		if (		(m_title != null && m_title.trim().length() > 0)
				|| 	(m_description != null && m_description.trim().length() > 0)
				|| 	(m_author != null && m_author.trim().length() > 0) 
				|| (m_cover != null && m_cover.trim().length() > 0)
				|| (m_thumb!= null && m_thumb.trim().length() > 0))
			return true;
		return false;
	}
	
	/**
	 * Writes the meta-data as XML tags.
	 * @param p_tp	the destination XML "stream"
	 */
	public void writeToXmlStream(TagPrinter p_tp) {
		p_tp.print("dc:title", getTitle(), true);
		p_tp.print("dc:author", getAuthor(), true);
		p_tp.print("dc:identifier", getIdentifier(), true);
		p_tp.print("dc:language", getLanguage(), true);
		p_tp.print("dc:date", getDate(), true);
		p_tp.print("dc:description", getDescription(), true);
		p_tp.print("dc:rights", getRights(), true);
		p_tp.print("cover", getCover(), true);
		// A null or empty thumb falls back to the cover. Unlike hasUsefulData, a whitespace-only
		// thumb is kept as is.
		if (m_thumb != null && m_thumb.length() != 0)
			p_tp.print("thumb", getThumb(), true);
		else
			p_tp.print("thumb", getCover(), true);
	}


	/**
	 * Finds and sets cover art and thumbnail art for the book.
	 * @param p_file	the archive file holding the book.
	 */
	public void findArtForFile(ArchiveFile p_file) {
		// Cover first, then thumb. Each field is only overwritten when art is found, so earlier
		// values survive a failed search.
		findCoverArtForFile(p_file);
		findThumbArtForFile(p_file);
	}
	

	/**
	 * Finds and sets cover art for the book.
	 * @param p_file	the archive file holding the book.
	 */
	public void findCoverArtForFile(ArchiveFile p_file) {
		String sArt = findArtForFile(p_file, "cover");
		if (sArt != null)
			setCover(sArt);
	}
	
	/**
	 * Finds and sets thumnail art for the book.
	 * @param p_file	the archive file holding the book.
	 */
	public void findThumbArtForFile(ArchiveFile p_file) {
		String sArt = findArtForFile(p_file, "thumb");
		if (sArt != null)
			setThumb(sArt);
	}
	
	/**
	 * Finds art for the book.
	 * @param p_file	the archive file holding the book.
	 * @param p_type	the type of art (cover or thumb).
	 * @return	the name of the art file, or <code>null</code> if none was found.
	 */
	private String findArtForFile(ArchiveFile p_file, String p_type) {
		String extList[];
		// The type match ignores case. Any other type returns null.
		if ("cover".equalsIgnoreCase(p_type))
			extList = COVER_SUFFIXES;
		else if ("thumb".equalsIgnoreCase(p_type))
			extList = THUMB_SUFFIXES;
		else
			return null;


		// Returns on the first suffix in list order that finds a file.
		for (int i=0; i<extList.length; i++) {
			FileObject fo = p_file.getSuffixedFile(extList[i]);
			if (fo != null) {
			
				// For a directory named "Book" with found base name "x.jpg", the result is
				// "Book/x.jpg". Otherwise it is just "x.jpg".
				if (p_file.isDirectory()) { 
					return p_file.getName() + "/" + fo.getName().getBaseName();
				} else 
					return fo.getName().getBaseName();
			}
		}
		return null;
	}
	
	/**
	 * Gets the title.
	 * @return	the title
	 */
	public String getTitle() {
		return m_title;
	}

	/**
	 * Sets the title.
	 * @param p_title	the title
	 */
	public void setTitle(String p_title) {
		m_title = p_title;
	}

	/**
	 * Gets the author.
	 * @return	the author
	 */
	public String getAuthor() {
		return m_author;
	}

	/**
	 * Sets the author.
	 * @param p_author	the author
	 */
	public void setAuthor(String p_author) {
		m_author = p_author;
	}

	/**
	 * Gets the identifier.
	 * @return	the identifier.
	 */
	public String getIdentifier() {
		return m_identifier;
	}

	/**
	 * Sets the identifier.
	 * @param p_identifier	the identifier
	 */
	public void setIdentifier(String p_identifier) {
		m_identifier = p_identifier;
	}

	/**
	 * Gets the language.
	 * @return	the language
	 */
	public String getLanguage() {
		return m_language;
	}

	/**
	 * Sets the language.
	 * @param p_language	the language
	 */
	public void setLanguage(String p_language) {
		m_language = p_language;
	}

	/**
	 * Gets the date.
	 * @return	the date
	 */
	public String getDate() {
		return m_date;
	}

	/**
	 * Sets the date.
	 * @param p_date	the date
	 */
	public void setDate(String p_date) {
		m_date = p_date;
	}

	/**
	 * Gets the description.
	 * @return	the descriptions.
	 */
	public String getDescription() {
		return m_description;
	}

	/**
	 * Sets the description.
	 * @param p_description	the description
	 */
	public void setDescription(String p_description) {
		m_description = p_description;
	}

	/**
	 * Gets the rights information.
	 * @return	the rights information
	 */
	public String getRights() {
		return m_rights;
	}

	/**
	 * Sets the rights information.
	 * @param p_rights	the rights information.
	 */
	public void setRights(String p_rights) {
		this.m_rights = p_rights;
	}

	/**
	 * Gets the cover art.
	 * @return	the cover url.
	 */
	public String getCover() {
		return m_cover;
	}

	/**
	 * Sets the cover art.
	 * @param p_cover	the URL for the cover art.
	 */
	public void setCover(String p_cover) {
		this.m_cover = p_cover;
	}

	/**
	 * Gets the thumbnail.
	 * @return	the URL for the thumbnail image
	 */
	public String getThumb() {
		return m_thumb;
	}

	/**
	 * Sets the thumbnail image.
	 * @param p_thumb	the URL for the thumbnail image
	 */
	public void setThumb(String p_thumb) {
		this.m_thumb = p_thumb;
	}

	
	/**
	 * Gets whether this file should be listed in response to a particular filter.
	 * @param p_filter	the filter string
	 * @return	<code>true</code> if the file matches, <code>false</code> otherwise.
	 */
	public boolean matchesFilter(String p_filter) {
		// p_filter must not be null. This is a case-insensitive substring test over title, author
		// and description only. An empty filter matches any model with one of those non-null.
		String sFilter = p_filter.toLowerCase();
		
		if (m_title != null && m_title.toLowerCase().contains(sFilter))
			return true;
		if (m_author != null && m_author.toLowerCase().contains(sFilter))
				return true;
		if (m_description!= null && m_description.toLowerCase().contains(sFilter))
			return true;
		
		return false;
	}
	
	@Override
	public String toString() {
		return "BookMetadataModel [m_author=" + m_author + ", m_cover="
				+ m_cover + ", m_date=" + m_date + ", m_description="
				+ m_description + ", m_identifier=" + m_identifier
				+ ", m_language=" + m_language + ", m_rights=" + m_rights
				+ ", m_thumb=" + m_thumb + ", m_title=" + m_title + "]";
	}
	
	
}
