/*
 * Stand-in for the distantchord XML library, which no registry serves: the abstract SAX reader
 * type that ShelfServer's HTML reading is declared against.
 */
package com.distantchord.xml;

import org.xml.sax.XMLReader;

/** A SAX XMLReader that subclasses implement over a concrete parser. */
public abstract class AbstractXMLReader implements XMLReader {
}
