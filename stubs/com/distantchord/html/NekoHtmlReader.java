/*
 * Stand-in for the distantchord HTML reader, which no registry serves: a SAX reader that hands
 * every call on to NekoHTML's SAXParser, reporting element names in lower case.
 */
package com.distantchord.html;

import com.distantchord.xml.AbstractXMLReader;

import java.io.IOException;

import org.cyberneko.html.parsers.SAXParser;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class NekoHtmlReader extends AbstractXMLReader {

    private final SAXParser m_parser = new SAXParser();

    public NekoHtmlReader() {
        try {
            m_parser.setProperty("http://cyberneko.org/html/properties/names/elems", "lower");
        } catch (SAXException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public boolean getFeature(String p_name) throws SAXNotRecognizedException, SAXNotSupportedException {
        return m_parser.getFeature(p_name);
    }

    @Override
    public void setFeature(String p_name, boolean p_value) throws SAXNotRecognizedException, SAXNotSupportedException {
        m_parser.setFeature(p_name, p_value);
    }

    @Override
    public Object getProperty(String p_name) throws SAXNotRecognizedException, SAXNotSupportedException {
        return m_parser.getProperty(p_name);
    }

    @Override
    public void setProperty(String p_name, Object p_value) throws SAXNotRecognizedException, SAXNotSupportedException {
        m_parser.setProperty(p_name, p_value);
    }

    @Override
    public void setEntityResolver(EntityResolver p_resolver) {
        m_parser.setEntityResolver(p_resolver);
    }

    @Override
    public EntityResolver getEntityResolver() {
        return m_parser.getEntityResolver();
    }

    @Override
    public void setDTDHandler(DTDHandler p_handler) {
        m_parser.setDTDHandler(p_handler);
    }

    @Override
    public DTDHandler getDTDHandler() {
        return m_parser.getDTDHandler();
    }

    @Override
    public void setContentHandler(ContentHandler p_handler) {
        m_parser.setContentHandler(p_handler);
    }

    @Override
    public ContentHandler getContentHandler() {
        return m_parser.getContentHandler();
    }

    @Override
    public void setErrorHandler(ErrorHandler p_handler) {
        m_parser.setErrorHandler(p_handler);
    }

    @Override
    public ErrorHandler getErrorHandler() {
        return m_parser.getErrorHandler();
    }

    @Override
    public void parse(InputSource p_input) throws IOException, SAXException {
        m_parser.parse(p_input);
    }

    @Override
    public void parse(String p_systemId) throws IOException, SAXException {
        m_parser.parse(p_systemId);
    }
}
