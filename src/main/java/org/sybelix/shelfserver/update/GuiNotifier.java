/*
 * Shows a Swing dialog when a newer version is reported, and does nothing when an upgrade
 * completes. Under GetDown the dialog only says that the update installs at the next launch.
 * Otherwise it offers to open the project web page in a browser.
 */
package org.sybelix.shelfserver.update;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.sybelix.shelfserver.ShelfConfiguration;
import org.sybelix.shelfserver.util.BrowserLauncher;

/**
 * Notifies the GUI with a dialog.
 *
 */
public class GuiNotifier implements UpdateNotifier
{
    /**
     * Checks if the GUI is active.
     */
    public static boolean isGuiActive()
    {
        // This only reports the setting in the shared configuration; no window is checked.
        return ShelfConfiguration.getInstance().isGui();
    }
    
    /* (non-Javadoc)
     * @see org.sybelix.shelfserver.update.UpdateNotifier#updateAvailable(int, boolean)
     */
    @Override
    public void updateAvailable(int p_newVersion, boolean p_isPreviouslyNotified)
    {
        // Versions that were already announced are skipped, so each new build number produces at
        // most one dialog.
        if (! p_isPreviouslyNotified)
        {
            // The dialog is built on the Swing event thread, so a calling thread, such as the
            // update checker, is not blocked while the user reads it.
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    // The icon is loaded as a resource through the class loader of this anonymous
                    // class.
                    Icon icon = new ImageIcon(getClass().getClassLoader().getResource("Icon.png"));
                    if (GetDownChecker.isInGetDown())
                    {
                        JOptionPane.showMessageDialog(null,
                            "A new version of ShelfServer is available.\nIt will be automatically installed the next time you launch ShelfServer.", 
                            "New Version",
                            JOptionPane.INFORMATION_MESSAGE,
                            icon);
                    }
                    else
                    {
                        int nAnswer = JOptionPane.showConfirmDialog(null, 
                            "A new version of ShelfServer is available.\nPlease see the website for details:\n  http://www.readerapp.example/shelfserverws.html"
                            + "\n\nWould you like to open this page in a web browser now?", 
                            "New Version",
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE,
                            icon);
                        
                        // Only an explicit Yes opens the browser. No, or closing the dialog, does
                        // nothing.
                        if (nAnswer == JOptionPane.YES_OPTION)
                        {
                            BrowserLauncher.openURL("http://www.readerapp.example/shelfserverws.html");
                        }
                    }
                }
            });
        }
    }

    /* (non-Javadoc)
     * @see org.sybelix.shelfserver.update.UpdateNotifier#updateCompelted(int, int)
     */
    @Override
    public void updateCompelted(int p_oldVersion, int p_curVersion)
    {
        // No Action ATM
    }
}
