/*
 * Drives FolderBrowser over a JUnit temporary folder that holds two sub-folders and one plain
 * file. It checks the listing, the path a selection writes into the text field, and paths typed
 * into the field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.Arrays;

import javax.swing.JList;
import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FolderBrowserTest
{
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void browsingListsFoldersAndSelectingOneFillsTheField() throws Exception
    {
        File dir = temp.getRoot();
        temp.newFolder("beta");
        temp.newFolder("alpha");
        temp.newFile("notes.txt");

        FolderBrowser browser = new FolderBrowser();
        browser.browseFile(dir);
        JList<?> list = (JList<?>) browser.getJScrollPane().getViewport().getView();
        // Component 1 is the text field, because getJTextFieldPanel adds the label first and the
        // field second.
        JTextField field = (JTextField) browser.getJTextFieldPanel().getComponent(1);

        Object[] names = new Object[list.getModel().getSize()];
        for (int i = 0; i < names.length; i++)
            names[i] = list.getModel().getElementAt(i);
        // The plain file is left out, ".." comes first because the temporary root has a parent,
        // and alpha comes before beta because the listing is sorted rather than kept in creation
        // order.
        assertEquals(Arrays.asList("..", "alpha", "beta"), Arrays.asList(names));

        assertNull(browser.getSelectedFolder());
        list.setSelectedIndex(1);
        assertEquals(new File(dir, "alpha").getAbsolutePath(), field.getText());
        assertEquals(new File(dir, "alpha").getAbsoluteFile(), browser.getSelectedFolder());
        list.setSelectedIndex(0);
        assertEquals(dir.getAbsoluteFile().getParentFile(), browser.getSelectedFolder());

        field.setText("/opt/typed");
        assertEquals(new File("/opt/typed"), browser.getSelectedFolder());
        field.setText("");
        assertNull(browser.getSelectedFolder());
    }
}
