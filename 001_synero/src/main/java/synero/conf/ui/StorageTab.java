/*
 * Presents a settings page where the user picks a primary directory, an optional DI directory and
 * a list of extra copy directories, and writes them into the Configuration's storage info. The
 * constructor builds the widgets, fills them from the configuration, attaches listeners and then
 * sets the button states, in that order. The browse and add actions all go through
 * browseForDirectory. They refuse any path already used in one of the three places, and on success
 * they call fireInternalDataChanged. Both apply and the Test button run testDirectories, so
 * nothing is stored unless every check passes.
 */
package synero.conf.ui;

import java.awt.FileDialog;
import java.awt.GridBagConstraints;
import java.io.File;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import synero.Resources;
import synero.conf.Configuration;

import qml.ext.JTextFieldEx;
import qml.ext.event.InternalDataChangedEvent;
import qml.ext.Util;

/**
 * Registers itself as an InternalDataChangedListener on both text fields' documents, so typing in
 * them reaches internalDataChanged below.
 */
public class StorageTab extends ConfigTabPage {
	//---------------------------------------------------------------------------------------
	public StorageTab(Configuration config) {
		// updateView reads from getConfiguration, which returns the object passed here.
		super(config);
		initComponents();
		// Values are loaded before listeners are attached, so filling the fields and the list does
		// not reach copyDirsValueChanged or this tab's internalDataChanged.
		updateView();
		hookUpUIEvents();
		// Runs last so the Remove and Test buttons match the data just loaded.
		updateUIState();
	}
	//---------------------------------------------------------------------------------------
	public void setEnabled(boolean enabled) {
		// Disabling a Swing container does not disable its children, so each control is switched
		// here as well.
		super.setEnabled(enabled);

		copyDirs.setEnabled(enabled);
		primaryDir.setEnabled(enabled);
		diDir.setEnabled(enabled);
		primaryBrowse.setEnabled(enabled);
		diBrowse.setEnabled(enabled);
		copyDirsAdd.setEnabled(enabled);
		copyDirsRemove.setEnabled(enabled);
		testDirs.setEnabled(enabled);
	}
	//---------------------------------------------------------------------------------------
	public void apply() {
		// testDirectories shows its own error dialog on failure; in that case nothing is written
		// and the base apply is not called.
		if (testDirectories()) {
			Configuration config = getConfiguration();
			String strPrimaryDir = primaryDir.getText();
			String strDiDir = diDir.getText();
			DefaultListModel model =
				(DefaultListModel) copyDirs.getModel();
			// Copies the list entries in display order into a new list, so the stored list is
			// separate from the Swing model.
			ArrayList dirs = new ArrayList();
			for (int i = 0; i < model.getSize(); ++i)
				dirs.add(model.get(i));
	
			config.getStorageInfo().setPrimaryDir(strPrimaryDir);
			config.getStorageInfo().setDIDir(strDiDir);
			config.getStorageInfo().setCopyDirs(dirs);
	
			// The base apply runs only after all three storage values are set.
			super.apply();
		}
	}
	//---------------------------------------------------------------------------------------
	public void updateView() {
		Configuration config = getConfiguration();
		primaryDir.setText(config.getStorageInfo().getPrimaryDir());
		diDir.setText(config.getStorageInfo().getDIDir());

		// Copy dirs
		DefaultListModel model = (DefaultListModel) copyDirs.getModel();
		// Clearing first makes a repeated call replace the list contents rather than append to
		// them.
		model.clear();
		for (int i = 0; i < config.getStorageInfo().getCopyDirs().size(); ++i)
			model.addElement(config.getStorageInfo().getCopyDirs().get(i));
	}
	//---------------------------------------------------------------------------------------
	private void hookUpUIEvents() {
		// Each anonymous listener only forwards to a private handler below.
		primaryBrowse.addActionListener(
			new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					primaryBrowseActionPerformed(e);
				}
			});
		diBrowse.addActionListener(
			new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					diBrowseActionPerformed(e);
				}
			});
		copyDirs.addListSelectionListener(
			new javax.swing.event.ListSelectionListener() {
				public void valueChanged(javax.swing.event.ListSelectionEvent e) {
					copyDirsValueChanged(e);
				}
			});
		copyDirsAdd.addActionListener(
			new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					copyDirsAddActionPerformed(e);
				}
			});
		copyDirsRemove.addActionListener(
			new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					copyDirsRemoveActionPerformed(e);
				}
			});
		testDirs.addActionListener(
			new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					testDirsActionPerformed(e);
				}
			});

		((JTextFieldEx.DocumentEx) primaryDir.getDocument()).
			addInternalDataChangedListener(this);
		((JTextFieldEx.DocumentEx) diDir.getDocument()).
			addInternalDataChangedListener(this);
	}
	//---------------------------------------------------------------------------------------
	private void copyDirsValueChanged(javax.swing.event.ListSelectionEvent e) {
		// A selection change matters only for whether Remove is enabled.
		updateUIState();
	}
	//---------------------------------------------------------------------------------------
	private void diBrowseActionPerformed(java.awt.event.ActionEvent e) {
		// A null result means the dialog was cancelled and nothing changes.
		File file = browseForDirectory();

		if (file != null) {
			String path = file.getAbsolutePath();
			// A path equal to the primary, DI or any copy entry is refused, so one folder is never
			// chosen twice. This includes the DI field's own current value: picking the same
			// folder again shows this error.
			if (isPathUsed(path)) {
				JOptionPane.showMessageDialog(
					this,
					"This path (" + path + ") has been used.",
					"DI Directory",
					JOptionPane.ERROR_MESSAGE);
			}
			else {
				// The new path is written, the buttons are refreshed, and listeners are told the
				// tab has changed.
				diDir.setText(path);
				updateUIState();
				fireInternalDataChanged(this);
			}
		}
	}
	//---------------------------------------------------------------------------------------
	private void primaryBrowseActionPerformed(java.awt.event.ActionEvent e) {
		// Same flow as the DI handler, but the chosen folder goes into the primary field.
		File file = browseForDirectory();

		if (file != null) {
			String path = file.getAbsolutePath();
			if (isPathUsed(path)) {
				String msg = new StringBuffer().
					append("This path (").append(path).append(") has been used.").
					toString();
				JOptionPane.showMessageDialog(
					this,
					msg,
					"Copy Directory",
					JOptionPane.ERROR_MESSAGE);
			}
			else {
				primaryDir.setText(file.getAbsolutePath());
				updateUIState();
				fireInternalDataChanged(this);
			}
        }
	}
	//---------------------------------------------------------------------------------------
	private void copyDirsAddActionPerformed(java.awt.event.ActionEvent e) {
		// The model is fetched up front but used only when a new path is accepted.
		File file = browseForDirectory();
		DefaultListModel model = (DefaultListModel) copyDirs.getModel();

		if (file != null) {
			String path = file.getAbsolutePath();
			if (isPathUsed(path)) {
				String msg = new StringBuffer().
					append("This path (").append(path).append(") has been used.").
					toString();
				JOptionPane.showMessageDialog(
					this,
					msg,
					"Copy Directory",
					JOptionPane.ERROR_MESSAGE);
			}
			else {
				// Any exception from adding the row or notifying listeners is printed and not
				// passed on, so the event handler returns normally.
				try {
					model.addElement(file.getAbsolutePath());
					updateUIState();
					fireInternalDataChanged(this);
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	//---------------------------------------------------------------------------------------
	private void testDirsActionPerformed(java.awt.event.ActionEvent e) {
		// Only the success message is shown here; on failure testDirectories has already shown the
		// error.
		if (testDirectories()) {
			JOptionPane.showMessageDialog(
				this,
				"All directories tested, no errors found.",
				Resources.getStringBundle().getString("app.name"),
				JOptionPane.INFORMATION_MESSAGE);
		}
	}
	//---------------------------------------------------------------------------------------
	private boolean testDirectories() {
		// Checks run in a fixed order (primary, DI, copy directories), and each later check
		// requires that no error was found yet, so only the first problem is reported. Example: an
		// empty primary field gives "cannot be empty", and the writability checks are skipped.
		String strPrimaryDir = primaryDir.getText();
		String strDiDir = diDir.getText();
		ArrayList copyDirs = getCopyDirs();

		boolean error = false;
		String message = "";
		// The primary directory is required; the DI directory below is optional.
		if (strPrimaryDir.length() == 0) {
			error = true;
			message = "Primary directory cannot be empty.";
		}

		if ((!error) && (!qml.IOUtil.isDirectoryhWritable(strPrimaryDir))) {
			error = true;
			message = new StringBuffer().
				append("Primary directory \"").
				append(strPrimaryDir).
				append("\" is not writable and cannot be used.").
				toString();
		}

		// An empty DI field skips its writability check entirely.
		if ((!error) &&
			(strDiDir.length() != 0) &&
			(!qml.IOUtil.isDirectoryhWritable(strDiDir))) {
			error = true;
			message = new StringBuffer().
				append("Diagnostic Imaging directory \"").
				append(strDiDir).
				append("\" is not writable and cannot be used.").
				toString();
		}

		if (!error) {
			// Stops at the first copy directory that fails. With three entries where the second
			// fails, the message names the second and the third is not checked.
			for (int i = 0; i < copyDirs.size(); ++i) {
				if (!qml.IOUtil.isDirectoryhWritable((String) copyDirs.get(i))) {
					error = true;
					message = new StringBuffer().
						append("Copy directory \"").
						append((String) copyDirs.get(i)).
						append("\" is not writable and cannot be used.").
						toString();
					break;
				}
			}
		}

		// At most one dialog is shown per call.
		if (error) {
			JOptionPane.showMessageDialog(
				this,
				message,
				Resources.getStringBundle().getString("app.name"),
				JOptionPane.ERROR_MESSAGE);
		}

		return (!error);
	}
	//---------------------------------------------------------------------------------------
	private boolean isPathUsed(String path) {
		// Comparison is exact string equality, so paths that differ only in case or a trailing
		// separator count as different. Typed text in the fields is compared as it stands.
		boolean bPathUsed = path.equals(primaryDir.getText());
		if (!bPathUsed) {
			bPathUsed = path.equals(diDir.getText());
		}
		if (!bPathUsed) {
			for (int i = 0; i < copyDirs.getModel().getSize(); ++i) {
				if (path.equals(copyDirs.getModel().getElementAt(i).toString())) {
					bPathUsed = true;
					break;
				}
			}
		}
		return bPathUsed;
	}
	//---------------------------------------------------------------------------------------
	private ArrayList getCopyDirs() {
		// Converts each list element with toString, which gives testDirectories the String values
		// its casts expect.
		ArrayList dirs = new ArrayList();
		for (int i = 0; i < copyDirs.getModel().getSize(); ++i)
			dirs.add(copyDirs.getModel().getElementAt(i).toString());
		return dirs;
	}
	//---------------------------------------------------------------------------------------
	private void copyDirsRemoveActionPerformed(java.awt.event.ActionEvent e) {
		// getSelectedIndex gives -1 when no row is selected; the guard below returns early in that
		// case.
		int index = copyDirs.getSelectedIndex();
		DefaultListModel model = (DefaultListModel) copyDirs.getModel();

		if (index == -1)
			return;

		model.remove(copyDirs.getSelectedIndex());
		// After removing the last row, the old index equals the new size, so it steps back one.
		// Example: with 3 rows, removing index 2 leaves size 2, and index 1 is selected. Removing
		// the only row leaves index -1.
		if (index == model.getSize())
			--index;
		copyDirs.setSelectedIndex(index);
		copyDirs.ensureIndexIsVisible(index);

		fireInternalDataChanged(this);
	}
	//---------------------------------------------------------------------------------------
    protected File browseForDirectory()
    {
        File file = null;
        // The cast assumes this tab sits inside a JFrame; the frame becomes the dialog's parent
        // and supplies its title.
        JFrame parent = (JFrame) getRootPane().getTopLevelAncestor();
        // On Mac OS X a native FileDialog is used. The apple.awt.fileDialogForDirectories property
        // is set true only around show(), so this dialog selects folders and later FileDialogs
        // select files again.
        if (Util.MAC_OS_X) 
        {
            FileDialog dialog = new FileDialog(
                parent, parent.getTitle(), FileDialog.LOAD);
            System.setProperty("apple.awt.fileDialogForDirectories", "true");
            dialog.show();            
            System.setProperty("apple.awt.fileDialogForDirectories", "false");
            
            // getFile is null on cancel; otherwise the directory and name are joined into the
            // chosen folder.
            if (dialog.getFile() != null)
            {
                if (dialog.getDirectory() != null)
                    file = new File(dialog.getDirectory(), dialog.getFile());
                else
                    file = new File(dialog.getFile());
            }
        }
        else
        {
            // Elsewhere a JFileChooser limited to directories is used; any result but approval
            // returns null.
            JFileChooser chooser = new JFileChooser();
            chooser.setFileSelectionMode(
                       JFileChooser.DIRECTORIES_ONLY);
            int option = chooser.showOpenDialog(this);
            if (option == JFileChooser.APPROVE_OPTION) {
                file = chooser.getSelectedFile();
            }
        }
        
        return file;
    }	
	//---------------------------------------------------------------------------------------
	/**
	 * Typing in the primary or DI field updates the Test button too.
	 */
	public void internalDataChanged(InternalDataChangedEvent e) {
		// Button states are refreshed before the event is passed on to the base class.
		updateUIState();
		super.internalDataChanged(e);
	}
	//---------------------------------------------------------------------------------------
	private void updateUIState() {
		// Remove needs a non-empty list and a selected row. Test needs content in any of the three
		// places. Example: primary "a" with an empty list and empty DI field turns Test on and
		// Remove off.
		int copyDirCout = copyDirs.getModel().getSize();
		copyDirsRemove.setEnabled((copyDirCout > 0) &&
			(copyDirs.getSelectedIndex() != -1));

		testDirs.setEnabled(
			(copyDirCout > 0) ||
			(primaryDir.getText().length() > 0) ||
			(diDir.getText().length() > 0));
	}
	//---------------------------------------------------------------------------------------
    private void initComponents()
    {
        ///////////////////////////////////////////////////////////////////
        // Adjusts the components size
        setMinimumSize(new java.awt.Dimension(550, 350));
        // Preferred size is set equal to the 550x350 minimum.
        setPreferredSize(getMinimumSize());
        setLayout(new java.awt.GridBagLayout());
        
        java.awt.GridBagConstraints gridBagConstraints;
        // The inner panel has two columns: fields and the list in column 0 with weightx 1, and
        // buttons in column 1.
        JPanel panel = new JPanel(new java.awt.GridBagLayout());
        
        ///////////////////////////////////////////////////////////////////
        // Row 0
        // label for primary storage directory path
        // (one constraints object is reused for all rows of the inner panel)
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 0.5;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        panel.add(new JLabel("Primary directory:"), gridBagConstraints);
        
        ///////////////////////////////////////////////////////////////////
        // Row 1
        // Primary Directory Path Field
        primaryDir = new JTextFieldEx(25);        
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        panel.add(primaryDir, gridBagConstraints);        
        
        // Browse
        primaryBrowse = new JButton("...");
        // fill NONE keeps the browse button at its natural size while the text field stretches.
        gridBagConstraints.fill = java.awt.GridBagConstraints.NONE;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.weighty = 0.5;        
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        panel.add(primaryBrowse, gridBagConstraints);

        ///////////////////////////////////////////////////////////////////
        // Row 2
        // label for copy dirs
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        panel.add(new JLabel("Additional copy directories:"), gridBagConstraints);
        
        ///////////////////////////////////////////////////////////////////
        // Row 3
        // Copy dirs
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        
        JScrollPane copyDirsScoller = new JScrollPane();
        // The list always uses a DefaultListModel; the casts in apply, updateView and the handlers
        // rely on this.
        copyDirs = new JList(new DefaultListModel());
        copyDirsScoller.setViewportView(copyDirs);
        // Single selection means Remove always acts on exactly one index.
        copyDirs.setSelectionMode(
            ListSelectionModel.SINGLE_SELECTION);
        copyDirs.setVisibleRowCount(5);
        copyDirsScoller.setMinimumSize(new java.awt.Dimension(300, 85));
        
        panel.add(copyDirsScoller, gridBagConstraints);
        // Vertical layout Add and Remove button
        JPanel addrm = new JPanel(new java.awt.GridLayout(0, 1, 3, 3));
        copyDirsAdd = new JButton("+");        
        copyDirsRemove = new JButton("-");        
        
        addrm.add(copyDirsAdd);
        addrm.add(copyDirsRemove);
        
        gridBagConstraints.fill = java.awt.GridBagConstraints.NONE;
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        
        panel.add(addrm, gridBagConstraints);
        
        ///////////////////////////////////////////////////////////////////
        // Row 4
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        panel.add(new JLabel("Diagnostic Imaging directory:"),
                              gridBagConstraints);
        
        ///////////////////////////////////////////////////////////////////
        // Row 5
        // DI Directory
        diDir = new JTextFieldEx(25);        
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        panel.add(diDir, gridBagConstraints);
        // Browse
        diBrowse = new JButton("...");
        gridBagConstraints.fill = java.awt.GridBagConstraints.NONE;
        
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        panel.add(diBrowse, gridBagConstraints);
        
        ///////////////////////////////////////////////////////////////////
        // Row 7
        // Test Directories        
        testDirs = new JButton("Test Directories");          
        // Row 6 is left empty. The Test button spans both columns, is centered, is made 8 pixels
        // taller by ipady, and has a 5-pixel top inset.
        gridBagConstraints.weightx = 0.0;
        gridBagConstraints.weighty = 0.5;        
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.CENTER;
        gridBagConstraints.ipady = 8;
        gridBagConstraints.insets = new java.awt.Insets(5, 0, 0, 0);
        
        panel.add(testDirs, gridBagConstraints);
        
        ///////////////////////////
        // A TitledBorder Panel
        gridBagConstraints = new java.awt.GridBagConstraints();
        JPanel borderPanel = new JPanel(new java.awt.GridBagLayout());
        borderPanel.setBorder(
                BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(),
                "Result Storage Locations"));
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.00;
        gridBagConstraints.weighty = 1.00;        
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;        
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 6, 6);
        
        borderPanel.add(panel, gridBagConstraints);
        ////////////////////////////////////        
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 10, 10);
        gridBagConstraints.anchor = GridBagConstraints.PAGE_START;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.00;
        gridBagConstraints.weighty = 1.00;
        add(borderPanel, gridBagConstraints);
        
    }
	//---------------------------------------------------------------------------------------
    // Components declaration
    JList copyDirs;
    JTextFieldEx primaryDir;
    JTextFieldEx diDir;
    JButton primaryBrowse;
    JButton diBrowse;
    JButton copyDirsAdd;
    JButton copyDirsRemove;
    JButton testDirs;
}
