/*
 * Swing tab page for editing a server connection (host, port, channel) and six message queue names
 * held in the shared Configuration. The page starts locked. Change Settings asks for the admin
 * password and unlocks the fields. Restore Defaults resets the queues and the channel in the
 * configuration, reloads the fields and locks them again. Each field's document reports edits to
 * the base class through internalDataChanged. apply checks the connection text, replaces the
 * channel definitions with one built from the fields, copies the queue names and then calls the
 * base apply.
 */
package synero.conf.ui;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import synero.PasswordJDialog;
import synero.conf.Configuration;

import others.GBC;

import qml.ext.JTextFieldEx;
import qml.ext.MQChannelDefinitionException;
import qml.ext.event.InternalDataChangedEvent;
import qml.mq.MQChannelDefinitionHelper;

/**
 * The server settings tab page for configuration dialog.
 */
public class ServerTab extends ConfigTabPage {

	JTextFieldEx host;
	JTextFieldEx port;
	JTextFieldEx channel;
	JTextFieldEx dataQueue;
	JTextFieldEx hl7AckQueue;
	JTextFieldEx orderQueue;
	JTextFieldEx eventQueue;
    JTextFieldEx pitAckQueue;
    JTextFieldEx infoQueue;
    JButton changeSettings;
	JButton restoreDefaults;

	/**
	 * The order matters: initComponents creates every field that the later calls use. Listeners
	 * are attached last, so the setText calls in updateView do not raise data-changed events while
	 * the fields are first filled.
	 */
	public ServerTab(Configuration configuration) {
		super(configuration);
		this.initComponents();
		this.updateView();
		this.setEnabled(false);
		this.hookUpUIEvents();
	}

	public void updateView() {
		Configuration c = this.getConfiguration();
		// Only the first channel definition is shown. If the list is empty, host, port and channel
		// keep whatever text they already had, while the queue fields are always refreshed.
		ArrayList cds = c.getServerInfo().getChannelDefinitions();
		if (cds.size() > 0) {
			MQChannelDefinitionHelper cd = (MQChannelDefinitionHelper) cds.get(0);
			host.setText(cd.getConnectionName());
			port.setText(cd.getPortRange());
			channel.setText(cd.getChannelName());
		}
		this.updateQueues();
	}

    public void updateQueues() {
        Configuration c = this.getConfiguration();
        dataQueue.setText(c.getServerInfo().getDataQueue());
        hl7AckQueue.setText(c.getServerInfo().getHl7AckQueue());
        pitAckQueue.setText(c.getServerInfo().getPitAckQueue());
        orderQueue.setText(c.getServerInfo().getOrderQueue());
        eventQueue.setText(c.getServerInfo().getEventQueue());
        infoQueue.setText(c.getServerInfo().getInfoQueue());
    }

