package org.sybelix.shelfserver;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Test helper: reads an uncompressed Plucker document (Palm database header, record list, index
 * record, text, image and metadata records) so tests can check what the encoder wrote.
 */
public final class PdbReader {

    private String m_name;
    private String m_type;
    private String m_creator;
    private int m_homeUid = -1;
    private Charset m_charset = StandardCharsets.ISO_8859_1;
    /** Record uid -> record bytes, in record order (the index record included). */
    private final Map<Integer, byte[]> m_records = new LinkedHashMap<Integer, byte[]>();

    private PdbReader() {
    }

    public static PdbReader read(byte[] p_pdb) {
        PdbReader r = new PdbReader();
        ByteBuffer buf = ByteBuffer.wrap(p_pdb);
        byte[] name = Arrays.copyOf(p_pdb, 32);
        int nLen = 0;
        while (nLen < 32 && name[nLen] != 0) {
            nLen++;
        }
        r.m_name = new String(name, 0, nLen, StandardCharsets.US_ASCII);
        r.m_type = new String(p_pdb, 60, 4, StandardCharsets.US_ASCII);
        r.m_creator = new String(p_pdb, 64, 4, StandardCharsets.US_ASCII);
        int nRecs = buf.getShort(76) & 0xFFFF;
        for (int i = 0; i < nRecs; i++) {
            int nStart = buf.getInt(78 + 8 * i);
            int nEnd = i + 1 < nRecs ? buf.getInt(78 + 8 * (i + 1)) : p_pdb.length;
            byte[] rec = Arrays.copyOfRange(p_pdb, nStart, nEnd);
            r.m_records.put(u16(rec, 0), rec);
        }
        byte[] index = r.m_records.values().iterator().next();
        for (int i = 0; i < u16(index, 4); i++) {
            int nName = u16(index, 6 + 4 * i);
            int nId = u16(index, 8 + 4 * i);
            if (nName == 0) {
                r.m_homeUid = nId;
            } else if (nName == 4) {
                byte[] meta = r.m_records.get(nId);
                // subrecords after the 8-byte header: count, then type, words, data
                int nPos = 10;
                for (int s = 0; s < u16(meta, 8); s++) {
                    if (u16(meta, nPos) == 1 && u16(meta, nPos + 4) == 106) {
                        r.m_charset = StandardCharsets.UTF_8;
                    }
                    nPos += 4 + 2 * u16(meta, nPos + 2);
                }
            }
        }
        return r;
    }

    private static int u16(byte[] p_b, int p_nPos) {
        return ((p_b[p_nPos] & 0xFF) << 8) | (p_b[p_nPos + 1] & 0xFF);
    }

    public String getName() {
        return m_name;
    }

    public String getType() {
        return m_type;
    }

    public String getCreator() {
        return m_creator;
    }

    public int getHomeRecordId() {
        return m_homeUid;
    }

    private static boolean isText(byte[] p_rec) {
        return p_rec.length >= 8 && p_rec[6] == 0 && u16(p_rec, 0) != 1;
    }

    private static boolean isContinued(byte[] p_rec) {
        return (p_rec[7] & 0x01) != 0;
    }

    /** Walks one text record: appends its paragraphs (separated by '\n') and collects page links. */
    private void walk(byte[] p_rec, StringBuilder p_text, List<Integer> p_links) {
        int nParas = u16(p_rec, 2);
        int nPos = 8 + 4 * nParas;
        for (int p = 0; p < nParas; p++) {
            int nEnd = nPos + u16(p_rec, 8 + 4 * p);
            if (p_text.length() > 0) {
                p_text.append('\n');
            }
            int nRun = nPos;
            while (nPos < nEnd) {
                if (p_rec[nPos] != 0) {
                    nPos++;
                    continue;
                }
                p_text.append(new String(p_rec, nRun, nPos - nRun, m_charset));
                int nCode = p_rec[nPos + 1] & 0xFF;
                if (nCode == 0x0A) {
                    p_links.add(u16(p_rec, nPos + 2));
                } else if (nCode == 0x38) {
                    p_text.append('\n');
                }
                nPos += 2 + (nCode & 0x07);
                nRun = nPos;
            }
            p_text.append(new String(p_rec, nRun, nEnd - nRun, m_charset));
            nPos = nEnd;
        }
    }

    /** All text of all text records in record order, paragraphs separated by '\n'. */
    public String getText() {
        StringBuilder sb = new StringBuilder();
        for (byte[] rec : m_records.values()) {
            if (isText(rec)) {
                walk(rec, sb, new ArrayList<Integer>());
            }
        }
        return sb.toString();
    }

    private void walkPage(int p_uid, StringBuilder p_text, List<Integer> p_links) {
        boolean bIn = false;
        for (byte[] rec : m_records.values()) {
            if (u16(rec, 0) == p_uid) {
                bIn = true;
            }
            if (bIn) {
                walk(rec, p_text, p_links);
                if (!isContinued(rec)) {
                    return;
                }
            }
        }
    }

    /** Text of the page with that uid, its continuation records included. */
    public String getPageText(int p_uid) {
        StringBuilder sb = new StringBuilder();
        walkPage(p_uid, sb, new ArrayList<Integer>());
        return sb.toString();
    }

    /** Uids the page (with its continuation records) links to. */
    public List<Integer> getPageLinks(int p_uid) {
        List<Integer> links = new ArrayList<Integer>();
        walkPage(p_uid, new StringBuilder(), links);
        return links;
    }

    /** Image record uid -> stored image bytes. */
    public Map<Integer, byte[]> getImages() {
        Map<Integer, byte[]> ret = new LinkedHashMap<Integer, byte[]>();
        for (byte[] rec : m_records.values()) {
            if (rec[6] == 2 && u16(rec, 0) != 1) {
                ret.put(u16(rec, 0), Arrays.copyOfRange(rec, 8, rec.length));
            }
        }
        return ret;
    }

    /**
     * Uid of the first page (a text record not continuing the one before) whose text contains the
     * string, or null. The home page, which is the table of contents when there is one, is
     * searched last.
     */
    public Integer findPageContaining(String p_s) {
        List<Integer> starts = new ArrayList<Integer>();
        boolean bContinues = false;
        for (byte[] rec : m_records.values()) {
            if (isText(rec)) {
                if (!bContinues && u16(rec, 0) != m_homeUid) {
                    starts.add(u16(rec, 0));
                }
                bContinues = isContinued(rec);
            }
        }
        starts.add(m_homeUid);
        for (Integer uid : starts) {
            if (getPageText(uid).contains(p_s)) {
                return uid;
            }
        }
        return null;
    }
}
