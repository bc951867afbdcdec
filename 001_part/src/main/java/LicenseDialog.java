/*
 * The licence step of the installer: shows the licence text in a modal dialog with Accept and
 * Exit. The constructor returns once Accept is chosen; Exit or closing the dialog goes through
 * PortfolioInstaller.confirmExit(), which returns when Continue is picked, and the text is shown
 * again.
 */
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class LicenseDialog
{
    public LicenseDialog(JTextArea text, PortfolioInstaller installer)
    {
        String choices[] = new String[]{"Accept", "Exit"};
        JScrollPane scrollPane = new JScrollPane(text);
        for (int choice = 1; choice != 0; )
        {
            choice = JOptionPane.showOptionDialog(installer, scrollPane,
                         "License Agreement",
                         JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE,
                         null, choices, choices[0]);
            if (choice != 0) installer.confirmExit();
        }
    }
}
