/*
 * A modal Swing dialog that is also the IBM MQ client security exit. MQ calls securityExit once
 * per exit reason, and on a request 1 message it gets a user ID, password and server in one of
 * three ways: from CredentialsParser, from single sign-on state saved for the connection, or by
 * showing the dialog. It then hands them to SecurityExitHandler, which builds the reply bytes. On
 * request 2 it saves the accepted credentials with SsoStateManager under the connection name. The
 * flags okPressed, cancelled and exitTerminated are shared by the Swing listeners and
 * securityExit, and they decide whether to prompt, reply or suppress. The widgets are created in
 * dialogInit, which the JDialog constructor calls, so they already exist when the constructors
 * fill them.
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
 * MQAUSXJE6 is a JDialog that asks the user for credentials and acts as the
 * client side MQ security exit of the Authenticate User Security Exit.
 */
public class MQAUSXJE6 extends JDialog implements ActionListener, MQSecurityExit
{
  /**
   * Used both to build the default log file path and as the prefix of constructor log lines.
   */
  public static final String programName      = "MQAUSXJE6";

  // no initializers here: dialogInit() fills these in from the JDialog constructor
  private JTextField queueManagerField;
  private JTextField hostField;
	private JTextField userIdField;
	private JPasswordField passwordField;	
	private JTextField serverField;
	private JCheckBox saveServerCheckBox;
  private JButton okButton;
  private JButton cancelButton;
	
	/**
	 * Becomes true when credentials are accepted: a valid OK, both constructor arguments given,
	 * successful parsing, or restored sign-on state. On request 1, a reply is sent only if this is
	 * true and cancelled is false.
	 */
	private boolean okPressed      = false;
	/**
	 * Set by Cancel, Escape, window close, failed parsing or MQXR_TERM. While it is true, request
	 * 1 neither prompts nor replies but suppresses.
	 */
	private boolean cancelled      = false;
	/**
	 * Becomes true only when request 2 arrives after an accepted OK. While it is false, MQXR_TERM
	 * turns the state into cancelled. Once it is true, later request 1 calls skip the prompt.
	 */
	private boolean exitTerminated = false;
	
	/**
	 * Replaced by LogSettings in the constructor, dialogInit and at MQXR_INIT. Every log call
	 * passes it through to LogUtils.
	 */
	private String logMode         = "N";
	private String logFile         = MQAUSXConstants.DEFAULT_LOG_FILE;
	
	/**
	 * Holds the credential string for loadCredentials. It comes from the one-argument constructor,
	 * and a non-blank channel securityUserData replaces it at request 1.
	 */
	private String securityExitData = null;
	
	/**
	 * parameterless constructor
	 */
	public MQAUSXJE6()
	{
		super();

    // Field initializers run after super() returns and reset logMode and logFile to their
    // defaults. The LogSettings values that dialogInit read are therefore loaded again here.
    LogSettings logSettings = new LogSettings();
    logMode = logSettings.getLogMode();
    logFile = logSettings.getLogFile();
    //do we need to set the file name?
    if ("".equals(logFile))
    {
      //build log file name
      logFile = LogUtils.logFilePath(MQAUSXJE6.programName);
    }
    LogUtils.writeLog(logMode, logFile,
               true,
               (MQAUSXJE6.programName+"() - constructor instantiated - after super().\n").getBytes());
    
		setTitle("Authenticate User Security Exit");
		setModal(true);
		setResizable(false);
		// The text fields and checkbox were built by dialogInit during super(), so loadPrefs below
		// can fill them.
		setLocationRelativeTo(this.getOwner());
  	
		//read in prefs
		loadPrefs();

    exitTerminated = false;
	}

	/**
	 * constructor with security exit data as parameter
	 * 
	 * @param securityData - credential data handed to the credentials parser
	 */
	public MQAUSXJE6(String securityData)
	{
		// this() has already filled the fields from preferences. A blank or null argument leaves
		// securityExitData null, so parsing then depends on system properties or the channel's
		// security user data.
		this();
		
		if ((securityData != null) && 
			  (!"".equals(securityData.trim())))
		{
			securityExitData = securityData.trim();
		}
    LogUtils.writeLog(logMode, logFile,
               true,
               (MQAUSXJE6.programName+"(d) - constructor instantiated - securityExitData="+(securityExitData == null ? null : "****")+".\n").getBytes());
	}

