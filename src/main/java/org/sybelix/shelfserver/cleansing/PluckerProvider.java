/*
 * Contract through which content reaches the Plucker: a root URI, readers for each URI, per-URI
 * plain-text and encoding answers, inclusion decisions, queue seeding and book metadata. Extending
 * Closeable means that its resources are released through close.
 */
package org.sybelix.shelfserver.cleansing;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.List;

import org.sybelix.shelfserver.model.BookMetadataModel;
import org.xml.sax.InputSource;

/**
 * Provide content and metadata for the Plucker.
 */
public interface PluckerProvider extends Closeable {

    public URI getRootUri();

    public InputSource getInputSourceForUri(URI p_uri) throws IOException;

    public InputStream getInputStreamForUri(URI p_uri) throws IOException;

    public String getName();

    public boolean isUriPlainText(URI p_uri);

    public String getCharEncodingForUri(URI p_uri);

    public boolean shouldIncludeUri(URI p_uri, boolean p_bIsImage);

    public void populateQueue(List<URI> p_queue);

    public boolean handlesExternalUrls();
    
    public BookMetadataModel getBookMeta();

}
