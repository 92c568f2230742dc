/*
 * Command-line tool that encodes each source URL and destination path pair into a PDB file. main
 * checks that the arguments come in pairs, puts ShelfConfiguration into minimal mode, then calls
 * encodeFile once per pair. encodeFile picks a plucker provider for the source and runs
 * SimplePluckerEncoder into the destination file. A failed pair is reported on stderr and the
 * remaining pairs still run.
 */
package org.sybelix.shelfserver;

import com.distantchord.spider.SimplePluckerEncoder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.sybelix.shelfserver.cleansing.PluckerProvider;
import org.sybelix.shelfserver.cleansing.finders.minimal.UrlFileResourceFinder;
import org.sybelix.shelfserver.util.ArchiveFile;
import org.sybelix.shelfserver.util.Closer;
import org.sybelix.shelfserver.util.CommandLinePluckerProviderFinder;

/**
 * Simple class encodes files to PDB on the command line.
 */
public class CommandLineTranslator {

    private static void encodeFile(final String p_sSourceUrl, final String p_sDestPath)
            throws IOException {
        // Matches a leading "file:" scheme and any run of slashes after it, case-sensitively.
        final Pattern patFileUrl = Pattern.compile("^file:[/]*");
        final Matcher matUrl = patFileUrl.matcher(p_sSourceUrl);
        BufferedOutputStream os = null;
        try {
            // The destination is opened before the source is resolved, so it is created or
            // truncated even when the source then fails to load; finally closes it on every path.
            os = new BufferedOutputStream(new FileOutputStream(new File(p_sDestPath)));
            PluckerProvider prov = null;
            if (matUrl.find()) {
                final String sPath = matUrl.replaceFirst("/");
                prov = CommandLinePluckerProviderFinder.pluckerProviderForFile(new ArchiveFile(
                        sPath));
            } else {
                prov = new UrlFileResourceFinder(p_sSourceUrl, null);
            }
            final SimplePluckerEncoder encoder = new SimplePluckerEncoder(prov);
            // Split tags come from the shared configuration, which main sets up before the first
            // call here.
            encoder.setChapterSplitTags(ShelfConfiguration.getInstance()
                    .getPluckerSplitTags());
            encoder.setIncludeToC(true);
            encoder.process(os);
        } finally {
            Closer.close(os);
        }
    }

    /**
     * Main entry point.
     * 
     * @param p_args Command line arguments.
     * @throws ClassNotFoundException
     */
    public static void main(final String[] p_args) throws ClassNotFoundException {
        // Needs a non-zero even count: 3 arguments fail the odd test and 0 fail the length test,
        // which lets the loop below read nParm + 1 without running past the end.
        if (p_args.length < 2 || (p_args.length & 0x01) != 0) {
            System.err
                    .println("Usage: java -cp ... org.sybelix.shelfserver.CommandLineTranslator <source url> <dest path> [...]");
            System.err
                    .println("  <source url> is http:// or file:// URL of source document to encode.");
            System.err
                    .println("  <dest path> is local file path where final PDB file is written.");
            System.err
                    .println("  [...] Additional source url / dest path pairs may be repeated.");
            System.exit(1);
        }

        // The minimal flag is set before getInstance is first called here.
        ShelfConfiguration.s_bMinimal = true;
        ShelfConfiguration.getInstance();

        int nParm = 0;
        while (nParm < p_args.length) {
            final String sSourceUrl = p_args[nParm];
            final String sDestPath = p_args[nParm + 1];
            nParm += 2;

            // An IOException on one pair is printed and the loop moves on to the next pair.
            try {
                encodeFile(sSourceUrl, sDestPath);
            } catch (final IOException ex) {
                System.err.println("Error encoding URL: " + sSourceUrl);
                ex.printStackTrace(System.err);
            }
        }
    }
}