  /**
   * constructor with credentials as parameters
   * 
   * @param userId   - userID for login
   * @param password - password for login
   */
  public MQAUSXJE6(String userId, String password)
  {
    // this() has already loaded the saved user ID. A non-blank argument replaces it, and a blank
    // one keeps the saved value.
    this();
    
    if ((userId != null) && 
        (!"".equals(userId.trim())))
    {
      userIdField.setText(userId.trim());
    }

    if ((password != null) && 
        (!"".equals(password.trim())))
    {
      passwordField.setText(password.trim());
    }
    
    //if both userid and password are set, take the attitude that they are accurate
    if (!"".equals(this.userIdField.getText()) &&
        (this.passwordField.getPassword().length > 0))
    {
      // With okPressed already true, request 1 skips the sign-on lookup and the dialog and replies
      // with these values. This holds unless loadCredentials runs and its parse fails.
      okPressed = true;
    }
    
    LogUtils.writeLog(logMode, logFile,
        true,
        (MQAUSXJE6.programName+"(u,p) - constructor instantiated - UserID="+userId+" : password="+"****"+".\n").getBytes());
  }

	/**
	 * Positions c in the content pane's grid. gc is shared and mutated, so the anchor and insets
	 * the caller set just before the call still apply.
	 */
	private void addToContent(Component c,
			                      GridBagConstraints gc,
			                      int x,
			                      int y,
			                      int w,
			                      int h)
	{
		gc.gridx = x;
		gc.gridy = y;
		gc.gridwidth = w;
		gc.gridheight = h;
  	
		getContentPane().add(c, gc);
	}
	
  /**
   * Same as addToContent, but adds to a nested panel. Callers reuse one GridBagConstraints and
   * reset anchor and insets before each component.
   */
  private void addToPanel(JPanel panel,
                          Component c,
                          GridBagConstraints gc,
                          int x,
                          int y,
                          int w,
                          int h)
  {
    gc.gridx = x;
    gc.gridy = y;
    gc.gridwidth = w;
    gc.gridheight = h;
    
    panel.add(c, gc);
  }
  
