/*
 * Keeps instant books as Internet-shortcut .url files in one folder under the configuration
 * directory, mirrored by a list of InstantBook objects. The sole instance creates the folder and
 * registers it as a configuration root. getBookList fills the list lazily; the add and remove
 * methods change files and list together and read m_bookList directly, so getBookList or
 * loadInstantBooks must run first.
 */
package org.sybelix.shelfserver.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sybelix.shelfserver.ShelfConfiguration;
import org.sybelix.shelfserver.cleansing.finders.minimal.UrlFileResourceFinder;
import org.sybelix.shelfserver.model.InstantBook;

public class UrlFileManager {
    public static final String INSTANTBOOK_ROOT_NAME = "_InstantBooks_";
    /**
     * Built when the class is initialized, so a folder that is a plain file or cannot be created
     * makes the first use of the class fail.
     */
    private static final UrlFileManager s_instance = new UrlFileManager();
    private String m_instantBooksDir = null;
    private static final Logger s_logger = LoggerFactory
            .getLogger(UrlFileManager.class);
    private ArrayList<InstantBook> m_bookList = null;

    private UrlFileManager() {
        m_instantBooksDir = ShelfConfiguration.CONFIG_DIR + File.separatorChar + INSTANTBOOK_ROOT_NAME;

        File ibd = new File(m_instantBooksDir);
        if (ibd.exists() && !ibd.isDirectory()) {
            throw new RuntimeException("InstantBooks folder name exists, but it's a regular file, not a folder at "
                    + m_instantBooksDir);
        } else if (!ibd.exists() && !ibd.mkdirs()) {
            throw new RuntimeException("There was an error creating the InstantBooks folder at "
                    + m_instantBooksDir);
        }

        ShelfConfiguration cfg = ShelfConfiguration.getInstance();
        if (!cfg.hasRoot(INSTANTBOOK_ROOT_NAME)) {
            cfg.addRoot(INSTANTBOOK_ROOT_NAME, m_instantBooksDir);
        }

    }

    public static UrlFileManager getInstance() {
        return s_instance;
    }

    public InstantBook createInstantBook(String p_sName, String p_sUrl)
            throws IOException {

        // Each run of characters other than letters, digits, underscore and hyphen becomes one
        // underscore, so "My Book!" gives "My_Book_"; only an empty name gives an empty result,
        // since even blanks become "_".
        String sName = p_sName.replaceAll("[^A-Za-z0-9_-]+", "_").trim();
        final String sTitle;

        if (sName.length() == 0) {
            // The page title is fetched, and its disallowed characters are dropped to form the
            // file name, while the unmodified title is kept as the title; a title with no allowed
            // characters gives the file name ".url".
            UrlFileResourceFinder ufrf = new UrlFileResourceFinder(p_sUrl, "");
            sTitle = ufrf.readDocumentTitle();
            sName = sTitle.replaceAll("[^A-Za-z0-9_-]+", "").trim();
        } else {
            sTitle = p_sName.trim();
        }

        File urlFile = new File(m_instantBooksDir
                + File.separatorChar + sName + ".url");

        Writer w = null;
        try {
            int nCount = 1;
            // Tries name_1.url up to name_999.url; if all of those exist, name_999.url is the one
            // written.
            while (urlFile.exists() && nCount < 1000) {
                urlFile = new File(m_instantBooksDir + File.separatorChar
                        + sName + "_" + nCount + ".url");
                nCount++;
            }
            s_logger.info("Creating URL file " + urlFile.getName());

            w = new OutputStreamWriter(new FileOutputStream(urlFile), "utf-8");

            // Writes an [InternetShortcut] section with URL and Title keys in UTF-8, each line
            // ending in CR LF (0x0d 0x0a).
            w.write("[InternetShortcut]");
            w.write(0x0d);
            w.write(0x0a);
            w.write("URL=");
            w.write(p_sUrl);
            w.write(0x0d);
            w.write(0x0a);
            w.write("Title=");
            w.write(sTitle);
            w.write(0x0d);
            w.write(0x0a);
        } finally {
            Closer.close(w);
        }

         return new InstantBook(urlFile, p_sUrl, sTitle);
    }

    public List<InstantBook> getBookList() {
        if (m_bookList == null) {
            m_bookList = new ArrayList<InstantBook>();
            loadInstantBooks();
        }
        return m_bookList;
    }

    public void addInstantBook(InstantBook p_book) throws IOException {

        // Always writes a new file under a free name, so adding a book whose file is already
        // present gives a second file.
        InstantBook b = createInstantBook(p_book.getTitle(),
                p_book.getUrl());
        m_bookList.add(b);
    }

    public void loadInstantBooks() {
        File fBookDir = new File(m_instantBooksDir);
        File[] list = fBookDir.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File p_dir, String p_name) {
                return p_name.endsWith(".url");
            }
        });

        ArrayList<InstantBook> ret = new ArrayList<InstantBook>(list.length);

        for (File f : list) {
            try {
                InstantBook b = InstantBook.readFile(f);
                ret.add(b);
            } catch (IOException ex) {
                // An unreadable file is logged and skipped, so the list may hold fewer books than
                // the folder has .url files.
                s_logger.warn("Error reading InstantBook file at " + f.getAbsolutePath(), ex);
            }
        }
        // Replaces the list object, so a list returned earlier by getBookList no longer reflects
        // later changes.
        m_bookList = ret;
    }

    public void removeInstantBook(InstantBook p_book) {
        boolean bDeletedOne = false;

        File f = p_book.getBookFile();
        if (f != null) {
            bDeletedOne = true;
            if (! f.delete()) {
                s_logger.info("Failed to delete InstantBook file at " + f.getAbsolutePath());
            }
        }

        // Every equal entry is removed and its file deleted; a failed delete here is logged only
        // when p_book carried no file of its own.
        for (Iterator<InstantBook> it = m_bookList.iterator(); it.hasNext();) {
            InstantBook b = it.next();
            if (b.equals(p_book)) {
                f = b.getBookFile();
                if (f != null
                        && !f.delete() && (!bDeletedOne)) {
                    s_logger.info("Failed to delete InstantBook file at " + f.getAbsolutePath());
                }
                it.remove();
            }
        }
    }

    // Rows are indexes into the current book list
    //
    public void removeInstantBooks(int[] rows) {
        // Rows are turned into books before anything is removed, because each removal shifts later
        // indexes; for rows {0,1} on [A,B,C], removing by position would drop A and C.
        ArrayList<InstantBook> remList = new ArrayList<InstantBook>(
                rows.length);
        for (int i = 0; i < rows.length; i++) {
            remList.add(m_bookList.get(rows[i]));
        }

        for (int i = 0; i < remList.size(); i++) {
            final InstantBook b = remList.get(i);
            File f = b.getBookFile();
            if (f != null && !f.delete()) {
                s_logger.info("Failed to delete InstantBook file at " + f.getAbsolutePath());
            }

            m_bookList.remove(b);
        }

    }
}