	private void hookUpUIEvents() {

		// These are the same nine text fields that setEnabled toggles. An edit in any of them
		// reaches internalDataChanged.
		JTextFieldEx[] tfs = {
			host, port, channel,
			dataQueue, hl7AckQueue, pitAckQueue,
			orderQueue, eventQueue, infoQueue,
		};
		for (int i = 0; i < tfs.length; i++) {
			((JTextFieldEx.DocumentEx) tfs[i].getDocument()).addInternalDataChangedListener(this);
		}

		changeSettings.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(java.awt.event.ActionEvent e) {
				changeSettingsActionPerformed(e);
			}
		});

		restoreDefaults.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(java.awt.event.ActionEvent e) {
				restoreDefaultsActionPerformed(e);
			}
		});

	}


	/**
	 * Adds no behaviour of its own. The overridden method is the entry point the text field
	 * documents call.
	 */
	public void internalDataChanged(InternalDataChangedEvent e) {
	// Pass the event on to the base class.
		super.internalDataChanged(e);
	}

	private void changeSettingsActionPerformed(java.awt.event.ActionEvent e) {

		// Ask for the admin password before unlocking the settings.
		JFrame parent = (JFrame) getRootPane().getTopLevelAncestor();
		// The second argument makes the dialog modal, so setVisible below blocks until it closes,
		// and isCanceled and getPassword are only read after the user has answered.
		PasswordJDialog dlg = new PasswordJDialog(
				parent,
				true);
		dlg.setPassword("");
		dlg.setInstructionText("Please enter the EDI admin password to unlock.");
		dlg.setTitle(parent.getTitle());
		dlg.setLocationRelativeTo(parent.getContentPane());
		dlg.setVisible(true);
		if (dlg.isCanceled()) {
			return;
		}

		String response = dlg.getPassword();
		// A null answer is treated as empty. Surrounding spaces are ignored, so " secret " matches
		// "secret". A blank entry that does not match shows no error and leaves the page locked.
		response = (response != null) ? response.trim() : "";
		if (response.equals(this.configuration.getAdminPwd())) {
			setEnabled(true);
		}else if (response.length() > 0) {
			JOptionPane.showMessageDialog(
					parent,
					"The password is incorrect.",
					parent.getTitle(),
					JOptionPane.ERROR_MESSAGE);
		}

	}

	private void restoreDefaultsActionPerformed(java.awt.event.ActionEvent e) {
		// The model is reset before updateView, because updateView reads its values from the
		// configuration rather than from the fields.
		this.configuration.createDefaultQueues(true);
		this.configuration.getServerInfo().resetChannel();
		// Update the view
		this.updateView();
		// Lock the view again
		this.setEnabled(false);
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		this.host.setEnabled(enabled);
		this.port.setEnabled(enabled);
		this.channel.setEnabled(enabled);
        this.dataQueue.setEnabled(enabled);
        this.hl7AckQueue.setEnabled(enabled);
		this.orderQueue.setEnabled(enabled);
		this.eventQueue.setEnabled(enabled);
        this.pitAckQueue.setEnabled(enabled);
        this.infoQueue.setEnabled(enabled);
		// The two buttons work in opposite ways: while the page is locked only Change Settings
		// works, and while it is unlocked only Restore Defaults works.
		this.changeSettings.setEnabled(!enabled);
		this.restoreDefaults.setEnabled(enabled);
	}

	public void apply() {
		String strHost = host.getText();
		String strPort = port.getText();
		String strChan = channel.getText();

		Configuration c = this.getConfiguration();
		JFrame parent = (JFrame) getRootPane().getTopLevelAncestor();

		try {
			// Each of host, port and channel needs at least two characters. For example, port "1"
			// is rejected here, while "14" passes on to the channel definition constructor. On
			// rejection the configuration is left untouched.
			if (strHost.length() < 2 || strPort.length() < 2 || strChan.length() < 2) {
				JOptionPane.showMessageDialog(
						parent.getRootPane(),
						"Connection settings are not valid.",
						parent.getTitle(),
						JOptionPane.ERROR_MESSAGE);
				return;
			}

			// The definition is built first, so a rejected one leaves the old ones. Clearing before
			// adding leaves exactly one channel definition, the one shown in the Connection box.
			MQChannelDefinitionHelper mqcd = new MQChannelDefinitionHelper(strChan, strHost, strPort);
			c.getServerInfo().clearChannelDefinitions();
			c.getServerInfo().addChannelDefinition(mqcd);
			c.getServerInfo().setDataQueue(dataQueue.getText());
			c.getServerInfo().setHl7AckQueue(hl7AckQueue.getText());
            c.getServerInfo().setPitAckQueue(pitAckQueue.getText());
			c.getServerInfo().setOrderQueue(orderQueue.getText());
			c.getServerInfo().setEventQueue(eventQueue.getText());
            c.getServerInfo().setInfoQueue(infoQueue.getText());

			// The base apply is reached only after the channel and all six queue names have been
			// stored.
			super.apply();
		}
		catch (MQChannelDefinitionException ex) {
			// The exception message is shown on a second line under the generic text. Anything
			// already changed in the configuration before the exception stays changed.
			JOptionPane.showMessageDialog(
					parent.getRootPane(),
					"Connection settings are not valid.\n" + ex.getMessage(),
					parent.getTitle(),
					JOptionPane.ERROR_MESSAGE);
		}

	}

	private void initComponents() {

		setLayout(new GridBagLayout());
		GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
		// The minimum size is reused as the preferred size, so the page asks for 550 by 350
		// pixels.
		setMinimumSize(new Dimension(550, 350));

		setPreferredSize(getMinimumSize());
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		add(this.createConnectionPanel(),
				new GBC(0, 0).setSpan(1, 1).setFill(GridBagConstraints.BOTH).setWeight(0.5, 1));

        // The empty panel fills the right-hand cell, so with weights of 0.5 each the Connection
        // box takes about half the width.
        add(new JPanel(),
                new GBC(1, 0).setSpan(1, 1).setFill(GridBagConstraints.BOTH).setWeight(0.5, 1));

        add(this.createMessageQueuePanel(),
				new GBC(0, 1).setSpan(2, 1).setFill(GridBagConstraints.BOTH).setWeight(0.5, 1));

		add(this.createChangeSettingsPanel(),
				new GBC(0, 2).setSpan(2, 1).setFill(GridBagConstraints.BOTH).setWeight(0.5, 1));

	}

	/**
	 * Builds a titled grid with labels in column 0 (weightx 0.2) and fields in column 1 (weightx
	 * 0.8). The third row is optional. A null title gives no border.
	 */
	private JPanel create2x3Panel(String title, String lbl1, String lbl2, String lbl3,
	                              JTextFieldEx tf1, JTextFieldEx tf2, JTextFieldEx tf3) {
		JPanel p = new JPanel(new GridBagLayout());
		if (title != null) {
			p.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), title));
		}
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(6, 3, 3, 3);
		c.anchor = GridBagConstraints.FIRST_LINE_START;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 0.2;
		c.weighty = 0.5;
		c.gridx = 0;
		c.gridy = 0;
		p.add(new JLabel(lbl1), c);
		// The same constraints object is changed between adds. This works because GridBagLayout
		// keeps its own copy of the constraints at each add, so the first label keeps a top inset
		// of 6 and later cells get 3.
		c.insets.top = 3;
		c.gridx = 1;
		c.gridy = 0;
		c.weightx = 0.8;
		c.weighty = 0.0;
		p.add(tf1, c);

		c.weightx = 0.2;
		c.weighty = 0.5;
		c.gridx = 0;
		c.gridy = 1;
		p.add(new JLabel(lbl2), c);
		c.gridx = 1;
		c.gridy = 1;
		c.weightx = 0.8;
		c.weighty = 0.0;
		p.add(tf2, c);

		// The bottom inset of 10 is set before the optional third row, so it only affects that
		// row. When the row is absent, the change has no effect.
		c.insets.bottom = 10;
		// The row is added if either argument is non-null, so a null label with a field still
		// yields an empty JLabel beside the field.
		if (lbl3 != null || tf3 != null) {
			c.weightx = 0.2;
			c.weighty = 0.5;
			c.gridx = 0;
			c.gridy = 2;
			p.add(new JLabel(lbl3), c);
			c.gridx = 1;
			c.gridy = 2;
			c.weightx = 0.8;
			c.weighty = 0.0;
			p.add(tf3, c);
		}

		return p;
	}

	private JPanel createConnectionPanel() {

		// Connection fields are 35 columns wide, while queue fields are 25, so that two queue
		// grids fit side by side.
		this.host = new JTextFieldEx(35);
		this.port = new JTextFieldEx(35);
		this.channel = new JTextFieldEx(35);
		JPanel p = this.create2x3Panel(
				"Connection",
				"Host:", "Port:", "Channel:",
				host, port, channel);
		return p;

	}

	private JPanel createMessageQueuePanel() {

		this.dataQueue = new JTextFieldEx(25);
		this.hl7AckQueue = new JTextFieldEx(25);
		this.orderQueue = new JTextFieldEx(25);
		this.eventQueue = new JTextFieldEx(25);
        this.pitAckQueue = new JTextFieldEx(25);
        this.infoQueue = new JTextFieldEx(25);

		// Neither grid has a title. The shared Message Queues border below frames both.
		JPanel p1 = this.create2x3Panel(
				null,
				"Data:", "HL7 ACK:", "PIT ACK:",
                dataQueue, hl7AckQueue, pitAckQueue);
		JPanel p2 = this.create2x3Panel(
				null,
				"Order:", "Events:", "Other Info:",
                orderQueue, eventQueue, infoQueue);

		JPanel p = new JPanel(new GridBagLayout());
		p.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
				"Message Queues"));
		GridBagConstraints c =  new GridBagConstraints();
		c.anchor = GridBagConstraints.FIRST_LINE_START;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 0.5;
		c.weighty = 0.5;
		c.gridx = 0;
		c.gridy = 0;
		p.add(p1, c);
		c.gridx = 1;
		c.gridy = 0;
		p.add(p2, c);

		return p;

	}

	private JPanel createChangeSettingsPanel() {
		JPanel p = new JPanel(new FlowLayout());
		p.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2)));

		this.changeSettings = new JButton("Change Settings");
		this.restoreDefaults = new JButton("Restore Defaults");

		changeSettings.setPreferredSize(new Dimension(150, 28));
		restoreDefaults.setPreferredSize(new Dimension(150, 28));

		p.add(changeSettings);
		p.add(restoreDefaults);

		// The button starts disabled. The constructor's later setEnabled(false) sets the same
		// state again.
		this.restoreDefaults.setEnabled(false);

		return p;
	}

}
