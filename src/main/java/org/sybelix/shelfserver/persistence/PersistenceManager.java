/*
 * Keeps a SQLite table, reached through a Proxool JDBC URL, that caches each file's metadata as a
 * properties string keyed by absolute path and grouped by parent folder. The single eager instance
 * creates the table once. getCachedMetadata later copies stored metadata onto freshly listed files
 * and can prune rows for vanished files, and saveCachedMetadata inserts or updates one row. The
 * cache methods return at once in minimal mode, and SQL errors are logged rather than thrown.
 */
package org.sybelix.shelfserver.persistence;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sybelix.shelfserver.ShelfConfiguration;
import org.sybelix.shelfserver.model.BookMetadataModel;
import org.sybelix.shelfserver.util.ArchiveFile;
import org.sybelix.shelfserver.util.Closer;

public final class PersistenceManager {

	private static final Logger LOGGER =
			LoggerFactory.getLogger(PersistenceManager.class);
	
	private static final PersistenceManager INSTANCE = 
			new PersistenceManager();
	
	/**
	 * Stays null when minimal mode is on or when either driver class fails to load.
	 */
	private String m_connString;

	public static PersistenceManager getInstance() {
		return INSTANCE;
	}
	
	private PersistenceManager() {

		if (!ShelfConfiguration.s_bMinimal) {
			Connection c = null;
			Statement s = null;

			try {
				Class.forName("org.sqlite.JDBC");
				Class.forName("org.logicalcobwebs.proxool.ProxoolDriver");

				m_connString = "proxool.cache:org.sqlite.JDBC:jdbc:sqlite:" + 
						ShelfConfiguration.getInstance().getCacheLocation();
				
				c = DriverManager.getConnection(m_connString);
				s = c.createStatement();
				// The columns are untyped, and path is the primary key, so each file has at most
				// one row.
				s.execute("CREATE TABLE IF NOT EXISTS files (path NOT NULL PRIMARY KEY, parent, metadata)");
			} catch (SQLException ex) {
				LOGGER.error("Error creating cache tables. ", ex);
			} catch (ClassNotFoundException ex) {
				LOGGER.error("Couldn't load database driver for persistence caching.  Will proceed without cache");
			} finally {
				Closer.close(s);
				Closer.close(c);
			}
		}
	}
	
	private Connection getConnection() throws SQLException {
		return DriverManager.getConnection(m_connString);
	}
	
	/**
	 * Uses one connection for the lookup and for any deletes. Each listed file that indexOf finds
	 * among the cached rows, through ArchiveFile's equals, gets that row's metadata, and the row
	 * is dropped from dbList, so what remains are rows with no live file. Example: cached a, b, c
	 * and listed a, c leave b. Row b is deleted only when p_bEntireList says the list is the
	 * folder's full contents; otherwise a partial list would wipe rows for files that still exist.
	 */
	public void getCachedMetadata(ArchiveFile p_parent, List<ArchiveFile> p_files, boolean p_bEntireList) {

		if (ShelfConfiguration.s_bMinimal) return;
		
		Connection c = null;
		
		try {
			c = getConnection();
			List<ArchiveFile> dbList = getContentsUnderFolder(p_parent, c);
			if (dbList == null) return;
			for (int i=0;i < p_files.size(); i++) {
				ArchiveFile newF = p_files.get(i);
				int idx = dbList.indexOf(newF);
				if (idx >= 0) {
					ArchiveFile cachedF = dbList.get(idx);
					newF.setCachedMetadata(cachedF.getCachedMetadata());
					dbList.remove(idx);
				}
			}

			if (p_bEntireList) {
				for (ArchiveFile del : dbList) {
					deleteCachedMetadata(del, c);
				}
			}
		} catch (SQLException ex) {
			LOGGER.warn("Error getting connection", ex);
		} finally {
			Closer.close(c);
		}
	}
	
