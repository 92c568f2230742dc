/*
 * Picks a user configuration factory once, at class load, from the class named in the shelf
 * configuration, and hands out per-user configurations from it. The static block searches the
 * named class's public member classes for one whose superclass chain includes
 * IUserConfiguration.Factory and instantiates it. getUserConfig returns null when no class was
 * named, none matched or loading failed.
 */
package org.sybelix.shelfserver;

import org.slf4j.LoggerFactory;

public class UserConfigurationFactory {

    private static final IUserConfiguration.Factory s_configFactory;

    static {
        // Load custom class
        String sConfigClass = ShelfConfiguration.getInstance().getUserConfigClass();
        IUserConfiguration.Factory theFact = null;
        if (sConfigClass != null) {
            try {
                Class<?> factClass = Class.forName(sConfigClass);
                // getClasses returns only public member classes, so the factory must be declared
                // as a public nested class of the named class.
                Class<?> classes[] = factClass.getClasses();
                for (Class<?> c : classes) {
                    // Walk up the superclass chain looking for the factory base class
                    Class<?> supClass = c;
                    while ((supClass = supClass.getSuperclass()) != null) {
                        if (supClass.equals(IUserConfiguration.Factory.class)) {
                            theFact = (IUserConfiguration.Factory)c.newInstance();
                            LoggerFactory.getLogger(UserConfigurationFactory.class.getName()).info("Using user configuration factory: " + c.getName());
                            // This break leaves only the superclass walk, so the outer loop goes
                            // on, and a later matching member class replaces an earlier one.
                            break;
                        }                        
                    }
                }
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
                LoggerFactory.getLogger(UserConfigurationFactory.class.getName()).error("Could not load user configuration class " + sConfigClass, ex);
            }
        }
        s_configFactory = theFact;
    }

    public static IUserConfiguration getUserConfig(String p_sUsername, String p_sPassword) {
        // A null factory means no usable configuration class, and every caller then gets null.
        if (s_configFactory == null) {
            return null;
        }
        return s_configFactory.getInstance(p_sUsername, p_sPassword);
    }

}
