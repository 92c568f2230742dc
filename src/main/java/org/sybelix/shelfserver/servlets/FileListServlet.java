/*
 * Serves one page of a folder listing as XML. Path, page and filter are read with defaults, and
 * the folder's entries, or one fake entry per visible root at "/", become list models chosen by
 * type. Entries claimed by other models are dropped, the rest are sorted by title, and the
 * requested slice is written through TagPrinter. A path that fails PathChecker gets a 404.
 */
package org.sybelix.shelfserver.servlets;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sybelix.shelfserver.IUserConfiguration;
import org.sybelix.shelfserver.ShelfConfiguration;
import org.sybelix.shelfserver.UserConfigurationFactory;
import org.sybelix.shelfserver.exceptions.BadPathException;
import org.sybelix.shelfserver.model.BookMetadataModel;
import org.sybelix.shelfserver.model.BundleFileModel;
import org.sybelix.shelfserver.model.DirectoryItemModel;
import org.sybelix.shelfserver.model.DirectoryModel;
import org.sybelix.shelfserver.model.FileModel;
import org.sybelix.shelfserver.model.ShelfLinkModel;
import org.sybelix.shelfserver.util.ArchiveFile;
import org.sybelix.shelfserver.util.BookFilenameFilter;
import org.sybelix.shelfserver.util.DocumentType;
import org.sybelix.shelfserver.util.FakeArchiveFile;
import org.sybelix.shelfserver.util.FileIdentifier;
import org.sybelix.shelfserver.util.NoCaseFileComparator;
import org.sybelix.shelfserver.util.PathChecker;
import org.sybelix.shelfserver.util.TagPrinter;

public class FileListServlet extends BaseServlet {

	public static final String TARGET = "/FileList";
	
	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = LoggerFactory.getLogger(FileListServlet.class);