	/**
	 * Opens its own connection only when none is passed, and closes only that one. Returns null in
	 * minimal mode, for a parent without a path, or on an SQL error; callers treat null as no
	 * cache.
	 */
	private List<ArchiveFile> getContentsUnderFolder(ArchiveFile p_parent, Connection p_conn) {
		if (ShelfConfiguration.s_bMinimal) return null;
		
		String sPath = p_parent.getAbsolutePath();
		if (sPath == null) return null;

		Connection c = p_conn;
		PreparedStatement s = null;
		ResultSet rs = null;
		boolean bOpened = false;

		try {
			if (c == null) {
				c = getConnection();
				bOpened = true;
			}
			List<ArchiveFile> ret = new ArrayList<ArchiveFile>(50);
			s = c.prepareStatement("SELECT path, metadata FROM files WHERE parent = ?");
			s.setString(1, sPath);
			rs = s.executeQuery();
			while (rs.next()) {
				BookMetadataModel meta = BookMetadataModel.fromPropertiesString(rs.getString(2));
				ArchiveFile f = new ArchiveFile(rs.getString(1), true);
				f.setCachedMetadata(meta);
				ret.add(f);
			}
			return ret;
		} catch (SQLException ex) {
			LOGGER.error("Error getting connection", ex);
			return null;
		} finally {
			Closer.close(rs);
			Closer.close(s);
			if (bOpened) {
				Closer.close(c);
			}
		}
	}
	
	/**
	 * The caller owns p_conn and closes it.
	 */
	private void deleteCachedMetadata(ArchiveFile p_file, Connection p_conn) {
		if (ShelfConfiguration.s_bMinimal) return;
		
		PreparedStatement stDel = null;
		try {
			stDel = p_conn.prepareStatement("DELETE FROM files WHERE path = ?");
			stDel.setString(1, p_file.getAbsolutePath());
			stDel.executeUpdate();
		} catch (SQLException ex) {
			LOGGER.error("Error saving cached metadata for file", ex);
		} finally {
			Closer.close(stDel);
		}
	}
	public void saveCachedMetadata(ArchiveFile p_file, Connection p_conn) {

		if (ShelfConfiguration.s_bMinimal) return;
		
		boolean bCloseIt = false;
		Connection c = null;
		PreparedStatement stCheck = null;
		PreparedStatement stIns = null;
		ResultSet rsCheck = null;
		try {
			c = p_conn;
			if (c == null) {
				c = getConnection();
				bCloseIt = true;
			}
			
			stCheck = c.prepareStatement("SELECT path FROM files WHERE path = ?");
			stCheck.setString(1, p_file.getAbsolutePath());
			rsCheck = stCheck.executeQuery();

			String meta = null;
			if (p_file.getCachedMetadata() != null) {
				meta = p_file.getCachedMetadata().toPropertiesString();
			}


			// An existing row is left alone when there is no new metadata, and the return still
			// runs the finally block. UPDATE and INSERT both put metadata at parameter 1 and path
			// at parameter 2, so the shared setString calls below fit either statement; only
			// INSERT has the parent at 3.
			if (rsCheck.next()) {
				if (p_file.getCachedMetadata() == null) {
					// old data without new: already saved -> skip
					return;
				} else {
					stIns = c.prepareStatement("UPDATE files SET metadata = ? WHERE path = ?");
				}
			} else {
				stIns = c.prepareStatement("INSERT INTO files (metadata, path, parent) VALUES(?,?,?)");
				stIns.setString(3, p_file.getParentFile().getAbsolutePath());
			}

			stIns.setString(1, meta);
			stIns.setString(2,p_file.getAbsolutePath());

			stIns.executeUpdate();
		} catch (SQLException ex) {
			LOGGER.error("Error saving cached metadata for file", ex);
		} finally {
			Closer.close(stIns);
			Closer.close(rsCheck);
			Closer.close(stCheck);

			if (bCloseIt) {
				Closer.close(c);
			}

		}
	}
}
