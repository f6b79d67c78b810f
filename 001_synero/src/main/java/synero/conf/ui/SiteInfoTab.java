package synero.conf.ui;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import synero.conf.Configuration;
import synero.conf.PathologyProvider;

import others.GBC;

import qml.ext.JTextFieldEx;
import qml.ext.event.InternalDataChangedEvent;

/**
 * Site information tab page for configuration dialog.
 */
public class SiteInfoTab extends ConfigTabPage {

	private boolean siteCodeChanged;
	private JComboBox pathologyProviders;
	private JPasswordField key;
	private JTextFieldEx siteCode;

	/**
	 * Initializes a new instance of SiteInfoTab class.
	 *
	 * @param configuration The configuration settings.
	 */
	public SiteInfoTab(Configuration configuration) {

		super(configuration);

		// Initialize the view components and hooks events.
		this.initComponents();
		// Events are hooked after this call, so setting the model and selection here does not run
		// the provider listener. That listener would overwrite the site code with a prefix and
		// flag it as changed.
		this.updateView();
		this.hookUpEvents();

	}


	/**
	 * Updates the view from the model.
	 */
	@Override
	public void updateView() {

		Configuration conf = this.getConfiguration();

		// Site information.
		siteCode.setText(conf.getSiteInfo().getSiteCode());
		key.setText(conf.getSiteInfo().getPassword());

		// Pathologies.
		PathologyProvider[] pps = this.getConfiguration().getPathologyProviderArray();
		this.pathologyProviders.setModel(new DefaultComboBoxModel(pps));
		// Select the pathology provider.
		String curSiteCode = conf.getSiteInfo().getSiteCode();
		boolean selected = false;
		// A provider is preselected only when the site code has a '.' after its first character.
		// Otherwise, or with no matching code, the first entry is used.
		if (curSiteCode != null && curSiteCode.length() > 0 && curSiteCode.indexOf('.') > 0) {
			String labCode = conf.extractLabCode(curSiteCode);
			for (int i = 0; i < pps.length; i++) {
				if (pps[i].getCode().equals(labCode)) {
					this.pathologyProviders.setSelectedIndex(i);
					selected = true;
					break;
				}
			}
		}
		if (!selected) {
			// Needs at least one provider; JComboBox rejects index 0 on an empty model.
			this.pathologyProviders.setSelectedIndex(0);
		}

	}

	/**
	 * Enables or disables the controls in the tab.
	 *
	 * @param enabled Whether to enable or disable the controls in the tab.
	 */
	public void setEnabled(boolean enabled) {

		super.setEnabled(enabled);

		this.siteCode.setEnabled(enabled);
		this.key.setEnabled(enabled);
		this.pathologyProviders.setEnabled(enabled);

	}