  /**
   * JDialog's constructor calls this before this class's field initializers and constructor body
   * run. It creates every widget and listener, and values it assigns to initialized fields are
   * overwritten afterwards.
   */
  protected void dialogInit()
  {
  	super.dialogInit();

  	LogSettings logSettings = new LogSettings();
    logMode = logSettings.getLogMode();
    logFile = logSettings.getLogFile();
    //do we need to set the file name?
    if ("".equals(logFile))
    {
      //build log file name
      logFile = LogUtils.logFilePath(MQAUSXJE6.programName);
    }
  	LogUtils.writeLog(logMode, logFile,
  			       true,
               "--------------------------------------------------\n".getBytes());
  	LogUtils.writeLog(logMode, logFile,
 			       true,
             (MQAUSXJE6.programName+" : "+MQAUSXConstants.VERSION+" : "+MQAUSXConstants.BUILD_DATE+".\n").getBytes());    
    LogUtils.writeLog(logMode, logFile,
               true,
               "dialogInit() - instantiated.\n".getBytes());

    setSize(360, 340);
    
    GridBagConstraints gc = new GridBagConstraints();
    getContentPane().setLayout(new GridBagLayout());
    
    Dimension btnDim = new Dimension();
    Dimension btnDim2 = new Dimension();
    
    //set up default spot for panel buttons
    if ("en".equals(System.getProperty("user.language")))
    {
      // Button size depends on the user.language system property: 70x25 for "en", 80x25 for
      // anything else.
      btnDim.setSize(70, 25);
      btnDim2.setSize(85, 25);
    }
    else
    {  	
      btnDim.setSize(80, 25);
      btnDim2.setSize(110, 25);
    }
    
    gc.anchor = GridBagConstraints.WEST;
    gc.weightx = 0;
    gc.weighty = 0;
    gc.fill = GridBagConstraints.NONE;
    gc.insets = new Insets(0, 0, 0, 0);
    
    //overall panel is used to hold the buttons and provide consistent layout
    JPanel overallPanel = null;
    
    //
    //panel for logon credentials
    //
    
    overallPanel = new JPanel(new GridBagLayout());
    overallPanel.setBorder(BorderFactory.createTitledBorder(" User Information "));
    
    gc.anchor = GridBagConstraints.WEST;
    gc.insets = new Insets(0, 10, 0, 10);
    JLabel userIdLabel = new JLabel("User Name:");
    userIdLabel.setForeground(Color.black);    
    // Inside the panel, labels sit in column 0 spanning 3 cells and inputs in column 3 spanning 2.
    // Rows 2 to 5 hold user name, password, server and the checkbox.
    addToPanel(overallPanel, userIdLabel, gc, 0, 2, 3, 1);

    gc.anchor = GridBagConstraints.WEST;
    gc.insets = new Insets(4, 10, 4, 10);
    userIdField = new JTextField("", 15);
    addToPanel(overallPanel, userIdField, gc, 3, 2, 2, 1);
    
    gc.anchor = GridBagConstraints.WEST;
    gc.insets = new Insets(0, 10, 0, 10);
    JLabel passwordLabel = new JLabel("Password:");
    passwordLabel.setForeground(Color.black);    
    addToPanel(overallPanel, passwordLabel, gc, 0, 3, 3, 1);

    gc.anchor = GridBagConstraints.WEST;
    gc.insets = new Insets(2, 10, 4, 10);
    passwordField = new JPasswordField("", 15);
    addToPanel(overallPanel, passwordField, gc, 3, 3, 2, 1);
    
    gc.anchor = GridBagConstraints.WEST;
    gc.insets = new Insets(0, 10, 0, 10);
    JLabel serverLabel = new JLabel("Server:");
    serverLabel.setForeground(Color.black);    
    addToPanel(overallPanel, serverLabel, gc, 0, 4, 3, 1);

    gc.anchor = GridBagConstraints.WEST;
    gc.insets = new Insets(2, 10, 2, 10);
    serverField = new JTextField("", 15);
    addToPanel(overallPanel, serverField, gc, 3, 4, 2, 1);

    gc.anchor = GridBagConstraints.WEST;
    saveServerCheckBox = new JCheckBox("Save Server Name");
    gc.insets = new Insets(0, 5, 5, 0);
    addToPanel(overallPanel, saveServerCheckBox, gc, 3, 5, 2, 1);
    
    gc.anchor = GridBagConstraints.WEST;
    gc.insets = new Insets(0, 0, 0, 0);
    // The content grid stacks three blocks: user panel at row 0 (5x3), location panel at row 5,
    // buttons at row 9.
    addToContent(overallPanel, gc, 0, 0, 5, 3);

    //
    //panel for Remote Location info
    //
    
    overallPanel = new JPanel(new GridBagLayout());
    overallPanel.setBorder(BorderFactory.createTitledBorder(" Remote Location "));
      
    gc.anchor = GridBagConstraints.WEST;
    gc.insets = new Insets(0, 10, 0, 10);
    JLabel queueManagerLabel = new JLabel("Queue Manager:");
    queueManagerLabel.setForeground(Color.black);    
    addToPanel(overallPanel, queueManagerLabel, gc, 0, 0, 3, 1);
  
    gc.anchor = GridBagConstraints.WEST;
    gc.insets = new Insets(4, 10, 4, 10);
    queueManagerField = new JTextField("", 15);
    // Read-only; securityExit fills this and hostField from the channel definition just before
    // showing the dialog.
    queueManagerField.setEditable(false);
    addToPanel(overallPanel, queueManagerField, gc, 3, 0, 2, 1);
    
    gc.anchor = GridBagConstraints.WEST;
    gc.insets = new Insets(0, 10, 0, 10);
    JLabel hostLabel = new JLabel("Host:");
    hostLabel.setForeground(Color.black);    
    addToPanel(overallPanel, hostLabel, gc, 0, 1, 3, 1);

    gc.anchor = GridBagConstraints.WEST;
    gc.insets = new Insets(4, 10, 4, 10);
    hostField = new JTextField("", 15);
    hostField.setEditable(false);
    addToPanel(overallPanel, hostField, gc, 3, 1, 2, 1);
    
    gc.anchor = GridBagConstraints.WEST;
    gc.insets = new Insets(10, 0, 0, 0);
    addToContent(overallPanel, gc, 0, 5, 5, 2);
    
    //
    //panel for the two buttons - Popup window
    //
    
    overallPanel = new JPanel(new GridBagLayout());

    gc.anchor = GridBagConstraints.CENTER;
    gc.insets = new Insets(0, 0, 0, 0);
    okButton = new JButton("Ok");
    okButton.setToolTipText("Ok");
    okButton.setPreferredSize(btnDim);
    okButton.setBorder(BorderFactory.createRaisedBevelBorder());
    // Clicks on both buttons go to actionPerformed, which tells them apart by event source.
    okButton.addActionListener(this);
    addToPanel(overallPanel, okButton, gc, 0, 0, 1, 1);

    gc.insets = new Insets(0, 5, 0, 0);
    cancelButton = new JButton("Cancel");
    cancelButton.setToolTipText("Cancel");
    cancelButton.setPreferredSize(btnDim);
    cancelButton.setBorder(BorderFactory.createRaisedBevelBorder());
    cancelButton.addActionListener(this);
    addToPanel(overallPanel, cancelButton, gc, 1, 0, 1, 1);

    gc.anchor = GridBagConstraints.EAST;
    gc.weightx = 0.0;
    gc.weighty = 0.0;
    gc.insets = new Insets(15, 0, 0, 10);
    gc.fill = GridBagConstraints.NONE;
    addToContent(overallPanel, gc, 2, 9, 5, 1);
    
    KeyAdapter keyAdapter = new KeyAdapter()
    {
    	public void keyTyped(KeyEvent e)
    	{
    		// Escape in any listened component, or Enter on Cancel, counts as a cancel. Enter on
    		// password, server or OK tries to accept, while Enter in the user ID field does
    		// nothing.
    		if ((e.getKeyChar() == KeyEvent.VK_ESCAPE) ||
   			      ((e.getSource() == cancelButton) && (e.getKeyChar() == '\n')))
        {
      		okPressed = false;
          cancelled = true;
          exitTerminated = false;
          
      		dialogCleanUp();
        }
        if (((e.getSource() == passwordField) ||
          	 (e.getSource() == serverField) ||
          	 (e.getSource() == okButton)) &&
     			  (e.getKeyChar() == '\n'))
        {
       	  // The result is ignored. On invalid input the dialog simply stays open.
       	  if (handleOkButton())
       	  {
       	    //do nothing
       	  }
        }
      }
    };
    
    // Key events go to the focused component, so the same adapter is attached to the dialog and to
    // each field and button.
    addKeyListener(keyAdapter);
    okButton.addKeyListener(keyAdapter);
    cancelButton.addKeyListener(keyAdapter);
    queueManagerField.addKeyListener(keyAdapter);
    hostField.addKeyListener(keyAdapter);   
  	userIdField.addKeyListener(keyAdapter);
  	passwordField.addKeyListener(keyAdapter);
  	serverField.addKeyListener(keyAdapter);
    
    WindowAdapter adp = new WindowAdapter()
    {
    	public void windowClosing(WindowEvent e)
      {
      	// Closing the window is treated exactly like Cancel.
      	okPressed = false;
        cancelled = true;
        exitTerminated = false;
    		
    		dialogCleanUp();
      }
    };
    addWindowListener(adp);

    // The owner is disabled while the dialog is up; dialogCleanUp enables it again.
    getOwner().setEnabled(false);
  }

