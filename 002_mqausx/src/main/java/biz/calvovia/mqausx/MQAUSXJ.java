/*
 * Shows a modal Swing dialog that also serves as the MQ client security exit, so the channel's
 * calls to securityExit and the dialog's buttons work on the same text fields and the same three
 * flags. When a valid first request message arrives from the server side, credentials come from
 * one of three places: CredentialsParser (system properties or the channel's security user data),
 * a saved SsoStateManager entry for the connection name, or the user through the blocking show().
 * Accepted credentials go to SecurityExitHandler, which builds the reply buffer. When the second
 * request arrives, the accepted credentials are stored for that connection name. Logging goes
 * through LogUtils, with the mode and file taken from LogSettings.
 */
package biz.calvovia.mqausx;

import biz.calvovia.mqausx.handlers.CredentialsParser;
import biz.calvovia.mqausx.handlers.LogSettings;
import biz.calvovia.mqausx.handlers.SecurityExitHandler;
import biz.calvovia.mqausx.handlers.SsoStateManager;
import biz.calvovia.mqausx.utils.LogUtils;

import com.ibm.mq.MQChannelDefinition;
import com.ibm.mq.MQChannelExit;
import com.ibm.mq.MQSecurityExit;
import com.ibm.mq.constants.CMQXC;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * A single instance is both the window and the exit. After the modal show() returns, securityExit
 * reads the fields and flags that the dialog's listeners set, so both sides must keep to the
 * meaning of accepted, cancelled and requestTwoSent.
 */
