package org.sybelix.shelfserver.cleansing;

import com.ibm.icu.text.CharsetMatch;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.intl.chardet.nsDetector;
import org.mozilla.intl.chardet.nsICharsetDetectionObserver;
import org.mozilla.intl.chardet.nsPSMDetector;
import org.sybelix.shelfserver.util.ArchiveFile;
import org.sybelix.shelfserver.util.Closer;

/**
 * Guesses a text encoding with ICU, the Mozilla detector, or XML and HTML charset declarations.
 * NOMATCH is returned when no answer is found.
 */
public class CharsetDetector {

   public static final String NOMATCH = "nomatch";

   /**
    * Written by the Mozilla observer, so each detection needs its own instance.
    */
   protected boolean m_bFoundEncoding = false;
   protected String m_sEncoding = "US-ASCII";

   private static final Logger m_logger = Logger.getLogger(CharsetDetector.class.getName());

   public static String detectEncoding(ArchiveFile p_file) throws IOException {
      CharsetDetector det = new CharsetDetector();
      String ret = null;
      long size = p_file.getSize();
      // If small enough, read bytes into memory and avoid multiple loops over InputStream
      if (size < 8000) {
         byte[] bytes = new byte[(int)size];
         InputStream is = p_file.getInputStream();
         try {
            if (is.readNBytes(bytes, 0, bytes.length) < 1) {
               // We were able to find the file earlier, so reading failure is bad
               throw new IOException("Read zero bytes from stream");
            }
         }
         finally {
            Closer.close(is);
         }
         // The byte-array path has no confidence cutoff, so only the stream path can yield
         // NOMATCH.
         ret = det.detectIcu(bytes);
      }
      else {
         InputStream is = p_file.getInputStream();
         try {
            ret = det.detectIcu(is);
         }
         finally {
            Closer.close(is);
         }
      }
      // Mozilla runs when ICU returns null or NOMATCH from the confidence check.
      if (ret == null || NOMATCH.equals(ret)) {
         // Try mozilla detection
         InputStream is = p_file.getInputStream();
         try {
            ret = det.detectMozilla(is);
         }
         finally {
            Closer.close(is);
         }
      }
      return ret;
   }
   
   public static String detectEncoding(InputStream p_is) throws IOException {
      return new CharsetDetector().detectIcu(p_is);
   }

   public static String detectHtmlEncoding(ArchiveFile p_file) throws IOException {
      InputStream is = p_file.getInputStream();
      try {
         return detectHtmlEncoding(is);
      }
      finally {
         Closer.close(is);
      }
   }

   public static String detectHtmlEncoding(InputStream p_is) throws IOException {
      // Check for <meta http-equiv="Content-Type" content="text/html; charset=ISO-8859-1" ...>
      byte [] buf = new byte[32768];
      // Only the first read, at most 32768 bytes, is searched.
      int nRead = p_is.read(buf);
      if (nRead < 1) {
         return NOMATCH;
      }
      // ISO-8859-1 maps every byte to one char, so any bytes decode.
      String sSearch = new String(buf, 0, nRead, "ISO-8859-1");
      // DOTALL lets .* span lines, and the greedy leading .* makes the last charset= in the buffer
      // win. For charset="ISO-8859-1", group 1 is ISO-8859-1.
      Pattern pat = Pattern.compile(".*charset\\s*=\\s*[\"']?([A-Za-z0-9_\\-]+)[\"']?.*",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE | Pattern.CANON_EQ);
      Matcher mat = pat.matcher(sSearch);
      if (mat.matches()) {
         return mat.group(1);
      }
      return NOMATCH;
   }

   public static String detectXmlEncoding(ArchiveFile p_file) throws IOException {
      InputStream is = null;
      try {
         is = p_file.getInputStream();
         return detectXmlEncoding(is);
      }
      finally {
         Closer.close(is);
      }
   }

