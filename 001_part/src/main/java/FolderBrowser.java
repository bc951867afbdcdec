/*
 * The destination folder chooser of the installer: a list of the sub-folders of the folder being
 * browsed, with ".." for its parent, and a text field that holds the chosen folder's path.
 * Selecting an entry puts its path in the field, a double click opens it, and a path may also be
 * typed.
 */
import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class FolderBrowser
{
    private DefaultListModel<String> names = new DefaultListModel<String>();
    // The folder each list entry stands for, index for index.
    private List<File> folders = new ArrayList<File>();
    private JList<String> list = new JList<String>(names);
    private JScrollPane scrollPane = new JScrollPane(list);
    private JTextField textField = new JTextField(40);

    public FolderBrowser()
    {
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                int index = list.getSelectedIndex();
                if (index >= 0)
                    textField.setText(folders.get(index).getPath());
            }
        });
        list.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                int index = list.locationToIndex(e.getPoint());
                if (e.getClickCount() == 2 && index >= 0)
                    browseFile(folders.get(index));
            }
        });
    }

    public void setVisibleRowCount(int rows)
    {
        list.setVisibleRowCount(rows);
    }

    public void browseFile(File dir)
    {
        dir = dir.getAbsoluteFile();
        names.clear();
        folders.clear();
        if (dir.getParentFile() != null)
        {
            names.addElement("..");
            folders.add(dir.getParentFile());
        }
        File[] files = dir.listFiles();
        if (files != null)
        {
            Arrays.sort(files);
            for (int i = 0; i < files.length; i++)
                if (files[i].isDirectory())
                {
                    names.addElement(files[i].getName());
                    folders.add(files[i]);
                }
        }
    }

    public JScrollPane getJScrollPane()
    {
        return scrollPane;
    }

    public JPanel getJTextFieldPanel()
    {
        JPanel panel = new JPanel(new BorderLayout(5, 0));
        panel.add("West", new JLabel("Destination directory:"));
        panel.add("Center", textField);
        return panel;
    }

    public File getSelectedFolder()
    {
        String path = textField.getText().trim();
        if (path.length() == 0)
            return null;
        return new File(path);
    }
}