	/**
	 * Applies the changes to the model.
	 */
	@Override
	public void apply() {

		Configuration conf = this.getConfiguration();

		String sc = this.siteCode.getText();
		String pwd = String.copyValueOf(this.key.getPassword());
		PathologyProvider pp = (PathologyProvider) this.pathologyProviders.getSelectedItem();
		JFrame parent = (JFrame) getRootPane().getTopLevelAncestor();

		// A provider with an empty code counts as no selection.
		if (pp.getCode().length() == 0) {
			JOptionPane.showMessageDialog(
					parent.getRootPane(),
					"Please select a provider.",
					parent.getTitle(),
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		// A limit of 2 splits only at the first dot. The remainder must be three lowercase letters
		// then two digits, and the whole code at least nine characters. So "abc.xyz12" passes,
		// while "ab.xyz12" (eight characters) and "abc.XYZ12" fail.
		String[] parts = sc.split("\\.", 2);
		if (sc.length() < 9 || parts.length != 2 || !parts[1].matches("^[a-z]{3}\\d{2}$")) {
			JOptionPane.showMessageDialog(
					parent.getRootPane(),
					"The site code \"" + sc + "\" not valid.",
					parent.getTitle(),
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		if (!sc.startsWith(pp.getPrefix())) {
			JOptionPane.showMessageDialog(
					parent.getRootPane(),
					"\"" + sc + "\" is not recognized as " + pp.getName() + "'s site code.",
					parent.getTitle(),
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		// The key must be 4 to 7 characters inclusive.
		if (pwd.length() < 4 || pwd.length() > 7) {
			JOptionPane.showMessageDialog(
					parent.getRootPane(),
					"The password is not valid.",
					parent.getTitle(),
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Reached only when every check passes, so a rejected entry leaves the model untouched.
		this.getConfiguration().getSiteInfo().setSiteCode(sc);
		this.getConfiguration().getSiteInfo().setPassword(pwd);

		super.apply();

	}

	/**
	 * Hooks the events (the view - the model interaction events).
	 */
	private void hookUpEvents() {

		// Listen to data changed events of the text controls.
		((JTextFieldEx.DocumentEx) siteCode.getDocument()).addInternalDataChangedListener(this);
		((JTextFieldEx.DocumentEx) key.getDocument()).addInternalDataChangedListener(this);

		this.pathologyProviders.addItemListener(new java.awt.event.ItemListener() {

			public void itemStateChanged(java.awt.event.ItemEvent e) {
				pathologyProvidersItemStateChanged(e);
			}

		});

		this.siteCode.addKeyListener(new KeyAdapter() {

			public void keyPressed(KeyEvent evt) {
				int key = evt.getKeyCode();
				// Enter moves focus to the next component.
				if (key == KeyEvent.VK_ENTER) {
					siteCode.transferFocus();
				}
			}

		});

		this.key.addKeyListener(new KeyAdapter() {

			public void keyPressed(KeyEvent evt) {
				int key = evt.getKeyCode();
				if (key == KeyEvent.VK_ENTER) {
					// Qualified because the local variable key hides the field.
					SiteInfoTab.this.key.transferFocus();
				}
			}

		});


	}

	/**
	 * Initializes the view components in the tab page.
	 */
	private void initComponents() {

		this.setMinimumSize(new Dimension(550, 350));
		this.setLayout(new FlowLayout(FlowLayout.LEADING, 10, 10));

		// Pathology provider panel.
		this.add(this.createPathologyProviderBox());

		// Site information panel.
		this.add(this.createSiteInfoBox());

	}

	private JPanel createPathologyProviderBox() {

		// We use 'pnl' to hold the list box and its label.
		JPanel pnl = new JPanel();
		pnl.setLayout(new GridBagLayout());
		this.pathologyProviders = new JComboBox();
		JLabel lblPathologyProvider = new JLabel("Select your pathology provider:", JLabel.TRAILING);
		lblPathologyProvider.setLabelFor(pathologyProviders);

		// Arrange the label and list box using GridBag.
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(3, 3, 3, 3);
		c.gridx = 0;
		c.gridy = 0;
		c.ipadx = 5;
		pnl.add(lblPathologyProvider, c);
		c.gridx = 1;
		pnl.add(pathologyProviders, c);

		// Draw a "box" around pnl, by creating padding and titled border for 'gb'.
		JPanel gb = new JPanel();
		gb.setLayout(new FlowLayout(FlowLayout.LEADING, 5, 5));
		gb.setPreferredSize(new Dimension(550, 80));
		gb.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Pathology Provider"));
		gb.add(pnl);

		return gb;

	}

	private JPanel createSiteInfoBox() {

		JPanel pnl = new JPanel();
		pnl.setLayout(new GridBagLayout());
		JLabel lblSiteCode = new JLabel("Site Code:", JLabel.TRAILING);
		this.siteCode = new JTextFieldEx();
		this.siteCode.setPreferredSize(new Dimension(120, 23));
		lblSiteCode.setLabelFor(siteCode);
		JLabel lblPassword = new JLabel("Key:", JLabel.TRAILING);
		this.key = new JPasswordField();
		// Replaces the default password document so the DocumentEx cast in hookUpEvents succeeds.
		this.key.setDocument(new JTextFieldEx.DocumentEx());
		this.key.setPreferredSize(new Dimension(120, 23));
		lblPassword.setLabelFor(key);

		pnl.add(lblSiteCode, new GBC(0, 0).setWeight(0.3, 1).setAnchor(GridBagConstraints.FIRST_LINE_START).setInsets(3));
		pnl.add(this.siteCode, new GBC(1, 0).setWeight(0.7, 1).setFill(GridBagConstraints.BOTH).setInsets(3));
		pnl.add(lblPassword, new GBC(0, 1).setWeight(0.3, 1).setAnchor(GridBagConstraints.FIRST_LINE_START).setInsets(3));
		pnl.add(this.key, new GBC(1, 1).setWeight(0.7, 1).setFill(GridBagConstraints.BOTH).setInsets(3));

		JLabel inst = new JLabel("<html><body>Please contact your local laboratory EDI department for your site code and key.</body></html>");
		JPanel dummy = new JPanel();
		dummy.setPreferredSize(new Dimension(400, 50));

		// Draw a "box" around pnl, by creating padding and titled border for 'gb'.
		JPanel gb = new JPanel(new GridBagLayout());
		gb.setPreferredSize(new Dimension(550, 150));
		gb.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Site Logon"));
		gb.add(inst, new GBC(0, 0).setSpan(2, 1).setFill(GridBagConstraints.BOTH).setInsets(5, 3, 5, 3).setWeight(1, 1));
		gb.add(pnl, new GBC(0, 1).setSpan(1, 1).setFill(GridBagConstraints.BOTH).setInsets(5, 3, 5, 3).setWeight(0.5, 1));
		gb.add(dummy, new GBC(1, 1).setSpan(1, 1).setFill(GridBagConstraints.BOTH).setInsets(5, 3, 5, 3).setWeight(0.5, 1));

		return gb;

	}

	/**
	 * Handles an internal data changed event.
	 */
	public void internalDataChanged(InternalDataChangedEvent e) {
		// Pass the event on to the base class.
		super.internalDataChanged(e);
	}

	private void pathologyProvidersItemStateChanged(java.awt.event.ItemEvent e) {

		PathologyProvider pp = (PathologyProvider) this.pathologyProviders.getSelectedItem();
		// Choosing a provider discards any typed site code and puts the provider's prefix in its
		// place. Swing reports both the deselection and the selection, so this runs twice per
		// change with the same result.
		this.siteCode.setText(pp.getPrefix());

		// Fire the 'data changed' event.
		super.fireInternalDataChanged(e);
		// Mark that the site code has changed.
		this.setSiteCodeChanged(true);

	}

	/**
	 * Gets whether the site code has changed.
	 */
	public boolean isSiteCodeChanged() {
		return siteCodeChanged;
	}

	/**
	 * Sets whether the site code has changed.
	 */
	public void setSiteCodeChanged(boolean siteCodeChanged) {
		this.siteCodeChanged = siteCodeChanged;
	}

}