  /**
   * this method handles all of the buttons for this dialog.
   * 
   * @param ae - the AWT event
   */
  public void actionPerformed(ActionEvent ae)
  {
    Object depressedButton = ae.getSource();

    if (depressedButton == this.okButton)
    {
      // Clearing cancelled before validation lets a valid OK proceed even after an earlier cancel
      // on this object.
      this.cancelled = false;
      if (handleOkButton())
      {
      	//do nothing
      }
    }
    else if (depressedButton == this.cancelButton)
    {
    	this.okPressed = false;
      this.cancelled = true;
      this.exitTerminated = false;

    	dialogCleanUp();
    }
  }
    
  /**
   * called when the OK button is pressed or Enter is typed in the dialog.
   */
  private boolean handleOkButton()
  {
  	// Returns true only when both user ID and password are non-blank. Otherwise nothing changes
  	// and the dialog stays open.
  	boolean returnCode = false;

    LogUtils.writeLog(logMode, logFile,
               true,
               ("handleOkButton() - user pressed OK\n").getBytes());
    
    if (isInputValid())
    {
      // Preferences are written only on an accepted OK, and the password is never among them.
      savePrefs();

      returnCode = true;
      this.okPressed = true;
        
      // Disposing the modal dialog makes the blocked show() call in securityExit return, which
      // then reads okPressed and cancelled.
      dialogCleanUp();
    }
    
    return returnCode;
  }