	@Override
	public void service(HttpServletRequest p_req, HttpServletResponse p_res) throws IOException, ServletException {
		checkVersion(p_req);
		ShelfConfiguration sc = ShelfConfiguration.getInstance();
		
		String sPath = PathChecker.decodeCheckPath(p_req.getParameter(PARAM_PATH));
		String sPage = p_req.getParameter(PARAM_PAGE);
		String sFilter = PathChecker.decode(p_req.getParameter(PARAM_FILTER));
		
		if (sPath == null || sPath.length() == 0) {
			sPath = "/";
		}
		if (sPage == null || sPage.length() == 0) {
			sPage = "0";
		}

		// A page that is not a number makes Integer.valueOf throw NumberFormatException out of
		// service.
		int nPage = Integer.valueOf(sPage);
		
		if (sFilter == null || sFilter.length() == 0  || sFilter.equals("/")) {
			sFilter = null;
		}

		boolean bAllowRecursiveDl = true;
		
		String sUsername = p_req.getParameter(PARAM_USERNAME);
		String sPassword = p_req.getParameter(PARAM_SERVERKEY);
		
		IUserConfiguration userConfig = UserConfigurationFactory.getUserConfig(sUsername, sPassword);
		try {

			boolean bAllDirHack = false;
			ArchiveFile[] files = null;
			// At the root, each configured root name becomes a FakeArchiveFile, recursive download
			// is turned off, and every entry is later treated as a folder.
			if (sPath.equals("/")) {
				bAllowRecursiveDl = false;
				bAllDirHack = true;
				Collection<String> rootNames = sc.rootNames(userConfig);
				ArrayList<ArchiveFile> fileList = new ArrayList<ArchiveFile>(rootNames.size());
				for (String s : rootNames) {
					ArchiveFile f = new FakeArchiveFile(s);
					fileList.add(f);
				}
				files = fileList.toArray(new ArchiveFile[0]);
			} else {
				ArchiveFile fDoc = PathChecker.fileForDirectory(sPath, userConfig);
				
				BookFilenameFilter filter;
				if (sFilter != null) {
					filter = new BookFilenameFilter(sFilter);
				} else {
					filter = new BookFilenameFilter();
				}
				
				// Only non-root listings apply the filter, so the filter parameter has no effect
				// at "/".
				files = fDoc.listFiles(filter, false);
			}

			// Sorts by name first, so items with equal titles keep name order after the stable
			// title sort below. The root keeps the order rootNames gives: the user's shelf first.
			if (!bAllDirHack) {
				Arrays.sort(files, new NoCaseFileComparator());
			}

			p_res.setContentType("text/xml");
			p_res.setStatus(200);

			PrintWriter w = new PrintWriter(getWriter(p_req, p_res));
			TagPrinter tw = new TagPrinter(w);
			
			// write header
			w.print("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
			w.print("<response xmlns:dc=\"http://purl.org/dc/elements/1.1/\">");
			w.print("<action>");
			w.print(TARGET);
			w.print("</action>");
			tw.print("status", 200);

			tw.print("path", sPath, false);

			// supports-filter is sent only for real folders, where the filter is applied.
			if (bAllowRecursiveDl) {
				tw.print("supports-filter",  "true", false);
			}
			
			if (sFilter != null) {
				tw.print("filter", sFilter, false);
			} else {
				w.print("<filter/>");
			}

			ArrayList<DirectoryItemModel>fileModels = new ArrayList<DirectoryItemModel>(files.length);
			for (int i = 0; i < files.length; i++) {
				ArchiveFile f = files[i];

				DocumentType fType = FileIdentifier.identifyFile(f, true);
				// The order of tests matters. Root entries, plain folders and archive files all
				// list as folders; a folder whose type is a bundle becomes a single bundle item; a
				// shelf link gets its link model; anything else is a plain file.
				if (bAllDirHack || (f.isDirectory() && !FileIdentifier.isBundleType(fType)) || fType == DocumentType.ARCHIVE_FILE) {
					fileModels.add(new DirectoryModel(f));
				} else if (f.isDirectory() && FileIdentifier.isBundleType(fType)) {
					fileModels.add(new BundleFileModel(f));
				} else if (fType == DocumentType.SHELF_LINK) {
					fileModels.add(new ShelfLinkModel(f));
				} else {
					fileModels.add(new FileModel(f));
				}
			}

			// Each model names items of this same list that it takes over. Removing them keeps
			// those items from being listed on their own, and the count written below is taken
			// after the removal.
			HashSet<DirectoryItemModel> claimedArt = new HashSet<DirectoryItemModel>();
			for (DirectoryItemModel mdl : fileModels) {
				claimedArt.addAll(mdl.claimedItemSet(fileModels));
			}
			fileModels.removeAll(claimedArt);
			
			int nPerPage = PER_PAGE;
			int nLastPage = 0;

			// Unfiltered lists page at 50 and lastpage is the number of the last page, counted
			// from 0. Example: 120 items give lastpage 2. A filtered result is sent on one page and
			// lastpage stays 0.
			if (fileModels.size() > nPerPage) {
				if (sFilter == null) {
					nLastPage = (fileModels.size() - 1) / nPerPage; 
				} else {
					nPerPage = Integer.MAX_VALUE;
				}
			}

			// Valid pages run from -1, which means every item, up to nLastPage, so a filtered list
			// accepts only -1 and 0.
			if (nPage > nLastPage || nPage < -1) {
				// invalid page number
				throw new ServletException("Not Found");
			}

			tw.print("count", fileModels.size());
			tw.print("page", nPage);
			tw.print("lastpage", nLastPage);
			tw.print("recursivedl", bAllowRecursiveDl);

			w.print("<files>");

			int start, end;

			if (nPage == -1) {
				start = 0;
				end = fileModels.size();
			} else {
				// Example: 120 unfiltered items on page 2 give start 100 and end 120. A filtered
				// list of more than PER_PAGE items has nPerPage at Integer.MAX_VALUE, but only
				// page 0 reaches this line, so start is 0 and end is the list size.
				start = (nPage * nPerPage);
				end = Math.min(fileModels.size(), start + nPerPage);
			}

			// sorting by title may have to read live metadata for each item
			if (fileModels.size() > 0 && !bAllDirHack) {
				// The comparator takes the trimmed metadata title, or the trimmed item name when
				// there is none, and compares ignoring case; getMetaData is called on every
				// comparison.
				Collections.sort(fileModels, new Comparator<DirectoryItemModel>() {

					@Override
					public int compare(DirectoryItemModel p_o1, DirectoryItemModel p_o2) {
						BookMetadataModel meta1 = p_o1.getMetaData();
						String sTitle1;
						if (meta1 != null && meta1.getTitle() != null) {
							sTitle1 = meta1.getTitle().trim();
						} else {
							sTitle1 = p_o1.getName().trim();
						}

						BookMetadataModel meta2 = p_o2.getMetaData();
						String sTitle2;
						if (meta2 != null && meta2.getTitle() != null) {
							sTitle2 = meta2.getTitle().trim();
						} else {
							sTitle2 = p_o2.getName().trim();
						}
						return sTitle1.compareToIgnoreCase(sTitle2);
					}
				});
			}

			for (int i = start; i < end; i++) {
				// The index passed is the item's position in the whole sorted list, not its
				// position within the page.
				fileModels.get(i).writeXml(tw, i);
			}

			w.print("</files>");
			w.print("</response>");

			w.close();
		} catch (BadPathException ex) {
			// Unlike DirectorySizeServlet, which wraps the same exception in a ServletException, a
			// bad path here becomes a 404 response.
			p_res.sendError(404, "Requested path not found");
		}
	}

}
