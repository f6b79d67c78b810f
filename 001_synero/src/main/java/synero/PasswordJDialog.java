/*
 * Modal Swing dialog with an instruction line, a password field and OK/Cancel buttons. OK, by
 * click or by Enter on the button or field, stores the typed text in password and closes. Cancel,
 * by click or Enter on it, sets canceled and closes. After setVisible returns, the caller reads
 * getPassword and isCanceled. Closing the window through its frame sets neither, so password stays
 * null (unless set earlier) and canceled stays false.
 */
package synero;

import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Modal dialog that obtains a password.
 */
public class PasswordJDialog extends JDialog
{
	private String password;
	
    /** Creates new form PasswordJDialog */
    public PasswordJDialog(java.awt.Frame parent, boolean modal)
    {
        super(parent, modal);
        initComponents();
    }
    
    private void initComponents()
    {
        jbtnOK = new JButton();
        jbtnCancel = new JButton();
        jlblPassword = new JLabel();
        jpfPassword = new JPasswordField();
        jlblInstructions = new JLabel();

        // Closing from the title bar just disposes, so the caller gets neither a password nor
        // canceled.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        jbtnOK.setText("OK");
        jbtnOK.setPreferredSize(new java.awt.Dimension(88, 33));
        jbtnOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jbtnOKActionPerformed(evt);
            }
        });

        // Enter on the focused OK button acts like a click.
        jbtnOK.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt)
            {
            	int key = evt.getKeyCode();
            	if(key == KeyEvent.VK_ENTER)
            		jbtnOKActionPerformed(null);
            }
        });

        jbtnCancel.setText("Cancel");
        jbtnCancel.setPreferredSize(jbtnOK.getPreferredSize());
        jbtnCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jbtnCancelActionPerformed(evt);
            }
        });

        jbtnCancel.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt)
            {
            	int key = evt.getKeyCode();
            	if(key == KeyEvent.VK_ENTER)
            		jbtnCancelActionPerformed(null);
            }
        });

        jlblPassword.setText("Password: ");
        jpfPassword.setColumns(13);
        jpfPassword.setMinimumSize(new java.awt.Dimension(100, 20));
        // Enter in the field submits like OK.
        jpfPassword.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt)
            {
            	int key = evt.getKeyCode();
            	if(key == KeyEvent.VK_ENTER)
            		jbtnOKActionPerformed(null);
            }
        });
        
        jlblInstructions.setText("Please enter your password to unlock.");
        
        JPanel pane = new JPanel(new GridBagLayout());
        
        // A single constraints object is reused, so each value carries over to later adds until it
        // is changed. Row 0 holds the instructions across two columns, row 1 the label and field,
        // and row 2 the button panel across two columns.
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.gridx = 0;
        c.gridy = 0;
        c.insets = new Insets(5, 0, 5, 0);
        c.gridwidth = 2;
        pane.add(jlblInstructions, c);
        c.gridwidth = 1;
        c.gridy = 1;
        pane.add(jlblPassword, c);
        c.gridx = 1;
        pane.add(jpfPassword, c);
        
        JPanel jpnlBtn = new JPanel();
        jpnlBtn.add(jbtnOK);
        jpnlBtn.add(jbtnCancel);
        c.gridy = 2;
        c.gridx = 0;
        c.gridwidth = 2;
        pane.add(jpnlBtn, c);
        
        this.getContentPane().setLayout(new GridBagLayout());
        
        // Fresh constraints, so the inner panel is placed with only these insets and no leftover
        // grid settings.
        c = new GridBagConstraints();
        c.insets = new Insets(30, 50, 10, 50);
        this.getContentPane().add(pane, c);
        
        this.setSize(400, 200);
    }
    
    private void jbtnOKActionPerformed(java.awt.event.ActionEvent evt)
    {
    	// The field returns a char array, which becomes the String returned by getPassword.
    	password = new String(jpfPassword.getPassword());
        dispose();
    }
    
    private void jbtnCancelActionPerformed(java.awt.event.ActionEvent evt)
    {
    	canceled = true;
        dispose();
    }

    /**
    * @param args the command line arguments
    */
    public static void main(String[] args)
    {
        EventQueue.invokeLater(new Runnable() {
            public void run() 
            {
	           	// A throwaway frame serves as parent when the dialog runs on its own.
	           	PasswordJDialog dialog = new PasswordJDialog(new javax.swing.JFrame(), true);
	           	dialog.addWindowListener(new java.awt.event.WindowAdapter()
	           	{
	           		public void windowClosing(java.awt.event.WindowEvent e)
	           		{
	           			System.exit(0);
	           		}       
	           	});
	           	dialog.setVisible(true);
	        }
        });
    }
    
    /**
     * True only after Cancel, or after setCanceled.
     */
    private boolean canceled = false;
    
    private JButton jbtnOK;
    private JButton jbtnCancel;
    private JLabel jlblInstructions;
    private JLabel jlblPassword;
    private JPasswordField jpfPassword;
    
    /**
	 * @return Returns the password.
	 */
	public String getPassword()
	{
		return password;
	}
	/**
	 * @param value The password to set.
	 */
	public void setPassword(String value)
	{
		password = value;
	}
	
	/**
	 * Replaces the default "Password: " text set by initComponents.
	 */
	public void setPasswordFieldLabel(String label)
	{
		jlblPassword.setText(label);
	}
	
	public void setInstructionText(String text)
	{
		jlblInstructions.setText(text);
	}
	/**
	 * @return Returns the canceled.
	 */
	public boolean isCanceled()
	{
		return canceled;
	}
	/**
	 * @param canceled The canceled to set.
	 */
	public void setCanceled(boolean canceled)
	{
		this.canceled = canceled;
	}
}