  /**
   * re-enables the owner window and closes this dialog.
   */
  private void dialogCleanUp()
  {
    LogUtils.writeLog(logMode, logFile,
               true,
               ("dialogCleanUp() - called\n").getBytes());

    getOwner().setEnabled(true);
		// Hides and then disposes the dialog; every accept and cancel path ends here.
		hide();
		dispose();
  }
  
  /**
   * checks that the input user id and password strings
   * are not null or empty.
   * 
   * @return entered userid and password is valid
   */
  private boolean isInputValid()
  {
  	boolean returnCode = false;
  	
  	// Input is trimmed, so a user ID or password made only of whitespace counts as empty.
  	String temp = userIdField.getText().trim();
  	
  	if ((temp != null) && (!"".equals(temp)))
  	{
  		temp = new String(this.passwordField.getPassword()).trim();
  		
  		if ((temp != null) && (!"".equals(temp)))
  		{
  			returnCode = true;
  		}
  	}
  	
  	return returnCode;
  }
    
  /**
   * read in the saved preferences
   */
  private void loadPrefs()
  {
    // Restores the user ID, server, save-server flag and log mode, but not logFile, which the
    // constructor sets separately.
    LogSettings logSettings = new LogSettings();
    
    userIdField.setText(logSettings.getUserId());
    serverField.setText(logSettings.getServer());
    saveServerCheckBox.setSelected(logSettings.isSaveServerName());
    logMode = logSettings.getLogMode();
          
    String temp = "loadPref() - userID=";
    temp += userIdField.getText()+" - serverName=";
    temp += serverField.getText()+" saveServerName=";
    temp += saveServerCheckBox.isSelected()+" \n";
    LogUtils.writeLog(logMode, logFile,
               true,
               temp.getBytes());
  }
  
  /**
   * save the preferences
   */
  private void savePrefs()
  {
    // Persists the user ID, server text and checkbox state through LogSettings.save.
    LogSettings logSettings = new LogSettings();
    logSettings.setUserId(userIdField.getText());
    logSettings.setServer(serverField.getText());
    logSettings.setSaveServerName(saveServerCheckBox.isSelected());
    logSettings.save();
  }
  
