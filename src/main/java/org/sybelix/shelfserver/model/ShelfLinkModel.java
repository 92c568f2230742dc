/*
 * Wraps a shelf link file as a directory list item. The archive-file constructor loads URL, Title
 * and Description as java.util.Properties, and writeXml and getMetaData expose them. A read
 * failure is logged and leaves the fields null rather than failing construction.
 */
package org.sybelix.shelfserver.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.sybelix.shelfserver.util.ArchiveFile;
import org.sybelix.shelfserver.util.Closer;
import org.sybelix.shelfserver.util.TagPrinter;

public class ShelfLinkModel extends FileModel {

	private String m_url;
	private String m_name;
	private String m_description;

	public ShelfLinkModel(ArchiveFile f) {
		super(f);

		InputStream is = null;
		try {
			Properties props = new Properties();
			is = f.getInputStream();
			// Properties.load reads the stream as ISO 8859-1, and its keys are case-sensitive, so
			// only exactly "URL", "Title" and "Description" are found.
			props.load(is);
			m_url = props.getProperty("URL");
			m_name = props.getProperty("Title");
			m_description = props.getProperty("Description");
		} catch (IOException ex) {
			getLogger().warn("Error reading Shelf link file: ", ex);
		} finally {
			Closer.close(is);
		}
	}
	
	/**
	 * Builds a link with no backing file and no description.
	 */
	public ShelfLinkModel(String p_name, String p_url) {
		super(null);
		m_name = p_name;
		m_url = p_url;

	}

	public String getContainerTag() {
		return "link";
	}
	
	public String getKind() {
		return "Shelf Server Link";
	}
	
	/**
	 * Each value goes under its own tag inside the link element; idx is the position the caller
	 * gives for the item.
	 */
	public void writeXml(TagPrinter p_tw, int p_index) throws IOException {
		p_tw.print("<" + getContainerTag() + ">");
		p_tw.print("idx", p_index);
		p_tw.print("name", getName(), false);
		p_tw.print("url",  getUrl(), false);
		p_tw.print("kind", getKind(), false);
		p_tw.print("</" + getContainerTag() + ">");
	}

	
	public BookMetadataModel getMetaData() {
		BookMetadataModel mdl = new BookMetadataModel(m_name);
		mdl.setDescription(m_description);
		return mdl;
	}

	public String getName() {
		return m_name;
	}
	
	public String getUrl() {
		return m_url;
	}
}
