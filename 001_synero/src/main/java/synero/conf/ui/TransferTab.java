/*
 * A configuration tab that asks the scheduler process to run a transfer now and shows the text the
 * scheduler sends back. A run request clears the log area. On a background thread it then connects
 * through MQIPCClientConnection, located by a pid file, if no live connection exists, and sends
 * RUN_NOW. Replies arrive through onReceived and are appended on the Swing event thread. The
 * constructor issues one such request as soon as the tab is built.
 */
package synero.conf.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import synero.IMessageProcessor;
import synero.MQIPCClientConnection;
import synero.SyneRoConst;
import synero.SyneRoCtrl;
import synero.Resources;
import synero.conf.Configuration;

import qml.IOUtil;
import qml.ext.FileEx;
import qml.ext.Util;

public class TransferTab extends ConfigTabPage implements IMessageProcessor {

	JButton runNow;
	JButton openLogFile;
	JTextArea logWindow;
	
	// for sending msg to scheduler. 
	MQIPCClientConnection mqIpcConnection;
	SyneRoCtrl syneroCtrl;

	public TransferTab(Configuration conf) {
		super(conf);
		// The widgets must exist before hookUpEvents attaches listeners to them, and the final
		// call starts an initial run when the tab is created.
		initComponents();
		updateView();
		hookUpEvents();
		syneroCtrl = new SyneRoCtrl(getConfiguration().getDirectories());
		runNowActionPerformed();
	}

	private void initComponents() {
		setMinimumSize(new Dimension(550, 350));
		JPanel buttonPane = new JPanel();
		runNow = new JButton("Run Now");
		openLogFile = new JButton("Open Log Files");

		buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.LINE_AXIS));
		buttonPane.setBorder(BorderFactory.createEmptyBorder(0, 6, 6, 6));
		buttonPane.add(Box.createHorizontalGlue());
		buttonPane.add(openLogFile);
		buttonPane.add(runNow);

		JPanel logPane = new JPanel(new BorderLayout());
		logWindow = new JTextArea();
		logWindow.setEditable(false);
		logPane.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		logPane.add(new JScrollPane(logWindow));

		setLayout(new BorderLayout());
		add(logPane, BorderLayout.CENTER);
		add(buttonPane, BorderLayout.PAGE_END);
	}

	public void updateView() {
		getConfiguration();
	}

	private void hookUpEvents() {
		openLogFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openLogFileActionPerformed();
			}
		});

		runNow.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The send runs on its own thread, so the button is enabled again once that thread
				// has started, not when the send completes.
				runNow.setEnabled(false);
				runNowActionPerformed(); // trigger run now
				runNow.setEnabled(true);
			}
		});

	}

	public void setEnabled(boolean b) {
		super.setEnabled(b);
	}

	public void apply() {
		super.apply();
	}

	private void openLogFileActionPerformed() {
		String logDir = getConfiguration().getDirectories().getLogDir();
		try {
			// Opens the log directory with Explorer on Windows or with the open command elsewhere;
			// a failure to launch is only printed.
			if (Util.WINDOWS_OS) {
				Runtime.getRuntime().exec(
						new String[] { "explorer.exe", logDir });
			} else {
				Runtime.getRuntime().exec(new String[] { "open", logDir });
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * This operation must be processed asynchronously.
	 * 
	 * @param msg
	 */
	private void sendMessageToScheduler(final String msg) {
		// Runs off the event thread so connecting and sending do not block the UI; the value sent
		// is SyneRoConst.RUN_NOW.
		Thread t = new Thread(new Runnable() {
			public void run() {
				// One send at a time, so two presses cannot both replace the connection.
				synchronized (TransferTab.this) {
					// A missing or dropped connection is re-established first; if that fails, the
					// connection stays unusable and the check below sends nothing.
					if (mqIpcConnection == null || !mqIpcConnection.isConnected()) {
						connectToScheduler();
					}
					if (mqIpcConnection != null && mqIpcConnection.isConnected()) {
						mqIpcConnection.sendToScheduler(SyneRoConst.RUN_NOW);
					}
				}
			}
		}, "send2SchedT");
		t.start();
	}

	private void runNowActionPerformed() {
		try {
			// Clears the whole log before a new run so only output from this run is shown.
			logWindow.getDocument().remove(0, logWindow.getDocument().getLength());
		} catch (BadLocationException ex) {
		}
		sendMessageToScheduler(SyneRoConst.RUN_NOW);
	}

	private void connectToScheduler() {
		// The scheduler is found through a pid file named after the lower-cased app.name resource,
		// inside the configured pid directory.
		String pidPath = getConfiguration().getPidPath();
		String procName = Resources.getString("app.name").toLowerCase();
		String filename = FileEx.combine(pidPath, procName + ".pid").toString();
		// An earlier connection is disconnected before it is replaced.
		if (mqIpcConnection != null) {
			mqIpcConnection.disconnect();
		}
		try {
			mqIpcConnection = new MQIPCClientConnection(filename, this);
		} catch (RuntimeException ex) {
			// If the constructor throws, the assignment never happens, so mqIpcConnection keeps
			// its previous value and the failure is only reported on stderr.
			System.err.println("Scheduler not detected? Please start scheduler.");
			if (ex.getMessage().indexOf("Connection refused") > -1) {
			} else if (ex.getMessage().indexOf("No such file") > -1) {
			} else {
			}
		}
	}

	public void onReceived(String message) {
		// Trimming drops surrounding whitespace and line breaks, so blank messages are ignored and
		// each non-blank one lands on its own line; invokeLater is needed because Swing components
		// must be changed on the event thread.
		final String str = message.trim();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (str.length() > 0) {
					if (str.endsWith(IOUtil.NL)) {
						logWindow.append(str);
					} else {
						logWindow.append(str + IOUtil.NL);
					}
					final int maxLen = 30000;
					if (logWindow.getDocument().getLength() > maxLen) {
						try {
							// Keeps only the last 30000 characters: at 30500 the first 500 are
							// removed, then the caret moves to the end so the view follows the
							// newest text.
							logWindow.getDocument().remove(0, logWindow.getDocument().getLength() - maxLen);
						} catch (BadLocationException ex) {
							System.err.println(ex.getMessage());
						}
						logWindow.setCaretPosition(logWindow.getDocument().getLength());
					}
				}
			}
		});
	}
}
