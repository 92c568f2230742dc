/*
 * Stand-in for the jchmlib CHM reader library (org.yufeng.jchmlib), which no registry serves: only
 * the members that ShelfServer calls, written from its callers. Directory reading and LZX
 * decompression are handed on to Apache Tika's ChmExtractor.
 */
package org.yufeng.jchmlib;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.tika.exception.TikaException;
import org.apache.tika.parser.microsoft.chm.ChmExtractor;
import org.apache.tika.parser.microsoft.chm.DirectoryListingEntry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the files stored in a CHM archive. The whole archive is read into memory when it is
 * opened.
 */
public class ChmManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChmManager.class.getName());

    /** Offset of the 4-byte little-endian Windows language id (LCID) in the ITSF header. */
    private static final int ITSF_LANGID_OFFSET = 0x14;

    private static final String DEFAULT_ENCODING = "windows-1252";

    private final ChmExtractor m_extractor;

    private final String m_encoding;

    /** Content entries by lower-cased name, for lookups that ignore case. */
    private final Map<String, DirectoryListingEntry> m_entries = new HashMap<String, DirectoryListingEntry>();

    private final ArrayList<FileEntry> m_files = new ArrayList<FileEntry>();

    /**
     * Opens the CHM file at p_path.
     *
     * @param p_path the path of the .chm file
     * @throws IOException when the file can't be read or is no CHM archive
     */
    public ChmManager(String p_path) throws IOException {
        final byte[] data = Files.readAllBytes(new File(p_path).toPath());
        try {
            m_extractor = new ChmExtractor(new ByteArrayInputStream(data));
        } catch (TikaException | RuntimeException ex) {
            // Tika meets some damage with unchecked exceptions, e.g. a file shorter than a header.
            throw new IOException("Not a readable CHM file: " + p_path, ex);
        }
        m_encoding = encodingForLcid(readLcid(data));

        // Content files only: directories end in "/", and "::" names, "/#" and "/$" names are
        // the archive's own bookkeeping.
        for (DirectoryListingEntry dle : m_extractor.getChmDirList().getDirectoryListingEntryList()) {
            final String sName = dle.getName();
            if (!sName.startsWith("/") || sName.endsWith("/") || sName.startsWith("/#")
                    || sName.startsWith("/$")) {
                continue;
            }
            final FileEntry fe = new FileEntry();
            fe.entryName = sName;
            m_files.add(fe);
            m_entries.put(sName.toLowerCase(), dle);
        }
    }

    /**
     * Gets the content files of the archive in directory order.
     *
     * @return the entries; the list is the manager's own
     */
    public ArrayList<FileEntry> enumerateFiles() {
        return m_files;
    }

    /**
     * Reads an entry as text in the archive's encoding.
     *
     * @param p_fe an entry from enumerateFiles()
     * @return the text, or <code>null</code> when there is no such entry
     */
    public String retrieveFile(FileEntry p_fe) {
        final byte[] data = retrieveObject(p_fe.entryName);
        if (data == null) {
            return null;
        }
        try {
            return new String(data, m_encoding);
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Reads an entry's bytes. The name is matched without regard to case, as CHM names are.
     *
     * @param p_path the entry's path, e.g. "/index.htm"
     * @return the bytes, or <code>null</code> when there is no such entry or it can't be read
     */
    public byte[] retrieveObject(String p_path) {
        final DirectoryListingEntry dle = m_entries.get(p_path.toLowerCase());
        if (dle == null) {
            return null;
        }
        try {
            return m_extractor.extractChmEntry(dle);
        } catch (TikaException ex) {
            LOGGER.warn("Couldn't extract CHM entry " + p_path + ": " + ex.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Gets the charset of the archive's HTML: the Windows code page of the language named in the
     * ITSF header, windows-1252 where the language is unknown.
     *
     * @return a charset name
     */
    public String getEncoding() {
        return m_encoding;
    }

    private static int readLcid(byte[] p_data) {
        if (p_data.length < ITSF_LANGID_OFFSET + 4) {
            return 0;
        }
        return (p_data[ITSF_LANGID_OFFSET] & 0xFF)
                | (p_data[ITSF_LANGID_OFFSET + 1] & 0xFF) << 8
                | (p_data[ITSF_LANGID_OFFSET + 2] & 0xFF) << 16
                | (p_data[ITSF_LANGID_OFFSET + 3] & 0xFF) << 24;
    }

    /**
     * Maps a Windows LCID to the ANSI code page Windows uses for that language. The primary
     * language is the low 10 bits; the sublanguage picks the script where a language has two.
     */
    private static String encodingForLcid(int p_lcid) {
        switch (p_lcid & 0x3FF) {
        case 0x05: case 0x0E: case 0x15: case 0x18: case 0x1B: case 0x1C: case 0x24:
            return "windows-1250";
        case 0x1A: // Croatian, Bosnian, Serbian: Latin or Cyrillic
            if (p_lcid == 0x0C1A || p_lcid == 0x1C1A || p_lcid == 0x201A || p_lcid == 0x281A
                    || p_lcid == 0x301A) {
                return "windows-1251";
            }
            return "windows-1250";
        case 0x02: case 0x19: case 0x22: case 0x23: case 0x28: case 0x2F: case 0x3F: case 0x40:
        case 0x44: case 0x50:
            return "windows-1251";
        case 0x08:
            return "windows-1253";
        case 0x1F:
            return "windows-1254";
        case 0x2C: case 0x43: // Azeri, Uzbek: Latin or Cyrillic
            return (p_lcid >> 10) == 2 ? "windows-1251" : "windows-1254";
        case 0x0D:
            return "windows-1255";
        case 0x01: case 0x20: case 0x29: case 0x8C:
            return "windows-1256";
        case 0x25: case 0x26: case 0x27:
            return "windows-1257";
        case 0x2A:
            return "windows-1258";
        case 0x1E:
            return "x-windows-874";
        case 0x11:
            return "windows-31j";
        case 0x12:
            return "x-windows-949";
        case 0x04: // Chinese: simplified for the PRC and Singapore, else traditional
            return p_lcid == 0x0804 || p_lcid == 0x1004 || p_lcid == 0x0004 ? "GBK" : "x-windows-950";
        default:
            return DEFAULT_ENCODING;
        }
    }
}
