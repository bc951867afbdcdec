/*
 * The last step of the installer: a modal dialog with the finale image, the message that the
 * installation is complete, and the choices to view the README file and to launch the demo. The
 * choices are handed to the installer through setFinaleChoice() before the constructor returns.
 */
import java.awt.BorderLayout;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class FinishDialog
{
    public FinishDialog(PortfolioInstaller installer)
    {
        JCheckBox readme = new JCheckBox("View the README file", true);
        JCheckBox launch = new JCheckBox("Launch the demo", true);
        JPanel boxes = new JPanel(new BorderLayout());
        boxes.add("North", readme);
        boxes.add("South", launch);

        JPanel content = new JPanel(new BorderLayout(0, 10));
        content.add("North", new JLabel(new ImageIcon(PortfolioInstaller.tempDirName + "/" +
                                                      PortfolioInstaller.finaleOutputName)));
        content.add("Center", PortfolioInstaller.createTextJPanel(
                              "The installation is complete.\n \n" +
                              "Press Finish to leave the installer.\n "));
        content.add("South", boxes);

        String choices[] = new String[]{"Finish"};
        JOptionPane.showOptionDialog(installer, content,
                    "Installation Complete",
                    JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE,
                    null, choices, choices[0]);
        installer.setFinaleChoice(readme.isSelected(), launch.isSelected());
    }
}
