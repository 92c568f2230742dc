package org.sybelix.shelfserver.model;

import java.io.IOException;

import org.sybelix.shelfserver.cleansing.finders.advanced.BundleResourceFinder;
import org.sybelix.shelfserver.util.ArchiveFile;
import org.sybelix.shelfserver.util.FileIdentifier;
import org.sybelix.shelfserver.util.FilenameAdjuster;
import org.sybelix.shelfserver.util.TagPrinter;

/**
 * Model for handling archived directories.
 */
public class BundleFileModel extends FileModel {
	/**
	 * Creates a minimal BundleFileModel by giving the ArchiveFile that holds the file 
	 * contents.
	 * @param p_file	an ArchiveFile to back the directory item
	 */
	public BundleFileModel(ArchiveFile p_file) {
		super(p_file);
	}
	
	/**
	 * Also used as the opening and closing tag in writeXml.
	 */
	@Override
	public String getContainerTag() {
		return "bundle";
	}
	
	
	@Override
	public void writeXml(TagPrinter p_tw, int p_index) 
			throws IOException {
		p_tw.print("<" + getContainerTag() + ">");
		p_tw.print("idx", p_index);
		p_tw.print("kind", getKind(), false);
		p_tw.print("name",getName(), false);
		// name carries FileModel's form (slashes as %2F), while save-name is the adjusted filename
		// as is.
		String sSaveName = FilenameAdjuster.adjustFilename(getArchiveFile());
		p_tw.print("save-name", sSaveName, false);
		p_tw.print("<bundle-contents>");
		
		
		// Only entries whose type matches the bundle's own document type are listed.
		final ArchiveFile bfiles[] = getArchiveFile().listFiles(
				FileIdentifier.fileFilterForType(getDocType()), false);  
		
		long bSize = 0;
		for (int ibf=0; ibf<bfiles.length; ibf++) {
			p_tw.print("<bundle-item>");
			
			p_tw.print("item-name", bfiles[ibf].getName(), false);
			p_tw.print("item-size",bfiles[ibf].getSize());
			bSize += bfiles[ibf].getSize();
			
			p_tw.print("</bundle-item>");
		}
		

		p_tw.print("</bundle-contents>");
		
		if (getMetaData() != null)
			getMetaData().writeToXmlStream(p_tw);

		p_tw.print("</" + getContainerTag() + ">");
	}
	

	/**
	 * Not cached. Each call builds a new BundleResourceFinder, and writeXml calls this twice.
	 */
	@Override
	public BookMetadataModel getMetaData() {
		return new BundleResourceFinder(getArchiveFile()).getBookMeta();
	}


}
