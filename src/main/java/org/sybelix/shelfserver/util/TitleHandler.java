/*
 * Records the text of a title element while a SAX parser runs: startElement opens a buffer,
 * characters appends to it only while it is open, and endElement stores the text and closes the
 * buffer. The other callbacks do nothing. getTitle is read after parsing and returns null if no
 * title element was closed.
 */
package org.sybelix.shelfserver.util;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class TitleHandler implements ContentHandler {

    /**
     * Non-null only between the start and end of a title element, which confines character capture
     * to the title text.
     */
    private StringBuilder m_titleBuilder = null;
    private String m_title;

    public String getTitle() {
        return m_title;
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        
        if (m_titleBuilder != null) {
            m_titleBuilder.append(ch, start, length);
        }

    }

    public void endDocument() throws SAXException {
       
    }

    public void endElement(String p_uri, String p_localName, String qName) throws SAXException {
        
        if ("title".equals(p_localName) && m_titleBuilder!=null) {
            // If several title elements occur, the last one to close wins, because each one
            // overwrites m_title.
            m_title = m_titleBuilder.toString();
            m_titleBuilder = null;
        }

    }

    public void endPrefixMapping(String prefix) throws SAXException {
      
    }

    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        
    }

    public void processingInstruction(String target, String data) throws SAXException {
        
    }

    public void setDocumentLocator(Locator locator) {
       
    }

    public void skippedEntity(String name) throws SAXException {
        
    }

    public void startDocument() throws SAXException {
       
    }

    public void startElement(String p_uri, String p_localName, String qName, Attributes p_attribs) throws SAXException {
        
        if ("title".equals(p_localName)) {
            m_titleBuilder = new StringBuilder();
        }

    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException {
      
    }

}
