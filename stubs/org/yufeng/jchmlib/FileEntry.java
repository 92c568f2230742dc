package org.yufeng.jchmlib;
// TEMPORARY SKELETON - to be replaced
public class FileEntry { public String entryName; }
