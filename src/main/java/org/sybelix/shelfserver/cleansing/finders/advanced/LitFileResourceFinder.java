package org.sybelix.shelfserver.cleansing.finders.advanced;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.List;

import org.sybelix.shelfserver.cleansing.PluckerProvider;
import org.sybelix.shelfserver.model.BookMetadataModel;
import org.sybelix.shelfserver.util.ArchiveFile;
import org.xml.sax.InputSource;

// TEMPORARY SKELETON - to be replaced
public class LitFileResourceFinder implements PluckerProvider {
    public LitFileResourceFinder(ArchiveFile p_file) throws IOException { throw new IOException("TODO"); }
    public URI getRootUri() { return null; }
    public InputSource getInputSourceForUri(URI p_uri) { return null; }
    public InputStream getInputStreamForUri(URI p_uri) { return null; }
    public String getName() { return null; }
    public boolean isUriPlainText(URI p_uri) { return false; }
    public String getCharEncodingForUri(URI p_uri) { return null; }
    public boolean shouldIncludeUri(URI p_uri, boolean p_b) { return false; }
    public void populateQueue(List<URI> p_queue) { }
    public boolean handlesExternalUrls() { return false; }
    public BookMetadataModel getBookMeta() { return null; }
    public void close() { }
}
