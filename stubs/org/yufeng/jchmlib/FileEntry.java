/*
 * Stand-in for the jchmlib CHM reader library (org.yufeng.jchmlib), which no registry serves: only
 * the member that ShelfServer calls, written from its callers. The reading itself is handed on to
 * Apache Tika's CHM extractor, see ChmManager.
 */
package org.yufeng.jchmlib;

/**
 * One file stored in a CHM archive.
 */
public class FileEntry {

    /** The entry's path inside the archive, in its stored case, e.g. "/index.htm". */
    public String entryName;
}
