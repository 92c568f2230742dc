/*
 * Answers a request for a folder's total book size. It checks the protocol version, resolves the
 * decoded path for the requesting user, and writes an XML response with the path, the summed byte
 * size and the file count. A bad path surfaces as a ServletException.
 */
package org.sybelix.shelfserver.servlets;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.sybelix.shelfserver.IUserConfiguration;
import org.sybelix.shelfserver.UserConfigurationFactory;
import org.sybelix.shelfserver.exceptions.BadPathException;
import org.sybelix.shelfserver.util.ArchiveFile;
import org.sybelix.shelfserver.util.BookFilenameFilter;
import org.sybelix.shelfserver.util.PathChecker;

public class DirectorySizeServlet extends BaseServlet {
	
	public static final String TARGET = "/DirectorySize";

	private static final long serialVersionUID = 1L;

	@Override
	public void service(HttpServletRequest p_req, HttpServletResponse p_res) throws ServletException, IOException {
		checkVersion(p_req);

		String sPath = PathChecker.decodeCheckPath(p_req.getParameter(PARAM_PATH));

		String sUsername = p_req.getParameter(PARAM_USERNAME);
		String sPassword = p_req.getParameter(PARAM_SERVERKEY);

		IUserConfiguration userConfig = UserConfigurationFactory.getUserConfig(sUsername, sPassword);

		try {

			ArchiveFile fDoc = PathChecker.fileForDirectory(sPath, userConfig);

			p_res.setContentType("text/xml");
			p_res.setStatus(200);

			PrintWriter w = new PrintWriter(getWriter(p_req, p_res));

			w.print("<response>");
			w.print("<action>");
			w.print(TARGET);
			w.print("</action>");
			w.print("<status>");
			w.print(200);
			w.print("</status>");

			w.print("<path>");
			w.print(PathChecker.xmlEscape(sPath));
			w.print("</path>");

			long[] sizeCount = sizeOfDirectory(fDoc);
			w.print("<size>");
			w.print(sizeCount[0]);
			w.print("</size>");
			w.print("<count>");
			w.print(sizeCount[1]);
			w.print("</count>");

			w.print("</response>");

			w.close();
		} catch (BadPathException ex) {
			throw new ServletException(ex);
		}
	}

	/**
	 * Returns {bytes, files} for the tree under p_dir, listing it with the default book filter and
	 * recursing into subfolders. Subfolders add their totals but are not counted themselves, and
	 * an entry equal to p_dir is skipped so the folder is not walked again. Example: two files of
	 * 100 and 50 bytes plus a subfolder holding one 10-byte file give {160, 3}.
	 */
	private static long[] sizeOfDirectory(ArchiveFile p_dir) {
		long[] ret = new long[] { 0, 0 };

		ArchiveFile[] files = p_dir.listFiles(new BookFilenameFilter(), false);

		for (int i=0; i < files.length; i++) {
			ArchiveFile f = files[i];
			if (!f.equals(p_dir)) {
				if (f.isDirectory()) {
					long[] tmp = sizeOfDirectory(f);
					ret[0] += tmp[0];
					ret[1] += tmp[1];
				} else {
					ret[0] += f.length();
					ret[1] += 1;
				}
			}
		}
		return ret;
	}

}