  /**
   * handles the processing when the exit is invoked.
   * 
   * @param channelExit - MQ channel exit object      
   * @param channelDefinition - the client channel definition         
   * @param receivedFromPartner - byte array from partner
   */
  public byte[] securityExit(MQChannelExit channelExit, 
  		                       MQChannelDefinition channelDefinition, 
  		                       byte[] receivedFromPartner)
  {
  	// The empty reply is returned for every reason except an accepted request 1, where
  	// SecurityExitHandler supplies the bytes.
  	byte[] sentToPartner = new byte[0];
  	
    switch (channelExit.exitReason)
    {
      case CMQXC.MQXR_INIT :
        {
          // Logging settings are reloaded here so that each channel start picks up the current
          // LogSettings values.
          LogSettings logSettings = new LogSettings();
          logMode = logSettings.getLogMode();
          logFile = logSettings.getLogFile();
          //do we need to set the file name?
          if ("".equals(logFile))
          {
            //build log file name
            logFile = LogUtils.logFilePath(MQAUSXJE6.programName);
          }
          LogUtils.writeLog(logMode, logFile,
                     true,
                     ("securityExit() - CMQXC.MQXR_INIT\n").getBytes());
          
          // Only the presence of a password is logged, never its text.
          String temp = new String(this.passwordField.getPassword());
          if ((temp != null) && (!"".equals(temp)))
          {
            LogUtils.writeLog(logMode, logFile,
                       true,
                       ("securityExit() - CMQXC.MQXR_INIT - YES password set\n").getBytes());
          }
          else
          {
            LogUtils.writeLog(logMode, logFile,
                       true,
                       ("securityExit() - CMQXC.MQXR_INIT - no password set\n").getBytes());
          }
          
          if (receivedFromPartner != null)
          {
            LogUtils.writeLog(logMode, logFile,
                       true,
                       ("CMQXC.MQXR_INIT - abyte0.length="+receivedFromPartner.length+"\n").getBytes());
          }
          
          //pass the good news to the MQ classes
          channelExit.exitResponse = CMQXC.MQXCC_OK;
        }
        break;

      case CMQXC.MQXR_TERM :
       LogUtils.writeLog(logMode, logFile,
                  true,
                 ("securityExit() - CMQXC.MQXR_TERM - done, we're out of here.\n").getBytes());
         
         //if channel is closing and user canceled, fail it
         if (!this.exitTerminated)
         {
         	// If request 2 never confirmed an accepted OK, the state becomes cancelled. A later
         	// request 1 on this object then skips the prompt and ends with
         	// MQXCC_SUPPRESS_FUNCTION.
         	this.okPressed = false;
           this.cancelled = true;
         }
       //pass the good news to the MQ classes
       channelExit.exitResponse = CMQXC.MQXCC_OK;
       break;

      case CMQXC.MQXR_INIT_SEC :
        LogUtils.writeLog(logMode, logFile,
                   true,
                   ("securityExit() - CMQXC.MQXR_INIT_SEC\n").getBytes());
        if (receivedFromPartner != null)
        {
          LogUtils.writeLog(logMode, logFile,
                     true,
                     ("CMQXC.MQXR_INIT_SEC - abyte0.length="+receivedFromPartner.length+"\n").getBytes());
        }
        channelExit.exitResponse = CMQXC.MQXCC_OK;
        break;

      case CMQXC.MQXR_SEC_PARMS :
        LogUtils.writeLog(logMode, logFile,
                   true,
                   ("securityExit() - CMQXC.MQXR_SEC_PARMS\n").getBytes());
        channelExit.exitResponse = CMQXC.MQXCC_OK;
        break;
        
      case CMQXC.MQXR_SEC_MSG :
      {
        LogUtils.writeLog(logMode, logFile,
                   true,
                   ("securityExit() - CMQXC.MQXR_SEC_MSG\n").getBytes());
        LogUtils.writeLog(logMode, logFile,
                   true,
                   ("received - abyte0.length="+receivedFromPartner.length+"\n").getBytes());
        LogUtils.writeLog(logMode, logFile,
                   true,
                   ("received - abyte0="+(new String(receivedFromPartner))+"\n").getBytes());
        
        // Anything other than a 244- or 32-byte message that starts with MQAUSX and has 'A' or 'C'
        // at offset 12 goes to the final else. For example, a 32-byte message with 'E' at offset
        // 12 gets MQXCC_OK and an empty reply.
        if (((receivedFromPartner.length == MQAUSXConstants.MSG_LENGTH_LONG) ||
           	 (receivedFromPartner.length == MQAUSXConstants.MSG_LENGTH_SHORT)) &&
           	(receivedFromPartner[0] == 'M') &&
          	(receivedFromPartner[1] == 'Q') &&
          	(receivedFromPartner[2] == 'A') &&
          	(receivedFromPartner[3] == 'U') &&
          	(receivedFromPartner[4] == 'S') &&
          	(receivedFromPartner[5] == 'X') &&
          	((receivedFromPartner[MQAUSXConstants.MSG_TYPE_OFFSET] == MQAUSXConstants.MSG_TYPE_REQUEST_1) ||
          	 (receivedFromPartner[MQAUSXConstants.MSG_TYPE_OFFSET] == MQAUSXConstants.MSG_TYPE_REQUEST_2)))
        {  
        	SecurityExitHandler exitHandler = new SecurityExitHandler(logMode, logFile);
        	
        	if (receivedFromPartner[MQAUSXConstants.MSG_TYPE_OFFSET] == MQAUSXConstants.MSG_TYPE_REQUEST_1)
        	{
        		LogUtils.writeLog(logMode, logFile,
              		     true,
                       ("Received REQUEST_SEC_MSG_1\n").getBytes());

            //the user data follows the 32 byte header
            byte[] userData = new byte[MQAUSXConstants.USER_DATA_LENGTH]; 
            // The copy is clamped to the bytes actually present after the 32-byte frame. A
            // 244-byte message copies min(212, 212) = 212 bytes. A 32-byte message copies max(0,
            // 0) = 0 bytes, and trim then leaves an empty server text.
            int userDataAvailable = Math.max(0, Math.min(MQAUSXConstants.USER_DATA_LENGTH,
                                                         receivedFromPartner.length - MQAUSXConstants.MSG_LENGTH_SHORT));
            for (int i = 0; i < userDataAvailable; i++)
            {
              userData[i] = receivedFromPartner[i+MQAUSXConstants.MSG_LENGTH_SHORT];
            }

            LogUtils.writeLog(logMode, logFile,
              		     true,
                       ("mqchanneldefinition.securityUserData="+(channelDefinition.securityUserData == null ? null : "****")+"\n").getBytes());
        		
          	// Non-blank security user data from the channel definition takes precedence over the
          	// constructor's credential string.
          	if ((channelDefinition.securityUserData != null) &&
          	    (!"".equals(channelDefinition.securityUserData.trim())))
          	{
                      securityExitData = channelDefinition.securityUserData;
          	}

            //load them from credential string
          	loadCredentials(securityExitData);
          	
            LogUtils.writeLog(logMode, logFile,
              		     true,
                       ("securityExit() - before show()\n").getBytes());
            
            // The prompt and the sign-on lookup happen only when no earlier step has accepted,
            // cancelled or completed.
            if (!okPressed && !cancelled && !exitTerminated)
            {
            	// Unless the user chose to keep a saved server name, the server field is taken
            	// from the message's user data.
            	if (!saveServerCheckBox.isSelected())
            	{
              	serverField.setText((new String(userData)).trim());
              }
          		
              LogUtils.writeLog(logMode, logFile,
           	           true,
                       ("securityExit() - "+
                         "mqchanneldefinition.queueManagerName="+channelDefinition.queueManagerName+
                         " : mqchanneldefinition.connectionName"+channelDefinition.connectionName+"\n").getBytes());

              //single sign on (sso) logic
              SsoStateManager sso = new SsoStateManager(logMode, logFile);
              // Keyed by the trimmed connection name, the same key that request 2 uses with
              // storeCredentials.
              boolean goodState = sso.restoreCredentials(channelDefinition.connectionName.trim());
              
              //good state - use the stored credentials, else the user must enter them
              if (goodState)
              {
              	//use good state
              	this.userIdField.setText(sso.getUserId());
              	this.passwordField.setText(sso.getPassword());
              	// Restored credentials count as an OK, so the dialog is not shown.
              	okPressed = true;
              	cancelled = false;
              }
              else //no good state found
              {
	              queueManagerField.setText(channelDefinition.queueManagerName.trim());
	              hostField.setText(channelDefinition.connectionName.trim());		              
	              setTitle("MQAUSX: "+channelDefinition.connectionName.trim());
	
	              if (!"".equals(this.userIdField.getText()))
	              {
	                // show() below blocks on a modal dialog, so the focus request is queued on the
	                // event thread to run once the dialog is displayed.
	                SwingUtilities.invokeLater(new Runnable()
	                  {
	                    public void run()
	                    {
	                      passwordField.requestFocus();			
	                    }
	                  });
	              }
	              
	              // Blocks until a listener calls dialogCleanUp; the flags those listeners set are
	              // read right after.
	              this.show();
	
	              LogUtils.writeLog(logMode, logFile,
	            	        true,
	                      ("after show()\n").getBytes());
              }
            }
          	
          	//user wants to continue
        		if ((okPressed) && (!cancelled))
        		{
                    LogUtils.writeLog(logMode, logFile,
                               true,
                               ("securityExit() - after show() - user pressed OK or Good state\n").getBytes());
                    
              // SecurityExitHandler builds the reply from the request and the field values. Its
              // return code becomes the exit response, and getResponse gives the bytes returned to
              // MQ.
              channelExit.exitResponse = exitHandler.processRequest(receivedFromPartner, 
              		                                                        this.userIdField.getText(),
              		                                                        new String(this.passwordField.getPassword()), 
              		                                                        this.serverField.getText());
              sentToPartner = exitHandler.getResponse();
              LogUtils.writeLog(logMode, logFile,
                         true,
                         ("sending2 - responseBuffer.length="+sentToPartner.length+"\n").getBytes());
        		}
        		else //user cancelled the dialog
        		{
                    LogUtils.writeLog(logMode, logFile,
                               true,
                               ("securityExit() - after show() - user pressed CANCEL\n").getBytes());
              // Cancelled or failed credentials suppress the exchange, and the reply stays empty.
              channelExit.exitResponse = CMQXC.MQXCC_SUPPRESS_FUNCTION;
        		}
        	}
        	else //request 2 received 
        	{
            LogUtils.writeLog(logMode, logFile,
              		     true,
                       ("securityExit() - request msg 2\n").getBytes());
        		
            // Request 2 is always answered MQXCC_OK with an empty reply, accepted or not.
            channelExit.exitResponse = CMQXC.MQXCC_OK;
            
        		//user okayed it
        		if (okPressed)
        		{
              // Marks completion: MQXR_TERM will no longer turn the state into cancelled, and a
              // later request 1 replies with the current fields without prompting.
              this.exitTerminated = true;
              
              //store the good state now
              SsoStateManager sso = new SsoStateManager(logMode, logFile);
              // Stored under the trimmed connection name, so a later request 1 for that connection
              // can find it through restoreCredentials().
              sso.storeCredentials(channelDefinition.connectionName.trim(), 
              		                 this.userIdField.getText().trim(), 
              		                 new String(this.passwordField.getPassword()));
        		}
        	}
        }
        else  //received message was a error or ..?
        {
          channelExit.exitResponse = CMQXC.MQXCC_OK;
        }
      }
        break;
        
      default:
        LogUtils.writeLog(logMode, logFile,
                   true,
                   ("securityExit() - CMQXC.?OTHER?\n").getBytes());
        LogUtils.writeLog(logMode, logFile,
            true,
            ("OTHER: CMQXC.MQXR_?? "+channelExit.exitReason+"\n").getBytes());
        LogUtils.writeLog(logMode, logFile,
                   true,
                   ("ERROR!! - Invoked with unexpected reason!!\n").getBytes());

        // Any exit reason not handled above suppresses the function.
        channelExit.exitResponse = CMQXC.MQXCC_SUPPRESS_FUNCTION;
        break;
    }
    
    return sentToPartner;
  }
  
