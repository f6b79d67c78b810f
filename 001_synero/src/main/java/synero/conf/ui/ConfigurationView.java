/*
 * Builds the configuration window from five tab pages that share one Configuration, plus Unlock,
 * Apply, OK and Cancel buttons. Editing starts locked, and Unlock enables the pages once the key
 * entered matches the site password. Pages report data changes through internalDataChanged, which
 * enables Apply and OK. Saving applies each dirty page in array order, sets up queues again when
 * the site code has changed, then saves the Configuration. OK, Cancel, closing the window and the
 * macOS Quit menu all end in System.exit.
 */
package synero.conf.ui;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationEvent;
import com.apple.eawt.ApplicationListener;

import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import synero.AboutBox;
import synero.PasswordJDialog;
import synero.conf.Configuration;

import qml.ext.Util;
import qml.ext.event.InternalDataChangedEvent;
import qml.ext.event.InternalDataChangedListener;

/**
 * Presents a GUI for Configuration object.
 *
 */

public class ConfigurationView extends javax.swing.JFrame 
    	implements InternalDataChangedListener, ApplicationListener {

	Configuration configuration;

	/**
	 * Runs during field initialisation on every platform; only the macOS branch in the constructor
	 * registers this frame as a listener.
	 */
	Application thisApp = Application.getApplication();

    /** Creates new form ConfigurationView */

    public ConfigurationView(Configuration conf) {
    	configuration = conf;
        initComponents();

        // On macOS, About, Preferences and Quit from the application menu are routed to
        // handleAbout, handlePreferences and handleQuit.
        if (Util.MAC_OS_X) {
            thisApp.setEnabledAboutMenu(true);
            thisApp.setEnabledPreferencesMenu(true);
            thisApp.addApplicationListener(this);
        }
        
        Util.center(this);
    }

    public void handleAbout(ApplicationEvent event) {
    	showAbout();
    	event.setHandled(true);
    }

    public void handleOpenApplication(ApplicationEvent event) {}

    public void handleOpenFile(ApplicationEvent event) {}

    /**
     * Preferences restores the window if it was iconified by hideWindow.
     */
    public void handlePreferences(ApplicationEvent event) {
    	Util.deiconify(this);
    }

    public void handlePrintFile(ApplicationEvent event) {}

    /**
     * Quit follows the Cancel path, so it may ask for confirmation and then exits with code 1.
     */
    public void handleQuit(ApplicationEvent event) {
        quit();
        event.setHandled(true);
    }

    public void handleReOpenApplication(ApplicationEvent event) {}


    /**
     * Listens to change events from child windows.
     * (Called when an internal data (NOT GUI) has changed).
     */
    public void internalDataChanged(InternalDataChangedEvent e) {
    	// Any reported data change makes saving possible; applyActionPerformed turns Apply off
    	// again after a successful save.
    	apply.setEnabled(true);
		ok.setEnabled(true);
	}
    
    /**
     * Locking disables every page except the Server tab (see setTabPagesEnabled); Unlock stays
     * enabled only while editing is locked.
     */
    public void setEditingLocked(boolean locked)
    {
    	setTabPagesEnabled(!locked);
    	unlock.setEnabled(locked);        	
    }
    
    /**
     * Hides main window.
     */
    private void hideWindow() {
    	Util.iconify(this);
    }

    /**
     * Quits the application.
     */
    private void quit() {
    	// Shares the Cancel logic so that quitting asks the same question when the configuration
    	// is invalid.
    	cancelActionPerformed(null);
    }

	/**
	 * Display about box.
	 */
    private void showAbout() {
    	new AboutBox().setVisible(true);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

		java.awt.GridBagLayout gbl = new java.awt.GridBagLayout();
		java.awt.GridBagConstraints c = new java.awt.GridBagConstraints();

        setFont(new Font("Helvetica", 0, 12));
        getContentPane().setLayout(gbl);
        setSize(600, 440);

	   	jtpConfigurationPane = new javax.swing.JTabbedPane();

	   	site = new SiteInfoTab(configuration);
	   	storage = new StorageTab(configuration);
	   	server = new ServerTab(configuration);
	   	scheduling = new SchedulingTab(configuration);
	   	transfer = new TransferTab(configuration);
	   	
	   	jtpConfigurationPane.addTab("Site", site);
	   	jtpConfigurationPane.addTab("Storage", storage);
	   	jtpConfigurationPane.addTab("Server", server);
	   	jtpConfigurationPane.addTab("Scheduling", scheduling);
	   	jtpConfigurationPane.addTab("Transfer", transfer);
	   	
	   	// The array order sets the order in which saveConfiguration applies pages; the Site page
	   	// comes first, so the queue setup triggered by a new site code runs before later pages are
	   	// applied.
	   	pages = new ConfigTabPage[5];
	   	pages[0] = site;
	   	pages[1] = storage;
	   	pages[2] = server;
	   	pages[3] = scheduling;
	   	pages[4] = transfer;

        c.anchor = java.awt.GridBagConstraints.NORTH;
        c.fill = java.awt.GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0.9;
        c.weighty = 0.8;
		getContentPane().add(jtpConfigurationPane, c);
        
        c.fill = java.awt.GridBagConstraints.HORIZONTAL;
        c.gridx = 1;
        c.gridy = 0;
        c.weightx = 0.1;
        c.weighty = 0.9;
		fillerRight.setPreferredSize(new java.awt.Dimension(30, 100));
		getContentPane().add(fillerRight, c);
        
        c.fill = java.awt.GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 1;
        c.weightx = 1.0;
        c.weighty = 0.1;
        c.ipady = 20;

        // Creates the four buttons, which must exist before the enable calls and listener hookups
        // below.
        getContentPane().add(createTabButtonsPanel(), c);

        // save (apply) changes is never enabled by default
		apply.setEnabled(false);
		// OK also starts disabled; it becomes enabled after a change is reported or after Apply
		// succeeds with a valid configuration.
		ok.setEnabled(false);
        unlock.setEnabled(true);

        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent e) {
                frameClosing(e);
            }
        });
        unlock.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                unlockActionPerformed(e);
            }
        });
        
        apply.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                applyActionPerformed(e);
            }
        });
        ok.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                okActionPerformed(e);
            }
        });
        
        cancel.addActionListener(new java.awt.event.ActionListener() {
           
            public void actionPerformed(java.awt.event.ActionEvent evt) {
            	cancelActionPerformed(evt);
            }
        });
        
        // The frame listens to these pages so that their changes enable Apply and OK.
        site.addInternalDataChangedListener(this);
        storage.addInternalDataChangedListener(this);
        server.addInternalDataChangedListener(this);
        scheduling.addInternalDataChangedListener(this);

        // Tab editing is disabled by default
        setTabPagesEnabled(false);

        setTitle("SyneRo Configuration");

    }

	/**
	 * Handles the frame's window close (X).
	 * @param e
	 */
    private void frameClosing(java.awt.event.WindowEvent e)
    {
        // Closing the window is treated like Cancel; when the user answers No, the frame stays
        // open.
        cancelActionPerformed(null);
    }
    
    /**
     * Saves all changes made on this ConfigurationView.
     */
    private boolean saveConfiguration() {
    	try {
			// Only dirty pages are applied, and the first page that cannot be committed stops the
			// loop before anything is saved.
			for(int i = 0; i < pages.length; i++) {
				if(pages[i].isDirty()) {
					// ConfigTabPage.apply clears the dirty flag, so a page that is still dirty
					// afterwards did not complete its apply.
					pages[i].apply();
					if(pages[i].isDirty()) {
						// the page could not be commited to its configuration object
						return false;
					}							
					// A new site code requires queue and lab data to be set up again; an
					// unrecognised code throws and ends up in the error dialog below.
					if(pages[i] == site && site.isSiteCodeChanged()) {
						configureQueuesAndLabInfoForSite(site);
					}
				}
			}
			// The Configuration is saved only after every dirty page has been applied without
			// error.
			configuration.save();
			return true;
    	} catch(Exception ex) {
    		// Exceptions without a message fall back to their toString text so that the dialog is
    		// never blank.
    		String msg = (ex.getMessage() == null) ? "An unknown error has occurred [type=" + ex.toString() + "]." : ex.getMessage();
    		JOptionPane.showMessageDialog(this, msg, "Configuration Error", JOptionPane.ERROR_MESSAGE);
    	}
    	
    	return false;
    }
    
    private void unlockActionPerformed(java.awt.event.ActionEvent e) {
    	PasswordJDialog dlg = new PasswordJDialog(this, true);

        dlg.setPassword("");
        dlg.setPasswordFieldLabel("Key: ");
        dlg.setInstructionText("Please enter your key to unlock.");
        dlg.setTitle(getTitle());
        dlg.setLocationRelativeTo(getContentPane());  

        dlg.setVisible(true);
   		if(dlg.isCanceled()) return;
   		
   		String response = dlg.getPassword();
   		// A null reply counts as an empty key, and surrounding spaces are ignored before
   		// comparing.
   		response = (response == null) ? "" : response.trim();
   		// Compares against the decoded password from SiteInfo; a match unlocks editing.
   		if(response.equals(configuration.getSiteInfo().getPassword())) {
   			setEditingLocked(false);
   		} else if(response.length() > 0) {
   			JOptionPane.showMessageDialog(rootPane, "The key is incorrect.", getTitle(), JOptionPane.ERROR_MESSAGE);
   		}

    }
    
    /**
     * Saves current modifications on the ConfigurationView and perform
     * any necessary operations or set up the configuration object to
     * contain user modifications on the ConfigurationView.
     * @param e
     */
    private void applyActionPerformed(java.awt.event.ActionEvent e) {
		// After a failed save both buttons keep their state so the user can retry; after a
		// successful one, OK stays enabled only if the whole configuration validates.
		if(saveConfiguration()) {
			apply.setEnabled(false);
			ok.setEnabled(configuration.validate());
		}
    }

	/**
	 * Sets up the queues and lab information for the new site
	 * specified in the site code.
	 * @param si the Site Information Tab
	 * @throws Exception if the site code is not recognized
	 */
	private void configureQueuesAndLabInfoForSite(SiteInfoTab si) throws Exception {
		Configuration conf = si.getConfiguration(); 
		String sc = conf.getSiteInfo().getSiteCode();
		// Either a missing lab code or a lab code with no NATA ID counts as an unrecognised site
		// code.
		String labCode = conf.extractLabCode(sc);
		if(labCode == null || conf.getNataIDForLabCode(labCode) == null) {
			throw new Exception("Unrecognized site code [" + sc + "].");
		}
		conf.setLabCode(labCode);
		conf.setNataID(conf.getNataIDForLabCode(labCode));
		conf.createDefaultQueues(true);
		// Refreshes the Server tab so that it shows the queues just created.
		server.updateQueues();
		// Reached only on success, so after a failure the page still reports a changed site code.
		si.setSiteCodeChanged(false);
	}

    private void okActionPerformed(java.awt.event.ActionEvent e) {
    	int response = 0;

		// When saving fails, the window stays open; when it succeeds, exit code 0 is used only for
		// a valid configuration, and an invalid one exits with 1 after a Yes.
		if(saveConfiguration()) {
			if(!configuration.validate()) {
		        response = JOptionPane.showConfirmDialog(rootPane, "SyneRo configuration is incomplete or incorrect.\nDo you really want to quit?", getTitle(), JOptionPane.YES_NO_OPTION);
		        if(response == JOptionPane.YES_OPTION) {
		        	endConfiguration(1);
		        }	        		
			} else {
				endConfiguration(0);
			}
		}
		
    }

	/**
	 * Asks for confirmation when the configuration is invalid,
	 * then ends the configuration.
	 */
    private void cancelActionPerformed(java.awt.event.ActionEvent e) {
    	// Starts at 0, the value of JOptionPane.YES_OPTION, so a valid configuration skips the
    	// dialog and exits at once.
    	int response = 0;

		if(!configuration.validate()) {
	        response = JOptionPane.showConfirmDialog(rootPane, "SyneRo configuration is incomplete or incorrect.\nDo you really want to quit?", getTitle(), JOptionPane.YES_NO_OPTION); 
		} 
		// Only an explicit No keeps the window open; closing the dialog returns CLOSED_OPTION
		// (-1), which also exits with code 1.
		if(response != JOptionPane.NO_OPTION) {
			endConfiguration(1);
		}
    }

	/**
	 * Ends the configuration and destroys this frame.
	 *
	 */
	private void endConfiguration(int exitCode) {
		// Disposes the frame first, then ends the whole JVM with the given code.
		dispose();
		System.exit(exitCode);
	}

    /** Enables/Disables the tabbed pages.
     * Use this method to lock/unlock editing on the tab pages.
     * @param enabled if set to true enable the tabbed pages, else
     * the tabbed pages are disabled.
     */

	private void setTabPagesEnabled(boolean enabled) {
	   	// The Server tab is skipped, so locking or unlocking never changes its enabled state.
	   	for(int i = 0; i < pages.length; i++) {
	   		if(!(pages[i] instanceof ServerTab)) {
   		 		pages[i].setEnabled(enabled);	   		 			
	   		}
	   	}
	}

    /**
     * Creates and returns a button panel for the configuration window.
     * @return a panel containing the configuration view buttons
     */
    private JPanel createTabButtonsPanel() {

        tabButtonsPanel = new JPanel();
		// TRAILING alignment places the buttons at the end of the row, in the order they are
		// added.
		tabButtonsPanel.setLayout(new FlowLayout(java.awt.FlowLayout.TRAILING));
		
        unlock = new JButton("Unlock");
        unlock.setToolTipText("Unlock to make changes.");
		unlock.setPreferredSize(new java.awt.Dimension(90, 30));
	    tabButtonsPanel.add(unlock);

        apply = new JButton("Apply");
		apply.setPreferredSize(new java.awt.Dimension(90, 30));
	    tabButtonsPanel.add(apply);

        ok = new JButton("OK");
		ok.setPreferredSize(new java.awt.Dimension(90, 30));
	    tabButtonsPanel.add(ok);

        cancel = new JButton("Cancel");
		cancel.setPreferredSize(new java.awt.Dimension(90, 30));
	    tabButtonsPanel.add(cancel);
       
        return tabButtonsPanel;
    }

    /**
     * Assigned in createTabButtonsPanel rather than at declaration, so they are null until
     * initComponents has called it.
     */
    private JButton cancel;
    private JButton ok;
    private JButton apply;
    private JButton unlock;
    private JPanel tabButtonsPanel;

    private JTabbedPane jtpConfigurationPane; 
    private SiteInfoTab site;
    private ServerTab server;
	private SchedulingTab scheduling;
    private StorageTab storage;
    private TransferTab transfer;
    
    private ConfigTabPage[] pages;
    /**
     * Created at declaration, so it already exists when initComponents sets its size and adds it.
     */
    private JPanel fillerRight = new JPanel();
    
}
