package org.sybelix.shelfserver.util;

/**
 * An enumeration of document types that we can understand
 */
public enum DocumentType
{
    /** An unknown document type */
    UNKNOWN,

    /** A text file */
    PLAIN_TEXT,

    /** An html file */
    PLAIN_HTML,

    /** An fb2 file */
    XSLT_FB2,

    /** An MIME html file */
    MIME_HTML,

    /** A compiled html file */
    COMPILED_HTML,

    /** A LIT file */
    LIT_HTML,

    /** A  RTF HTML FILE */
    RTF_HTML,

    /** An archive file */
    ARCHIVE_FILE,

    /** A StarDict dictionary.  We must pair the dict and idx files */
    STARDICT,

    /** An MS Word file */
    MSWORD,

    /** A PDF file */
    PDF,

    /** An URL file */
    URL,

    /** An EPUB file */
    EPUB,

    /** An information file that is not registered in the thing */
    INFO,

    /** An file that is registered as a reference to a ziped shelf */
    SHELF_LINK,

    /** A streamed document */
    STREAMED
}