  /**
   * load the credentials data from the system properties or the credential string.
   * 
   * @param credentialString - credential data handed to the credentials parser
   */
  private void loadCredentials(String credentialString)
  {
    // The parser runs only if one of three system properties exists or the credential string is
    // non-empty. Otherwise the flags are left as they are.
    if ((System.getProperty(MQAUSXConstants.ENV_USER_ID) != null) ||
        (System.getProperty(MQAUSXConstants.ENV_FILE) != null) ||
        (System.getProperty(MQAUSXConstants.ENV_ENCRYPTED_FILE) != null) ||
        ((credentialString != null) &&
          (!"".equals(credentialString))))
    {
      CredentialsParser cp = new CredentialsParser(logMode, logFile);
      if (cp.parse(credentialString))
      {
        //made it here so use these credentials
        this.userIdField.setText(cp.getUserId());
        this.passwordField.setText(cp.getPassword());
        
        // A parsed server name replaces the field only when it is non-empty.
        if (!"".equals(cp.getServerName()))
        {
          this.serverField.setText(cp.getServerName());
        }
        
        okPressed = true;
      }
      else
      {
        // no usable credentials found
        okPressed = false;
        // A failed parse marks the exchange cancelled, so request 1 skips the dialog and returns
        // MQXCC_SUPPRESS_FUNCTION.
        cancelled = true;
        this.exitTerminated = false;
      }
    }
  }
  
  /**
   * accessor to the userid field.
   * 
   * @return userid typed in.
   */
  public String getUserId()
  {
  	// Returns the current user ID field text, whether it was typed, loaded from preferences,
  	// parsed or restored.
  	return this.userIdField.getText();
  }
}
