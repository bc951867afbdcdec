/*
 * Builds small jars with JarOutputStream and checks four things about extractDirFromJar: it copies
 * the demo pack into the destination byte for byte, it leaves other jar entries out, it creates
 * folders the jar does not list, and it throws IOException when the destination is a file.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PortfolioInstallerTest
{
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void extractDirFromJarInstallsThePackUnderTheDestinationDirectory() throws Exception
    {
        byte[] readme = "read me\n".getBytes("US-ASCII");
        byte[] library = new byte[10000];
        // 7 is odd, so every 256 consecutive bytes take all 256 values, and a copy that drops,
        // reorders or alters bytes fails the comparison.
        for (int i = 0; i < library.length; i++)
            library[i] = (byte) (i * 7);
        File jar = temp.newFile("installer.jar");
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        String[] entries = {"PortfolioDemo/", "PortfolioDemo/Deployment/", "PortfolioDemo/README.TXT",
                            "PortfolioDemo/Deployment/portfolio.jar", "Images/finale.jpg"};
        // Null marks the two directory entries, which get no data; the image entry reuses the
        // README bytes, since the test only checks that it is absent.
        byte[][] contents = {null, null, readme, library, readme};
        for (int i = 0; i < entries.length; i++)
        {
            out.putNextEntry(new ZipEntry(entries[i]));
            if (contents[i] != null)
                out.write(contents[i]);
            out.closeEntry();
        }
        out.close();

        File destination = temp.newFolder("destination");
        PortfolioInstaller.extractDirFromJar(jar.getPath(), PortfolioInstaller.packsDirName,
                                             PortfolioInstaller.destinationDirName, destination);

        File installed = new File(destination, "Portfolio4.2-J2SE-Demo");
        assertArrayEquals(readme, Files.readAllBytes(new File(installed, "README.TXT").toPath()));
        assertArrayEquals(library, Files.readAllBytes(new File(installed, "Deployment/portfolio.jar").toPath()));
        // Images/finale.jpg lies outside PortfolioDemo, so neither the installed folder nor the
        // destination may receive it.
        assertFalse(new File(installed, "Images").exists());
        assertFalse(new File(destination, "Images").exists());
        assertTrue(new File(installed, "Deployment").isDirectory());
    }

    @Test
    public void extractDirFromJarMakesFoldersTheJarDoesNotListAndReportsWhatItCannotWrite() throws Exception
    {
        byte[] library = "library".getBytes("US-ASCII");
        File jar = temp.newFile("installer.jar");
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        // Only the file entry is written, with no entries for PortfolioDemo/ or Deployment/, so
        // extraction has to create those folders itself.
        out.putNextEntry(new ZipEntry("PortfolioDemo/Deployment/portfolio.jar"));
        out.write(library);
        out.close();

        File destination = temp.newFolder("destination");
        PortfolioInstaller.extractDirFromJar(jar.getPath(), PortfolioInstaller.packsDirName,
                                             PortfolioInstaller.destinationDirName, destination);
        assertArrayEquals(library, Files.readAllBytes(
            new File(destination, "Portfolio4.2-J2SE-Demo/Deployment/portfolio.jar").toPath()));

        // a file in place of the destination folder can hold nothing
        try
        {
            // The jar itself is passed as the destination, an existing regular file, so no folder
            // can be made under it.
            PortfolioInstaller.extractDirFromJar(jar.getPath(), PortfolioInstaller.packsDirName,
                                                 PortfolioInstaller.destinationDirName, jar);
            fail();
        }
        catch (IOException e) {}
    }
}
