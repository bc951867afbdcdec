/*
 * Copies a background image, an icon, a license text and a closing image out of a jar into a Temp
 * folder, then fills the screen with a window painted with that background and runs the install as
 * a chain of modal dialogs from the constructor. The chain is welcome prompt, license, destination
 * folder, overwrite question, copying every jar entry under the pack folder into a named folder
 * below the chosen destination, finish options, and then an optional README view and browser
 * launch. The constructor keeps the chosen folder and the two finish choices in fields, and
 * confirmExit is the shared way out of any step. main must extract the Temp files before building
 * the installer, because the constructor reads them from disk.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

public class PortfolioInstaller extends Window
{
    public static final String tempDirName        = "Temp";
    /**
     * Opened as a relative path, so the jar is looked up in the process's working directory.
     */
    public static final String jarName            = "PortfolioJ2SEDemo.jar";
    public static final String backgroundFileName = "Images/background.jpg";
    public static final String backgroundOutputName = "background.jpg";
    public static final String iconFileName       = "Images/comp_j2se.gif";
    public static final String iconOutputName     = "comp_j2se.gif";
    public static final String licenseOutputName  = "LICENSE.TXT";
    public static final String finaleFileName     = "Images/finale.jpg";
    public static final String finaleOutputName   = "finale.jpg";
    /**
     * Ends with '/', so the prefix match in extractDirFromJar only takes entries inside this
     * folder, and stripping it leaves a path relative to the folder.
     */
    public static final String packsDirName       = "PortfolioDemo/";
    /**
     * Also ends with '/', so it can be joined directly to the remainder of each entry name; the
     * label code relies on that last character being the slash.
     */
    public static final String destinationDirName = "Portfolio4.2-J2SE-Demo/";

    private Image bgImage;
    /**
     * Built lazily on the first paint and then reused; tg draws into it.
     */
    private Image offscreen = null;
    private Graphics tg;
    /**
     * Set from the folder dialog or setDestination; getDeploymentDir and the README and launch
     * paths resolve under it.
     */
    private File destination;
    /**
     * Both flags stay false unless setFinaleChoice is called, so by default neither the README nor
     * the browser step runs.
     */
    private boolean readme;
    private boolean launch;

    /**
     * Used when os.name contains "Windows 9". Entries are tried in order and the first one that
     * starts without an exception is used.
     */
    private static final String[] windowsBrowsers = new String[]
    {
        "start",
        "Iexplore.exe",
        "C:\\Program Files\\Internet Explorer\\Iexplore.exe",
        "netscape",
        "C:\\Program Files\\Netscape\\Communicator\\Program\\Netscape.exe",
        "opera"
    };

    /**
     * Used for any other os.name containing "Windows", for example "Windows NT".
     */
    private static final String[] ntBrowsers = new String[]
    {
        "Iexplore.exe",
        "C:\\Program Files\\Internet Explorer\\Iexplore.exe",
        "Netscape.exe",
        "C:\\Program Files\\Netscape\\Communicator\\Program\\Netscape.exe"
    };

    /**
     * Used when os.name does not contain "Windows", for example "Linux".
     */
    private static final String[] otherBrowsers = new String[]
    {
        "Iexplore.exe",
        "C:\\Program Files\\Internet Explorer\\Iexplore.exe",
        "netscape",
        "C:\\Program Files\\Netscape\\Communicator\\Program\\Netscape.exe",
        "/usr/bin/mozilla",
        "/usr/lib/netscape/netscape-communicator"
    };

    public static void main(String args[]) throws IOException
    {
        File tempDir = new File(tempDirName);
        // Any failure is ignored here. A missing folder then shows up as an IOException from the
        // first extraction.
        try { tempDir.mkdirs(); } catch (Exception e) {}
        // Registered before the files inside it. Delete-on-exit runs in reverse order of
        // registration, so the files go first and the folder is empty when its turn comes.
        tempDir.deleteOnExit();

        File backgroundFile = new File(tempDirName, backgroundOutputName);
        // A missing entry throws FileNotFoundException out of main, so the process stops before
        // any window appears.
        extractFromJar(jarName, backgroundFileName, backgroundFile);
        backgroundFile.deleteOnExit();

        File iconFile = new File(tempDirName, iconOutputName);
        extractFromJar(jarName, iconFileName, iconFile);
        iconFile.deleteOnExit();

        File licenseFile = new File(tempDirName, licenseOutputName);
        // The license lives inside the pack folder in the jar, so it is also copied along with the
        // pack later.
        extractFromJar(jarName, packsDirName + licenseOutputName, licenseFile);
        licenseFile.deleteOnExit();

        File finaleFile = new File(tempDirName, finaleOutputName);
        extractFromJar(jarName, finaleFileName, finaleFile);
        finaleFile.deleteOnExit();

        // The constructor runs the whole installation and finishes with System.exit, so the
        // reference is never used.
        PortfolioInstaller installer = new PortfolioInstaller();
    }

    /**
     * Builds the full-screen window, then runs each dialog step in turn. A failure while loading
     * the background, showing the welcome prompt or reading the license exits at once.
     */
    public PortfolioInstaller()
    {
        // A Window needs an owner Frame, so a new, never-shown Frame serves as owner.
        super(new Frame());

        try
        {
            // Picks the third installed look and feel. Any failure, including fewer than three
            // being installed, leaves the default in place.
            UIManager.setLookAndFeel(UIManager.getInstalledLookAndFeels()[2].getClassName());
        }
        catch (Exception e) {}

        try
        {
            // Reads the copy that main extracted into Temp, not the jar entry.
            bgImage = new ImageIcon(tempDirName + "/" + backgroundOutputName).getImage();
        }
        catch (Exception e) { System.exit(0); }

        Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
        setSize(size);
        setLocation(0, 0);
        show();

        try
        {
            String choices[] = new String[]{"   OK   ", "Exit"};
            // The loop leaves only when OK (index 0) is chosen; Exit or closing the dialog (-1)
            // goes through confirmExit(), which returns here when Continue is picked, so the
            // question is asked again.
            for (int choice = 1; choice != 0; )
            {
                choice = JOptionPane.showOptionDialog(this,
                             "This will install the Demo version of the " +
                             "Acmesoft\nPortfolio v4.2 J2SE(TM) Component onto your system.\n\n" +
                             "Press OK to continue or Exit to abort.",
                             "Acmesoft Portfolio Demo Installation",
                             JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE,
                             new ImageIcon(tempDirName + "/" + iconOutputName),
                             choices, choices[0]);
                if (choice == -1 || choice == 1) confirmExit();
            }
        }
        catch (Exception e) { System.exit(0); }

        try
        {
            // Reads the Temp copy of the license. readLine drops line endings, so each line gets
            // "\n" back.
            BufferedReader in = new BufferedReader(new InputStreamReader(
                              new FileInputStream(new File(tempDirName, licenseOutputName))));
            // Rows scale with screen height, so a 768-pixel-high screen gives 768 / 32 = 24 rows
            // of 47 columns.
            JTextArea textArea = new JTextArea(size.height / 32, 47);
            textArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
            String line;
            while ((line = in.readLine()) != null)
                textArea.append(line + "\n");
            in.close();
            // Disabled so the license text cannot be edited or selected.
            textArea.setEnabled(false);
            LicenseDialog licenseDialog = new LicenseDialog(textArea, this);
        }
        catch (Exception e) { System.exit(0); }

        // Drops the trailing slash for display, so "Portfolio4.2-J2SE-Demo/" becomes
        // "Portfolio4.2-J2SE-Demo".
        String destinationDirLabel = destinationDirName;
        if (destinationDirName.indexOf('/') >= 0)
            destinationDirLabel = destinationDirName.substring(0, destinationDirName.length() - 1);

        String folderChoices[] = new String[]{"Next", "Exit"};
        FolderBrowser browser = new FolderBrowser();
        browser.setVisibleRowCount(15);
        browser.browseFile(new File(""));
        // Built once and shown again on every pass of the loop below, so the browser's selection
        // stays between retries.
        JPanel content = new JPanel(new BorderLayout(100, 0));
        // The " \n" lines give a label holding one space, which shows as a blank row. With "\n\n"
        // the tokenizer would produce no label for that row.
        content.add("North", createTextJPanel(
                             "Please select a destination directory for the installation\n" +
                             "files. All installation files will be placed within a directory\n" +
                             "named `" + destinationDirLabel + "' under the destination\n" +
                             "directory. If this directory does not exist it will be created\n" +
                             "for you.\n \n" +
                             "Press Next when done, or Exit to abort installation.\n "));
        content.add("Center", browser.getJScrollPane());
        content.add("South", browser.getJTextFieldPanel());

        // Runs until the install finishes and the process exits; every invalid choice continues
        // back to this dialog, and Exit goes through confirmExit(), which may return and reopen
        // it.
        for ( ; ; )
            if (JOptionPane.showOptionDialog(this, content,
                               "Select Installation Directory",
                               JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
                               null, folderChoices, folderChoices[0]) == 0)
            {
                // null means no folder is selected, and the user is asked again.
                destination = browser.getSelectedFolder();
                if (destination == null)
                {
                    JOptionPane.showMessageDialog(this,
                        "Please select a destination directory for the installation\n" +
                        "of this J2SE component.",
                        "Unspecified Destination Directory",
                        JOptionPane.INFORMATION_MESSAGE);
                    continue;
                }

                // An existing folder leads to the overwrite question and an existing file to a
                // conflict message. Anything that exists but is neither goes back to the folder
                // dialog with no message.
                if (new File(destination, destinationDirName).exists())
                    if (new File(destination, destinationDirName).isDirectory())
                    {
                        // Ask again until Yes or No is chosen; No goes back to the directory selection
                        int choice = 0;
                        // Starts at 0 (YES_OPTION) only so the loop body runs at least once;
                        // closing the dialog returns -1 and asks again, Cancel goes through
                        // confirmExit(), Yes breaks out.
                        for ( ; choice != JOptionPane.NO_OPTION; )
                        {
                            // Returns YES_OPTION, NO_OPTION or CANCEL_OPTION, or -1 when the
                            // dialog is closed.
                            choice = JOptionPane.showConfirmDialog(this,
                                         "The destination path you have just chosen already contains\n" +
                                         "a directory called `" + destinationDirLabel + "'. Are you sure\n" +
                                         "you wish to install this J2SE Component in this directory?\n ",
                                         "Destination Directory Already Exists",
                                         JOptionPane.YES_NO_CANCEL_OPTION,
                                         JOptionPane.QUESTION_MESSAGE);
                            if (choice == JOptionPane.CANCEL_OPTION) confirmExit();
                            else if (choice == JOptionPane.YES_OPTION) break;
                        }
                        // Here choice is either YES_OPTION, after the break, or NO_OPTION, which
                        // returns to the folder dialog.
                        if (choice != JOptionPane.YES_OPTION) continue;
                    }
                    else
                    {
                        if (new File(destination, destinationDirName).isFile())
                            JOptionPane.showMessageDialog(this,
                                "The destination path you chose contains a file with the same\n" +
                                "name as the destination directory for this J2SE Component. You\n" +
                                "should either move the file from its current location or choose\n" +
                                "another destination directory.\n ",
                                "Filename Conflict: " + destinationDirLabel,
                                JOptionPane.INFORMATION_MESSAGE);
                        continue;
                    }

                // Entries under packsDirName are written below destination/destinationDirName, so
                // README.TXT and Index.html are read from there afterwards. A file that cannot be
                // written sends the user back to the directory selection.
                try
                {
                    extractDirFromJar(jarName, packsDirName, destinationDirName, destination);
                }
                catch (IOException e)
                {
                    JOptionPane.showMessageDialog(this,
                        "The installation files could not be written to the destination\n" +
                        "directory: " + e.getMessage() + "\n ",
                        "Installation Failed",
                        JOptionPane.ERROR_MESSAGE);
                    continue;
                }

                // Only setFinaleChoice changes readme and launch, which are read right after this
                // dialog is built.
                FinishDialog finishDialog = new FinishDialog(this);
                if (readme)
                {
                    try
                    {
                        // Resolves to destination/Portfolio4.2-J2SE-Demo/README.TXT, one of the
                        // files just extracted from the pack folder.
                        File readmeFile = new File(new File(destination, destinationDirName), "README.TXT");
                        BufferedReader in = new BufferedReader(new InputStreamReader(
                                          new FileInputStream(readmeFile)));
                        JTextArea textArea = new JTextArea(25, 81);
                        textArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
                        String line;
                        while ((line = in.readLine()) != null)
                            textArea.append(line + "\n");
                        in.close();
                        textArea.setEnabled(false);
                        // Any error reading or showing the README is ignored, so the launch step
                        // still runs.
                        JOptionPane.showMessageDialog(this, new JScrollPane(textArea),
                            "README: Acmesoft Portfolio Demo",
                            JOptionPane.INFORMATION_MESSAGE);
                    }
                    catch (Exception e) {}
                }

                if (launch)
                {
                    try
                    {
                        // Turns the installed Index.html path into a file URL, which is passed as
                        // the browser's single argument.
                        String demoURL = new File(new File(destination, destinationDirName), "Index.html").toURL().toString();
        
                        // Must be tested before the plain "Windows" check, because names such as
                        // "Windows 98" also contain "Windows".
                        if (System.getProperty("os.name").indexOf("Windows 9") >= 0)
                        {
                            for (int i = 0; i < windowsBrowsers.length; i++)
                            {
                                // exec throws when the program cannot be started, so the loop
                                // moves to the next entry. The break stops at the first process
                                // that starts, whether or not it opens the page.
                                try { Runtime.getRuntime().exec(new String[]{windowsBrowsers[i], demoURL}); break; }
                                catch (Exception e) {}
                            }
                        }
                        else if (System.getProperty("os.name").indexOf("Windows") >= 0)
                        {
                            for (int i = 0; i < ntBrowsers.length; i++)
                            {
                                try { Runtime.getRuntime().exec(new String[]{ntBrowsers[i], demoURL}); break; }
                                catch (Exception e) {}
                            }
                        }
                        else
                        {
                            for (int i = 0; i < otherBrowsers.length; i++)
                            {
                                try { Runtime.getRuntime().exec(new String[]{otherBrowsers[i], demoURL}); break; }
                                catch (Exception e) {}
                            }
                        }
                    }
                    catch (Exception e) {}
                }
                // Reached after every successful extraction, whether or not the README or launch
                // steps worked.
                System.exit(0);
            }
            else
                confirmExit();
    }

    /**
     * Stores the two finish choices that the constructor reads right after building FinishDialog.
     */
    public void setFinaleChoice(boolean readme, boolean launch)
    {
        this.readme = readme;
        this.launch = launch;
    }

    /**
     * Splits the text on CR and LF into one label per non-empty piece, stacked vertically. Runs of
     * separators give no empty labels, and each label uses the option pane's text color.
     */
    public static JPanel createTextJPanel(Object message)
    {
        JPanel messagePanel = new JPanel();
        messagePanel.setLayout(new BoxLayout(messagePanel, BoxLayout.Y_AXIS));
        StringTokenizer st = new StringTokenizer(message.toString(), "\r\n");
        // Tokens are counted first so the array fits exactly, and the loop then takes them one by
        // one.
        JLabel[] txt = new JLabel[st.countTokens()];

        for(int i = 0; i < txt.length; i++)
        {
            txt[i] = new JLabel((String)st.nextElement());
            txt[i].setForeground(UIManager.getColor("OptionPane.messageForeground"));
            messagePanel.add(txt[i]);
        }
        return messagePanel;
    }

    /**
     * Scans every entry and keeps those whose name starts with entryDirName, swapping that prefix
     * for outputDirName. For example, "PortfolioDemo/README.TXT" becomes
     * outputDir/Portfolio4.2-J2SE-Demo/README.TXT. Each file entry reopens the jar through
     * extractFromJar while this method still holds it open.
     */
    public static void extractDirFromJar(String jarFileName, String entryDirName, String outputDirName, File outputDir) throws IOException
    {
        try (JarFile jarFile = new JarFile(jarFileName))
        {
            Enumeration entries = jarFile.entries();
            while (entries.hasMoreElements())
            {
                ZipEntry zipEntry = (ZipEntry)entries.nextElement();
                if (zipEntry.getName().startsWith(entryDirName))
                {
                    String zipEntryName = zipEntry.getName();
                    String outputEntryName = outputDirName + zipEntryName.substring(entryDirName.length());
                    File outputFile = new File(outputDir, outputEntryName);
                    if (zipEntry.isDirectory())
                    {
                        // Failures are ignored here, because extractFromJar creates parent folders
                        // itself.
                        try { outputFile.mkdirs(); } catch (Exception e) {}
                    }
                    else
                        extractFromJar(jarFileName, zipEntry.getName(), outputFile);
                }
            }
        }
    }

    public void setDestination(File destination)
    {
        this.destination = destination;
    }

    /**
     * Resolves to destination/Portfolio4.2-J2SE-Demo/Deployment. If destination is still null, the
     * path is relative to the working directory.
     */
    public File getDeploymentDir()
    {
        return new File(new File(destination, destinationDirName), "Deployment");
    }

    /**
     * The default update clears the window before painting, which the buffered image makes
     * unneeded.
     */
    public void update(Graphics g)
    {
        paint(g); // no clearing when using buffered images
    }

    /**
     * On the first paint, draws the background scaled to the window size into an off-screen image
     * once. Every later paint just copies that image.
     */
    public void paint(Graphics g)
    {
        if (offscreen == null)
        {
            offscreen = createImage(getSize().width, getSize().height);
            tg = offscreen.getGraphics();
            tg.drawImage(bgImage, 0, 0, getSize().width, getSize().height, this);
        }
        g.drawImage(offscreen, 0,0, this);
    }

    /**
     * Copies one entry to outputFile in 4096-byte chunks, overwriting any existing file.
     * try-with-resources closes the jar and both streams even when a read or write fails.
     */
    public static void extractFromJar(String jarFileName, String entryName, File outputFile) throws IOException
    {
        try (JarFile jarFile = new JarFile(jarFileName))
        {
            ZipEntry zipEntry = jarFile.getEntry(entryName);
            if (zipEntry == null)
                throw new FileNotFoundException(entryName + " is not in " + jarFileName);
            // The jar need not hold an entry for each folder, so the parent folders are made here.
            outputFile.getParentFile().mkdirs();
            try (InputStream in = jarFile.getInputStream(zipEntry);
                 FileOutputStream out = new FileOutputStream(outputFile))
            {
                int len = 0;
                byte[] buffer = new byte[4096];
                // read returns -1 at end of stream, which ends the loop.
                while ((len = in.read(buffer)) > 0)
                    out.write(buffer, 0, len);
            }
        }
    }

    /**
     * Choosing Exit, index 0, ends the process. Continue, which is the default button, or closing
     * the dialog returns to the caller, which then asks its own question again.
     */
    public void confirmExit()
    {
        String choices[] = new String[]{"Exit", "Continue"};
        if (JOptionPane.showOptionDialog(this,
                           "Do you really want to exit?\n\n" +
                           "If you wish to abort the installation, press\n" +
                           "again the Exit button. To resume the installation\n" +
                           "process, please click the Continue button.\n ",
                           "Exit Installation",
                           JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
                           null, choices, choices[1]) == 0)
            System.exit(0);
    }
}
