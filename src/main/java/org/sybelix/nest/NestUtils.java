package org.sybelix.nest;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import org.ibex.nestedvm.UnixRuntime;

/**
 * Utilities for running wrapped native content.
 */
public final class NestUtils {

    /**
     * Supported wrapped classes.
     */
    public enum SupportedClasses {

        /** convertlit.ConvertLit */
        ConvertLit,

        PdfToHtml,

        PdfImages;
    };

    private NestUtils() {
    }

    /**
     * On Windows, strips the drive letter from the specified path and turns backslashes into
     * forward slashes -- C:\blah -> /blah. On other systems the path is returned unchanged.
     * 
     * @param p_sPath The path to convert.
     * @return The converted path.
     */
    public static String fixedNativePath(final String p_sPath) {
        if (System.getProperty("os.name", "unknown").toLowerCase().startsWith("win")) {
            return p_sPath.replaceFirst("[a-zA-Z]:", "").replaceAll("\\\\", "/");
        } else {
            return p_sPath;
        }
    }

    /**
     * This method runs a NestedVM class
     * 
     * @param p_clazz The wrapped class to run.
     * @param p_args The arguments to the class.
     * @throws IOException If there's a problem running the class.
     */
    public static void runNested(final SupportedClasses p_clazz, final String... p_args)
            throws IOException {
        switch (p_clazz) {
        case ConvertLit:
            final String sClassName = "nest.convertlit.ConvertLit";
            Class<?> rtClazz = null;
            UnixRuntime rt = null;
            try {
                rtClazz = Class.forName(sClassName);
                rt = (UnixRuntime) rtClazz.newInstance();
                UnixRuntime.runAndExec(rt, sClassName, p_args);
            } catch (final InstantiationException ex) {
                throw new IOException("Error loading NestedVM classes", ex);
            } catch (final IllegalAccessException ex) {
                throw new IOException("Error loading NestedVM classes", ex);
            } catch (final ClassNotFoundException ex) {
                throw new IOException("Error loading NestedVM classes", ex);
            } finally {
                rtClazz = null;
                rt = null;
            }
            break;
        default:
            throw new IOException("Unsupported NestedVM Class");
        }
    }

    /**
     * This class filters out native jars including getdown jars.
     */
    static final class NativeJarFilter implements FilenameFilter {

        @Override
        public boolean accept(final File p_dir, final String p_name) {
            return p_name.endsWith(".jar") && !p_name.contains("getdown");
        }

    }

}
