package org.sybelix.shelfserver.util;

import java.io.Closeable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * A really tinying utility class that safely closes the kinds of objects we might want to close in the context of a
 * finally statement.
 */
public final class Closer
{
    /**
     * Suppresses all exceptions from a close and closes the passed object.  The object may be null.
     * @param p_s
     */
    public static void close(
      Closeable p_s)
    {
        if (p_s != null) {
            try {
                // Throwable is caught here, so even Errors from close are swallowed. The other
                // overloads catch only Exception.
                p_s.close();
            }
            catch (Throwable ex) {
            }
        }
    }
    
    /**
     * Suppresses all exceptions from a close and closes the passed object.  The object may be null.
     * @param p_cl
     */
    public static void close(
      Connection p_cl)
    {
        if (p_cl != null) {
            try {
                p_cl.close();
            }
            catch (Exception ex) {
            }
        }
    }
    
    /**
     * Suppresses all exceptions from a close and closes the passed object.  The object may be null.
     * @param p_cl
     */
    public static void close(
      Statement p_cl)
    {
        if (p_cl != null) {
            try {
                p_cl.close();
            }
            catch (Exception ex) {
            }
        }
    }
    
    /**
     * Suppresses all exceptions from a close and closes the passed object.  The object may be null.
     * @param p_cl
     */
    public static void close(
      ResultSet p_cl)
    {
        if (p_cl != null) {
            try {
                p_cl.close();
            }
            catch (Exception ex) {
            }
        }
    }
    
    /**
     * Suppresses all exceptions from a close and closes the passed objects.  The objects may be null.
     * @param p_objects
     */
    public static void close(
        Object... p_objects)
    {
        // The typed overloads win over this varargs one for a single argument. Null entries are
        // skipped.
        for (int i=0; i < p_objects.length; i++) {
            Object o = p_objects[i];
            
            if (o != null) {
                // Closeable is tested first, so an object that is both is closed only once.
                if (o instanceof Closeable) {
                    try {
                        ((Closeable)o).close();
                    }
                    catch (Exception ex) {
                    }
                }
                else if (o instanceof Connection) {
                    try {
                        ((Connection)o).close();
                    }
                    catch (Exception ex) {
                    }
                }
                else if (o instanceof Statement) {
                    try {
                        ((Statement)o).close();
                    }
                    catch (Exception ex) {
                    }
                }
                else if (o instanceof ResultSet) {
                    try {
                        ((ResultSet)o).close();
                    }
                    catch (Exception ex) {
                    }
                }
                else {
                    // This throws after closing any earlier objects, and leaves the later ones
                    // open.
                    throw new RuntimeException("Passed non closeable object to Closer");
                }
            }
        }
    }
}