   public static String detectXmlEncoding(InputStream p_is) throws IOException {
      // If XML declaration present, get encoding attribute value
      String sCharSet = NOMATCH;
      // The declaration must start at byte 0 and end within 512 bytes. An empty stream leaves buf
      // zeroed and gives NOMATCH.
      byte [] buf = new byte[512];
      int nRead = p_is.read(buf);
      if ((char)buf[0] == '<' && (char)buf[1] == '?') {
         String xmlDecl = null;
         for (int i = 2; i < nRead; i++) {
            if ((char) buf[i] == '>' && (char)buf[i-1] == '?') {
               xmlDecl = new String(buf, 0, i+1);
               break;
            }
         }
         if (xmlDecl != null) {
            // Find encoding="stuff"
            String enc = "encoding=\"";
            int start = xmlDecl.indexOf(enc);
            // The match cannot be at index 0, which holds '<'.
            if (start > 0) {
               start += enc.length();
               int end = xmlDecl.indexOf("\"", start);
               if (end >= 0) {
                  sCharSet  = xmlDecl.substring(start, end);
               }
            }
         }
         // Single-quoted values are tried only when no double-quoted value was found.
         if (NOMATCH.equals(sCharSet) && xmlDecl != null) {
            String enc = "encoding='";
            int start = xmlDecl.indexOf(enc);
            if (start > 0) {
               start += enc.length();
               int end = xmlDecl.indexOf("'", start);
               if (end >= 0) {
                  sCharSet = xmlDecl.substring(start, end);
               }
               return sCharSet;
            }
         }
      }
      return sCharSet;
   }
   /**
    * Detects the encoding of the stream with ICU.
    * 
    * @param p_is InputStream for byteArray
    * @return the detected charset name, or NOMATCH on low confidence
    * @throws IOException on read of stream
    */
   public String detectIcu(InputStream p_is) throws IOException {
      com.ibm.icu.text.CharsetDetector det = new com.ibm.icu.text.CharsetDetector();
      // ICU needs mark/reset to sample the stream, so a stream without mark support is wrapped.
      det.setText(p_is.markSupported() ? p_is : new BufferedInputStream(p_is, 8000));
      CharsetMatch match = det.detect();
      // ICU confidence runs 0 to 100; below 25 the guess is discarded.
      if (match.getConfidence() < 25) {
         m_logger.warning("ICU gives confidence of " + match.getConfidence() 
               + " for encoding " + match.getName());
         return NOMATCH;
      }
      return match.getName();
   }
   
   public String detectIcu(byte [] p_bytes) {
      com.ibm.icu.text.CharsetDetector det = new com.ibm.icu.text.CharsetDetector();
      det.setText(p_bytes);
      CharsetMatch match = det.detect();
      return match.getName();
   }

   /**
    * Detects the encoding of the stream with the Mozilla charset detector.
    * @param p_is InputStream to detect.
    * @return the detected charset, or US-ASCII if none was determined.
    * @throws IOException on read
    */
   public String detectMozilla(InputStream p_is) throws IOException {

      // Each call allocates a 1 MiB buffer.
      final byte[] buf = new byte[1048576];

      nsDetector det = new nsDetector(nsPSMDetector.ALL);

      // Set an observer...
      // The Notify() will be called when a matching charset is found.

      det.Init(new nsICharsetDetectionObserver() {
         public void Notify(String p_sCharset) {
            m_bFoundEncoding = true;
            m_sEncoding = p_sCharset;
         }
      });

      boolean bDone = false;
      boolean bIsAscii = true;
      int nRead;
      // Stops when DoIt reports a conclusive match or the stream ends.
      while (! bDone && (nRead = p_is.read(buf)) > 0) {
         // Check if the stream is only ascii.
         if (bIsAscii) {
            // Once a non-ASCII chunk is seen, the ASCII check is skipped for the rest of the
            // stream.
            bIsAscii = det.isAscii(buf, nRead);
         }

         // DoIt if non-ascii and not done yet.
         if (!bIsAscii) {
            bDone = det.DoIt(buf, nRead, false);
         }
      }
      det.DataEnd();

      if (bIsAscii) {
         // All-ASCII input returns m_sEncoding as left, US-ASCII unless Notify changed it.
         m_bFoundEncoding = true;
      }
      else if (!m_bFoundEncoding) {
         // If charset set not got from Notify, return a computed match.
         String possibleSets[] = det.getProbableCharsets();
         if (possibleSets.length > 0) {
            // Without a Notify result, the first probable charset is taken; an empty list keeps
            // the default.
            m_sEncoding = possibleSets[0];
         }
      }

      return m_sEncoding;

   }
}
