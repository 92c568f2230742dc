package org.yufeng.jchmlib;
import java.util.ArrayList;
// TEMPORARY SKELETON - to be replaced
public class ChmManager {
    public ChmManager(String p_path) { }
    public ArrayList<FileEntry> enumerateFiles() { return new ArrayList<FileEntry>(); }
    public String retrieveFile(FileEntry p_fe) { return null; }
    public byte[] retrieveObject(String p_path) { return null; }
    public String getEncoding() { return "windows-1252"; }
}