public class MQAUSXJ extends JDialog implements ActionListener
											  , MQSecurityExit
{	
	/**
	 * Used to build the fallback log file path and the version line written in dialogInit.
	 */
	private static final String programName = "MQAUSXJ";
	private JTextField  queueManagerField;
	private JTextField  connectionNameField;
	private JTextField  userIdField;
	private JPasswordField passwordField;
	private JTextField  serverNameField;
	private JCheckBox	saveServerNameBox;
	private JButton 	okButton;
    private JButton 	cancelButton;
    /**
     * Set true once credentials are usable: OK pressed with both fields filled, both given to the
     * two-argument constructor, parsed by loadCredentials, or restored from saved state.
     * securityExit sends a reply only while this is true and cancelled is false.
     */
    private boolean 	accepted        = false;
    /**
     * Once true, a later first request skips the dialog and is suppressed, because nothing in
     * securityExit sets it back to false except a restored SSO state.
     */
    private boolean 	cancelled       = false;
    /**
     * Becomes true only when the second request arrives after acceptance. It keeps MQXR_TERM from
     * marking the instance cancelled, and it makes later first requests skip the dialog.
     */
    private boolean		requestTwoSent	= false;
    /**
     * Passed unchanged to every LogUtils.writeLog call, together with logFileName.
     */
    private String 		logMode 	= "N";
    private String 		logFileName  	= MQAUSXConstants.DEFAULT_LOG_FILE;
    /**
     * Stays null unless the one-argument constructor gets non-blank text; non-blank channel
     * securityUserData replaces it on each first request before it is passed to loadCredentials.
     */
    private String		securityExitData;
    private ResourceBundle resourceBundle;
    
    /**
     * Load the resource bundle
     * 
     * @param locale
     */
    private void loadBundle(Locale locale) 
    {
		// ResourceBundle.getBundle throws MissingResourceException when no bundle matches, so a
		// missing language file stops construction at this point.
		resourceBundle = ResourceBundle.getBundle("biz.calvovia.mqausx.lang/Lang", locale);			
    }
    
    /**
     * Every other constructor calls this one first, so the log settings, the bundle, the title and
     * the saved preferences are always in place before any pre-fill.
     */
    public MQAUSXJ()
    {		
    	// JDialog's constructor calls dialogInit() before this class's field initializers run. The
    	// initializers then reset logMode, logFileName and the three flags to their declared
    	// defaults. Fields without an initializer, such as the text fields and resourceBundle,
    	// keep what dialogInit() set. That is why the log settings are read again here.
    	super();
    	
    	// A new LogSettings is read here rather than kept from dialogInit, because dialogInit's
    	// values are lost to the field initializers.
    	LogSettings logSettings = new LogSettings();
    	logMode 	= logSettings.getLogMode();
    	logFileName  	= logSettings.getLogFile();
    	
        // An empty configured file name falls back to a path derived from programName.
        if ("".equals(logFileName))
        {
        	logFileName = LogUtils.logFilePath(programName);
        }
        LogUtils.writeLog(logMode, logFileName, true, "MQAUSXJ() - constructor instantiated - after super().\n".getBytes());
        
        // Reloads the bundle with the current default locale before the title is read from it.
        loadBundle(Locale.getDefault());
        
        setTitle(resourceBundle.getString("dialog.authusersecurityexit"));
        setModal(true);
        setResizable(false);
        
        // With the no-argument JDialog constructor the owner is Swing's shared hidden frame, so
        // getOwner() returns a frame here and again in dialogInit and dialogCleanUp.
        setLocationRelativeTo(getOwner());        
        // Overwrites the empty user id and server fields built in dialogInit with the saved
        // values; the password is never loaded from preferences.
        loadPrefs(logSettings);      
        
        requestTwoSent = false;
    }
       
    /**
     * Takes the security exit data used to look up the credentials.
     * 
     * @param securityExitData - security exit data
     */
    public MQAUSXJ(String securityExitData)
    {
    	// The full setup runs first, so the saved preferences are already loaded when the exit
    	// data is recorded.
    	this();
    	
    	// Null or blank data leaves securityExitData null; loadCredentials then runs the parser
    	// only if one of the system properties is set.
    	if (securityExitData != null && !"".equals(securityExitData.trim()))
    	{
    		this.securityExitData = securityExitData.trim();
    	}
    	
    	// Only the presence of the data is logged, as a mask, never its content.
    	LogUtils.writeLog(logMode, logFileName, true, ("MQAUSXJ(d) - constructor instantiated - securityExitData=" + (securityExitData == null ? null : "****") + ".\n").getBytes());
    }
    
    /**
     * Pre-fills the user id and password fields.
     * 
     * @param userId - user name to use
     * @param password - password to use
     */
    public MQAUSXJ(String userId, String password)
    {
    	this();
    	
    	// A blank argument leaves whatever loadPrefs put into the field, so a saved user id can
    	// still count below.
    	if (userId != null && !"".equals(userId.trim()))
    	{
    		userIdField.setText(userId.trim());
    	}
    	
    	if (password !=null && !"".equals(password.trim()))
    	{
    		passwordField.setText(password.trim());
    	}
    	
    	// Checks the fields, not the arguments. Example: userId null, a saved user id of "bob" and
    	// password "pw" give accepted true, and securityExit then skips the dialog.
    	if (!"".equals(userIdField.getText()) && !"".equals(new String(passwordField.getPassword())))
        {
    		accepted = true;
        }
    	// The user id is logged as passed, before trimming; the password is masked.
    	LogUtils.writeLog(logMode, logFileName, true, ("MQAUSXJ(u,p) - constructor instantiated - UserID=" + userId + " : password=****" + ".\n").getBytes());
    }
    
    /**
     * The same constraints object is reused for every add, so callers set anchor and insets before
     * each call. GridBagLayout copies the constraints on add, so later changes do not move
     * components already placed.
     */
    private void addComponent(Component component, GridBagConstraints gridbagconstraints, int gridx, int gridy, int gridwidth, int gridheight)
    {
        gridbagconstraints.gridx = gridx;
        gridbagconstraints.gridy = gridy;
        gridbagconstraints.gridwidth = gridwidth;
        gridbagconstraints.gridheight = gridheight;
        getContentPane().add(component, gridbagconstraints);
    }
    
    /**
     * Same as addComponent, but places the component in the given panel instead of the content
     * pane.
     */
    private void addToPanel(JPanel panel, Component component, GridBagConstraints gridbagconstraints, int gridx, int gridy, int gridwidth, int gridheight)
    {
        gridbagconstraints.gridx = gridx;
        gridbagconstraints.gridy = gridy;
        gridbagconstraints.gridwidth = gridwidth;
        gridbagconstraints.gridheight = gridheight;
        panel.add(component, gridbagconstraints);
    }   
    
    /**
     * The JDialog constructor calls this before MQAUSXJ's field initializers run. Every component
     * is built here, and the constructors and securityExit rely on the fields that hold them. The
     * log lines written here use settings read locally, because the field values set here are
     * reset afterwards.
     */
    protected void dialogInit()
    {   
    	super.dialogInit();
    	
    	LogSettings logSettings = new LogSettings();
    	logMode 	= logSettings.getLogMode();
    	logFileName  	= logSettings.getLogFile();
    	
        if ("".equals(logFileName))
        {
        	logFileName = LogUtils.logFilePath(programName);
        }
        LogUtils.writeLog(logMode, logFileName, true, "--------------------------------------------------\n".getBytes());
        LogUtils.writeLog(logMode, logFileName, true, (programName + " : " + MQAUSXConstants.VERSION + " : " + MQAUSXConstants.BUILD_DATE + ".\n").getBytes());
        LogUtils.writeLog(logMode, logFileName, true, "dialogInit() - instantiated.\n".getBytes());
        
        // During construction the field still holds its default null at this point, so the bundle
        // is always loaded here.
        if (resourceBundle == null)
        {
        	loadBundle(Locale.getDefault());
        }
                
        // Fixed size; the constructor also makes the dialog non-resizable, so the layout must fit
        // within 360 by 340.
        setSize(360, 340);
        
        GridBagConstraints gc = new GridBagConstraints();
        
        getContentPane().setLayout(new GridBagLayout());        
    	Dimension okButtonDimension;
    	Dimension cancelButtonDimension;
        okButtonDimension = new Dimension();
        cancelButtonDimension = new Dimension();
        // Only an "en" user.language keeps the narrower buttons (70 and 85 wide); every other
        // language, or none, gets 80 and 110.
        if ("en".equals(System.getProperty("user.language")))
    	{
        	okButtonDimension.setSize(70, 25);
    		cancelButtonDimension.setSize(85, 25);
    	}
        else
    	{
    		okButtonDimension.setSize(80, 25);
    		cancelButtonDimension.setSize(110, 25);
    	}
        
        // Baseline constraints that each block below overrides with its own anchor and insets.
        gc.anchor = GridBagConstraints.WEST;
        gc.weightx = 0D;
        gc.weighty = 0D;
        gc.fill = GridBagConstraints.NONE;
        gc.insets = new Insets(0, 0, 0, 0);
        
////////////////////////////////////////////////////////////////////////////////////////// row -01-user info
    	// start user info block
        // build the text fields and labels for the server, username and password              
        JPanel userInfoPanel = new JPanel(new GridBagLayout());
        userInfoPanel.setBorder(BorderFactory.createTitledBorder(" " + resourceBundle.getString("dialog.title.user_info") + " "));        
        
        gc.anchor = GridBagConstraints.WEST;
        gc.insets = new Insets(0, 10, 0, 10);
        
        JLabel userIdLabel = new JLabel(resourceBundle.getString("dialog.username") + ":");
        userIdLabel.setForeground(Color.black);
        // Inside the panel, labels span grid columns 0 to 2 and fields span columns 3 and 4, on
        // rows 2 to 5.
        addToPanel(userInfoPanel, userIdLabel, gc, 0, 2, 3, 1);
        
        gc.anchor = GridBagConstraints.WEST;
        gc.insets = new Insets(4, 10, 4, 10);
      
        userIdField = new JTextField("", 15);        
        addToPanel(userInfoPanel, userIdField, gc, 3, 2, 2, 1);
        
        gc.anchor = GridBagConstraints.WEST;
        gc.insets = new Insets(0, 10, 0, 10);
        
        JLabel passwordLabel = new JLabel(resourceBundle.getString("dialog.password") + ":");
        passwordLabel.setForeground(Color.black);
        addToPanel(userInfoPanel, passwordLabel, gc, 0, 3, 3, 1);
        
        gc.anchor = GridBagConstraints.WEST;
        gc.insets = new Insets(2, 10, 4, 10);
      
        passwordField = new JPasswordField("", 15);        
        addToPanel(userInfoPanel, passwordField, gc, 3, 3, 2, 1);
        
        gc.anchor = GridBagConstraints.WEST;
        gc.insets = new Insets(0, 10, 0, 10);
        
        JLabel serverLabel = new JLabel(resourceBundle.getString("dialog.server") + ":");
        serverLabel.setForeground(Color.black);
        addToPanel(userInfoPanel, serverLabel, gc, 0, 4, 3, 1);
        
        gc.anchor = GridBagConstraints.WEST;
        gc.insets = new Insets(2, 10, 2, 10);
        
        serverNameField = new JTextField("", 15);
        addToPanel(userInfoPanel, serverNameField, gc, 3, 4, 2, 1);
        
        gc.anchor = GridBagConstraints.WEST;
        
        saveServerNameBox = new JCheckBox(resourceBundle.getString("dialog.saveservername"));
        gc.insets = new Insets(0, 5, 5, 0);
        addToPanel(userInfoPanel, saveServerNameBox, gc, 3, 5, 2, 1);
        
        gc.anchor = GridBagConstraints.WEST;
        gc.insets = new Insets(0, 0, 0, 0);
        // The user block sits at the top of the content grid and spans five columns and three
        // rows.
        addComponent(userInfoPanel, gc, 0, 0, 5, 3);
        
////////////////////////////////////////////////////////////////////////////////////////////////////////// row -02-remote location              
        // build the text fields and labels for the queue manager and host
        JPanel remotePanel = new JPanel(new GridBagLayout());
        remotePanel.setBorder(BorderFactory.createTitledBorder(" " + resourceBundle.getString("dialog.title.remote_location") + " "));
        
        gc.anchor = GridBagConstraints.WEST;
        gc.insets = new Insets(0, 10, 0, 10);
        
        JLabel queueManagerLabel = new JLabel(resourceBundle.getString("dialog.qmgr") + ":");
        queueManagerLabel.setForeground(Color.black);
        addToPanel(remotePanel, queueManagerLabel, gc, 0, 0, 3, 1);
        
        gc.anchor = GridBagConstraints.WEST;
        gc.insets = new Insets(4, 10, 4, 10);
        
        queueManagerField = new JTextField("", 15);
        // Read-only; securityExit fills this field and the connection field from the channel
        // definition just before showing the dialog.
        queueManagerField.setEditable(false);
        addToPanel(remotePanel, queueManagerField, gc, 3, 0, 2, 1);
        
        gc.anchor = GridBagConstraints.WEST;
        gc.insets = new Insets(0, 10, 0, 10);
        
        JLabel connectionLabel = new JLabel(resourceBundle.getString("dialog.host") + ":");
        connectionLabel.setForeground(Color.black);
        addToPanel(remotePanel, connectionLabel, gc, 0, 1, 3, 1);
        
        gc.anchor = GridBagConstraints.WEST;
        gc.insets = new Insets(4, 10, 4, 10);
        
        connectionNameField = new JTextField("", 15);
        connectionNameField.setEditable(false);
        addToPanel(remotePanel, connectionNameField, gc, 3, 1, 2, 1);
 
        gc.anchor = GridBagConstraints.WEST;
        gc.insets = new Insets(10, 0, 0, 0);
        // Placed at row 5 so it sits below the three rows the user block occupies.
        addComponent(remotePanel, gc, 0, 5, 5, 2);
        
////////////////////////////////////////////////////////////////////////////////////////////////////////// row -03-ok/cancel button panel
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        gc.anchor = GridBagConstraints.CENTER;
        gc.insets = new Insets(0, 0, 0, 0);
        
        okButton = new JButton(resourceBundle.getString("button.ok"));
        okButton.setToolTipText(resourceBundle.getString("button.ok"));
        okButton.setPreferredSize(okButtonDimension);
        okButton.setBorder(BorderFactory.createRaisedBevelBorder());
        // Both buttons share actionPerformed, which tells them apart by source.
        okButton.addActionListener(this); 
        addToPanel(buttonPanel, okButton, gc, 0, 0, 1, 1);

        gc.insets = new Insets(0, 5, 0, 0);
        
        cancelButton = new JButton(resourceBundle.getString("button.cancel"));
        cancelButton.setToolTipText(resourceBundle.getString("button.cancel"));
        cancelButton.setPreferredSize(cancelButtonDimension);
        cancelButton.setBorder(BorderFactory.createRaisedBevelBorder());
        cancelButton.addActionListener(this);
        addToPanel(buttonPanel, cancelButton, gc, 1, 0, 1, 1);
        
        gc.anchor = GridBagConstraints.EAST;
        gc.weightx = 0D;
        gc.weighty = 0D;
        gc.insets = new Insets(15, 0, 0, 10);
        gc.fill = GridBagConstraints.NONE;
        // The button row goes to grid row 9, anchored east with a right inset of 10.
        addComponent(buttonPanel, gc, 2, 9, 5, 1);
        
        // add the key listener to all necessary objects
        KeyAdapter keyListener = new KeyAdapter()
        {
            public void keyTyped(KeyEvent event)
            {
                // Escape from any component that has this listener, or Enter while Cancel has
                // focus, takes the same path as the Cancel button.
                if (event.getKeyChar() == KeyEvent.VK_ESCAPE || (event.getSource() == cancelButton && event.getKeyChar() == '\n'))
                {
                	accepted = false;
                	cancelled = true;
                	requestTwoSent = false;
                    dialogCleanUp();
                    return;
                }
                // Enter submits from the password field, the server field or OK, but not from the
                // user id field. When a credential is missing, handleOkButton returns false and
                // the dialog stays open.
                if (event.getSource() == passwordField || event.getSource() == serverNameField || event.getSource() == okButton)
                {
                    if (event.getKeyChar() == '\n')
                    {
                    	if ( handleOkButton() )
                    	{
                    		// nop
                    	}
                        return;
                    }
                }
            }
        };

        // The listener is attached to the dialog and to every field and button except the
        // checkbox, so key presses on the checkbox trigger neither shortcut.
        addKeyListener(keyListener);
        okButton.addKeyListener(keyListener);
        cancelButton.addKeyListener(keyListener);
        queueManagerField.addKeyListener(keyListener);
        connectionNameField.addKeyListener(keyListener);
        userIdField.addKeyListener(keyListener);
        passwordField.addKeyListener(keyListener);
        serverNameField.addKeyListener(keyListener);

        // The following WindowListener captures the windowClosing events.
        this.addWindowListener(new WindowAdapter()
		{
		   // Closing the window counts as Cancel, so securityExit sees cancelled and suppresses
		   // the request.
		   public void windowClosing(WindowEvent event)
		   {
			   accepted = false;
			   cancelled = true;
			   requestTwoSent = false;
		       dialogCleanUp();
		   }
		});   
        
        // disable the underlying frame
        getOwner().setEnabled(false);

    }    

    /**
     * ActionPerformed callback - called when the user clicks on a button
     */
    public void actionPerformed(ActionEvent event)
    {
        // Only the OK and Cancel buttons register this listener; any other source falls through
        // with no effect.
        Object source = event.getSource();

        if (source == okButton) // handle click of OK button
        {   
        	// accepted is set only inside handleOkButton, and only when both credentials are
        	// present.
        	cancelled = false;
        	// On false both flags stay as they are and the dialog remains open for the user to
        	// finish the fields.
        	if ( handleOkButton() ) 
        	{
        		// nop
        	}
        }
        else
        {        
	        // Cancel clears requestTwoSent as well, so a later MQXR_TERM also leaves the instance
	        // cancelled.
	        if (source == cancelButton) // handle click of Cancel button
	        {
	        	accepted = false;
	        	cancelled = true;
	        	requestTwoSent = false;
	            dialogCleanUp();
	        }
        }
    }
    
    /**
     * Returns true only when both credentials are present. Preferences are saved and accepted is
     * set before the dialog closes, so securityExit sees the new state as soon as the modal show()
     * returns.
     */
    private boolean handleOkButton()
    {
    	boolean result = false;
    	
    	LogUtils.writeLog(logMode, logFileName, true, "handleOkButton() - user pressed OK\n".getBytes());
        
        if (hasCredentials())
        {
        	savePrefs();
        	
        	result = true;
        	accepted = true;
        	dialogCleanUp();
        }
    
    	return result;
    }
    
    /**
     * For a modal dialog, hiding it makes the blocked show() in securityExit return. The field
     * contents stay readable afterwards, which processRequest and storeCredentials depend on.
     */
    private void dialogCleanUp()
    {
    	LogUtils.writeLog(logMode, logFileName, true, "dialogCleanUp() - called\n".getBytes());
        
    	getOwner().setEnabled(true);
    	this.hide();
    	this.dispose();
    }
    
    /**
     * 
     * @return true if both the user id and the password are filled in
     */
    private boolean hasCredentials()
    {
    	// Both values are trimmed first, so whitespace alone counts as missing. Example: user "
    	// bob " with password "   " gives false, and the dialog stays open.
    	boolean result = false;
    	
    	String userId = userIdField.getText().trim();
    	if (!"".equals(userId) && userId != null)
    	{
    		String password = new String(passwordField.getPassword()).trim();
    	    if (!"".equals(password) && password != null)
    	    {
    	    	result = true;
    	    }
    	}
    	
    	return result;
    }
	
    /**
     * Called once from the no-argument constructor. The user id and server it sets can later be
     * replaced by the constructor arguments, by loadCredentials, by the agent's server name or by
     * restored state.
     */
    private void loadPrefs(LogSettings logSettings)
    {
    	userIdField.setText(logSettings.getUserId());
    	serverNameField.setText(logSettings.getServer());
    	saveServerNameBox.setSelected(logSettings.isSaveServerName());
    	
    	StringBuffer msgBuffer = new StringBuffer();
    	msgBuffer.append("loadPref() - userID=");
    	msgBuffer.append(userIdField.getText());
    	msgBuffer.append(" - serverName=");
    	msgBuffer.append(serverNameField.getText());
    	msgBuffer.append(" saveServerName=");
    	msgBuffer.append(saveServerNameBox.isSelected());
    	msgBuffer.append(" \n");
    	
    	LogUtils.writeLog(logMode, logFileName, true, msgBuffer.toString().getBytes());
    }
    
    /**
     * A fresh LogSettings is filled and saved each time OK succeeds. The server name is saved
     * whether or not the box is ticked; the box state is saved too, and the password is not saved.
     */
    private void savePrefs()
    {
    	LogSettings logSettings = new LogSettings();
    	logSettings.setUserId(userIdField.getText());
    	logSettings.setServer(serverNameField.getText());
    	logSettings.setSaveServerName(saveServerNameBox.isSelected());
    	logSettings.save();
    }

    /**
     * Called by the MQ client once per exit reason. The reply buffer stays empty except on an
     * accepted first request, when SecurityExitHandler supplies it. exitResponse is set in every
     * branch.
     */
    public byte[] securityExit(MQChannelExit pMQChannelExit, MQChannelDefinition pChDef, byte[] pAgentBuffer)
	{
    	 // the exit reason values are the MQXR_* values of the CMQXC C header file
		byte[] responseBuffer = new byte[0];
		
		switch(pMQChannelExit.exitReason)
		{
		// Initialisation only logs whether a password is already present and the agent buffer
		// length; no credentials are gathered yet.
		case CMQXC.MQXR_INIT:
			LogUtils.writeLog(logMode, logFileName, true, "securityExit() - CMQXC.MQXR_INIT\n".getBytes());
		    
		    // log whether the password field has been filled in        	  
	    	String passwordFieldString = new String(passwordField.getPassword());
	    	if (!"".equals(passwordFieldString) && passwordFieldString != null)
	    	{
	    		LogUtils.writeLog(logMode, logFileName, true, "securityExit() - CMQXC.MQXR_INIT - YES password set\n".getBytes());
	    	}
	    	else
	    	{
	    		LogUtils.writeLog(logMode, logFileName, true, "securityExit() - CMQXC.MQXR_INIT - no password set\n".getBytes());
	    	}
	    	
	    	if (pAgentBuffer != null)
	    	{ 		
	    		LogUtils.writeLog(logMode, logFileName, true, ("CMQXC.MQXR_INIT - abyte0.length=" + pAgentBuffer.length + "\n").getBytes());
	    	}
	    	
		    pMQChannelExit.exitResponse = CMQXC.MQXCC_OK;
			break;
		case CMQXC.MQXR_INIT_SEC:
			LogUtils.writeLog(logMode, logFileName, true, "securityExit() - CMQXC.MQXR_INIT_SEC\n".getBytes());
		    
		    if (pAgentBuffer != null)
	    	{ 		
	    		LogUtils.writeLog(logMode, logFileName, true, ("CMQXC.MQXR_INIT_SEC - abyte0.length=" + pAgentBuffer.length + "\n").getBytes());
	    	}
		    pMQChannelExit.exitResponse = CMQXC.MQXCC_OK;
			break;
		case CMQXC.MQXR_SEC_MSG:
			LogUtils.writeLog(logMode, logFileName, true, "securityExit() - CMQXC.MQXR_SEC_MSG\n".getBytes());

		    // Unlike the INIT branches, this one does not check pAgentBuffer for null before
		    // reading its length.
		    LogUtils.writeLog(logMode, logFileName, true, ("received - abyte0.length=" + pAgentBuffer.length + "\n").getBytes());
		    
		    LogUtils.writeLog(logMode, logFileName, true, ("received - abyte0=" + new String(pAgentBuffer) + "\n").getBytes());
		    
		    // A message is handled only if its length is one of the two known lengths, its first
		    // six bytes spell MQAUSX, and the byte at the type offset is one of the two request
		    // types. Anything else is passed through as OK with an empty reply.
		    if((pAgentBuffer.length == MQAUSXConstants.MSG_LENGTH_LONG || pAgentBuffer.length == MQAUSXConstants.MSG_LENGTH_SHORT) && 
		    		(pAgentBuffer[0] == 'M') && (pAgentBuffer[1] == 'Q') && 
		    		(pAgentBuffer[2] == 'A') && (pAgentBuffer[3] == 'U') && 
		    		(pAgentBuffer[4] == 'S') && (pAgentBuffer[5] == 'X') &&
		    		(pAgentBuffer[MQAUSXConstants.MSG_TYPE_OFFSET] == MQAUSXConstants.MSG_TYPE_REQUEST_1 || pAgentBuffer[MQAUSXConstants.MSG_TYPE_OFFSET] == MQAUSXConstants.MSG_TYPE_REQUEST_2))
		        {
		    		// A new handler is made for each message, so no reply from an earlier message
		    		// carries over.
		    		SecurityExitHandler handler = new SecurityExitHandler(logMode, logFileName);
		            
		            if (pAgentBuffer[MQAUSXConstants.MSG_TYPE_OFFSET] == MQAUSXConstants.MSG_TYPE_REQUEST_1)
		            {
		            	LogUtils.writeLog(logMode, logFileName, true, "Received REQUEST_SEC_MSG_1\n".getBytes());
		    		    
		    		    // copy up to 212 bytes that follow the 32-byte header
		    		    byte[] serverNameBytes = new byte[Math.max(0, Math.min(MQAUSXConstants.USER_DATA_LENGTH, pAgentBuffer.length - MQAUSXConstants.MSG_LENGTH_SHORT))];
		    		    for (int i = 0; i < serverNameBytes.length; i++)
		    		    {
		    		        serverNameBytes[i] = pAgentBuffer[MQAUSXConstants.MSG_LENGTH_SHORT + i];
		    		    }
		    		    
		    		    // process the security user data field
		    		    if (pChDef.securityUserData != null && !"".equals(pChDef.securityUserData.trim()))
		    		    {
		    		    	securityExitData = pChDef.securityUserData;
		    		    }
		    		    // May set accepted on a successful parse, or set cancelled on a failed
		    		    // one; either outcome skips the dialog below.
		    		    loadCredentials(securityExitData);
		    		    
		    		    LogUtils.writeLog(logMode, logFileName, true, "securityExit() - before show()\n".getBytes());
		        		
		        		// Example: after a cancelled dialog, a second first request lands here
		        		// with cancelled true, skips the dialog and is suppressed below.
		        		if (accepted || cancelled || requestTwoSent)
		        		{
		        			// nop
		        		}
		        		else
		        		{
		        			// With the box ticked, the saved or parsed server name is kept and the
		        			// name sent by the agent is ignored.
		        			if (!saveServerNameBox.isSelected())
		        			{
		        				serverNameField.setText(new String(serverNameBytes).trim());
		        			}
		        			
		        			LogUtils.writeLog(logMode, logFileName, true, ("securityExit() - pChDef.queueManagerName=" + pChDef.queueManagerName + 
								                   " : pChDef.connectionName" + pChDef.connectionName + "\n").getBytes());
		        			
		        			// see if there are any credentials on the state table
		        			SsoStateManager ssoStateManager = new SsoStateManager(logMode, logFileName);
		        			// Looked up by the trimmed connection name, the same key that
		        			// storeCredentials uses for the second request.
		        			boolean foundCreds = ssoStateManager.restoreCredentials(pChDef.connectionName.trim());
		        			if (foundCreds)
		        			{
		        				userIdField.setText(ssoStateManager.getUserId());
		        				passwordField.setText(ssoStateManager.getPassword());
		        				
		        				// Restored state counts as acceptance and clears cancelled, so an
		        				// earlier cancel does not block a restored login.
		        				accepted = true;
		        				cancelled = false;
		        			}
		        			else
		        			{
		        				queueManagerField.setText(pChDef.queueManagerName.trim());
		        				connectionNameField.setText(pChDef.connectionName.trim());
		        				
		        				setTitle("MQAUSX: " + pChDef.connectionName.trim());
		        				
				        		// Focus moves to the password only when a user id is already
				        		// known. invokeLater defers the request until the event queue
				        		// runs, after the modal dialog is up.
				        		if (!"".equals(userIdField.getText()))
				        		{
					        		SwingUtilities.invokeLater(new Runnable()
					        		{
				    		            public void run()
				    		            {
				    		            	passwordField.requestFocus();
				    		            }
							        });
				        		}
				        		// Blocks this exit call until dialogCleanUp hides the dialog,
				        		// whether through OK, Cancel, Escape or closing the window.
				        		show();
				        		
				        		LogUtils.writeLog(logMode, logFileName, true, "after show()\n".getBytes());
		        			}
		        		}
		            
		        	    // Both flags are checked, because loadCredentials can set accepted without
		        	    // clearing an earlier cancelled.
		        	    if (accepted && !cancelled)
		        	    {
		    		    	LogUtils.writeLog(logMode, logFileName, true, "securityExit() - after show() - user pressed OK or Good state\n".getBytes());
		    		    		
		    		    	// The current field contents are sent; the handler chooses the exit
		    		    	// response.
		    		    	pMQChannelExit.exitResponse = handler.processRequest(pAgentBuffer, 
		    		    			                                           userIdField.getText(), 		    		    
		    		                                                         new String(passwordField.getPassword()), 
		    		                                                         serverNameField.getText());
		    		    	// Read after processRequest, which is expected to have produced
		    		    	// this buffer for the current request.
		    		    	responseBuffer = handler.getResponse();
		    		    		
		    		    	LogUtils.writeLog(logMode, logFileName, true, ("sending2 - responseBuffer.length=" + responseBuffer.length + "\n").getBytes());
		    		    }
		        		else
		        		{
		        			LogUtils.writeLog(logMode, logFileName, true, "securityExit() - after show() - user pressed CANCEL\n".getBytes());
		        			
		        			// Suppressing the function stops the security exchange instead of
		        			// sending an empty reply.
		        			pMQChannelExit.exitResponse = CMQXC.MQXCC_SUPPRESS_FUNCTION;
		        		}
		            }
		            else
		            {
		            	// The second request never produces a reply buffer and always answers OK;
		            	// it only records state.
		            	LogUtils.writeLog(logMode, logFileName, true, "securityExit() - request msg 2\n".getBytes());
		            	
		            	pMQChannelExit.exitResponse = CMQXC.MQXCC_OK;
		            	if (!accepted)
		            	{
		            	}
		            	else
		            	{
		            		// From here on, MQXR_TERM leaves the flags untouched, and a later
		            		// first request on this instance reuses the same credentials without
		            		// showing the dialog.
		            		requestTwoSent = true;
		            		
		            		SsoStateManager ssoStateManager = new SsoStateManager(logMode, logFileName);
		            		// The user id is trimmed but the password is stored exactly as typed.
		            		ssoStateManager.storeCredentials(pChDef.connectionName.trim(),
		            				userIdField.getText().trim(), 
		            				new String(passwordField.getPassword()));
		            	}
		            }
		        }
		    else
		    {
		    	pMQChannelExit.exitResponse = CMQXC.MQXCC_OK;
		    }
			break;
		
		// Security parameters need no action from this exit.
		case CMQXC.MQXR_SEC_PARMS:
			LogUtils.writeLog(logMode, logFileName, true, "securityExit() - CMQXC.MQXR_SEC_PARMS\n".getBytes());
		    
		    pMQChannelExit.exitResponse = CMQXC.MQXCC_OK;
			break;
			
		case CMQXC.MQXR_TERM:
			LogUtils.writeLog(logMode, logFileName, true, "securityExit() - CMQXC.MQXR_TERM - done, we're out of here.\n".getBytes());
		    
		    // When the exchange ended before a second request, the instance is marked cancelled,
		    // so any further first request on it is suppressed unless saved state is restored.
		    if (!requestTwoSent)
		    {
		    	accepted = false;
		    	cancelled = true;
		    }
		    
		    pMQChannelExit.exitResponse = CMQXC.MQXCC_OK;
			break;
		    // An unrecognised reason is logged and suppressed rather than allowed to continue.
		    default:
		    	   LogUtils.writeLog(logMode, logFileName, true, "securityExit() - CMQXC.?OTHER?\n".getBytes());
		    	   
		    	   LogUtils.writeLog(logMode, logFileName, true, ("OTHER: CMQXC.MQXR_?? " + pMQChannelExit.exitReason + "\n").getBytes());
		    	   
		    	   LogUtils.writeLog(logMode, logFileName, true, "ERROR!! - Invoked with unexpected reason!!\n".getBytes());
		    	   
		    	   pMQChannelExit.exitResponse = CMQXC.MQXCC_SUPPRESS_FUNCTION;
		    	   break;
		}
		
		// Empty for every path except an accepted first request.
		return responseBuffer;
	}
    
    /**
     * The parser runs only when one of the three system properties is set or userData is
     * non-empty; userData may therefore be null when it reaches parse. Success overwrites both
     * credential fields and marks them accepted. Failure marks the instance cancelled, so
     * securityExit skips the dialog and suppresses the request.
     */
    private void loadCredentials(String userData)
    {
    	String systemPropUid = System.getProperty(MQAUSXConstants.ENV_USER_ID);
        String systemPropFile = System.getProperty(MQAUSXConstants.ENV_FILE);
        String systemPropEncryptedFile = System.getProperty(MQAUSXConstants.ENV_ENCRYPTED_FILE);
        if (systemPropUid != null || systemPropFile != null || systemPropEncryptedFile != null || 
        		(!"".equals(userData) && userData != null) )
        {
	        CredentialsParser parser = new CredentialsParser(logMode, logFileName);
	        if (parser.parse(userData))
	        {
		        userIdField.setText(parser.getUserId());
		        passwordField.setText(parser.getPassword());
		        // An empty parsed server name keeps the one already in the field.
		        if (!"".equals(parser.getServerName()))
		        {
		        	serverNameField.setText(parser.getServerName());
		        }
		        
		        accepted = true;
	        }
	        else
	        {
	        	accepted = false;
		    	cancelled = true;
		    	requestTwoSent = false;
	        }
        }
    }
    
    /**
     * Returns the field as it stands, without trimming, so surrounding spaces typed by the user
     * are kept.
     */
    public String getUserId()
    {
    	return userIdField.getText();
    }
}
