/*
 * Builds a panel with start and end time spinners that show hours and minutes, plus a frequency
 * combo box. Each change to any of the three sends an InternalDataChangedEvent to the registered
 * listeners. Callers read and write the values through get/set pairs, with times wrapped in
 * qml.ext.Time. The listener Vector is guarded by this object's lock, and firing works on a copy,
 * so listeners may register or unregister during a callback.
 */
package synero.conf.ui;

import java.awt.Dimension;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

import qml.ext.Time;
import qml.ext.event.InternalDataChangedEvent;
import qml.ext.event.InternalDataChangedListener;

public class TimeRangeChooser extends javax.swing.JPanel
{
	//---------------------------------------------------------------------------------------
	/** Creates new form TimeRangeChooser */
	public TimeRangeChooser()
	{
		initComponents();
	}
	//---------------------------------------------------------------------------------------
	public void setEnabled(boolean enabled)
	{
		// Children are enabled separately because a panel's setEnabled does not reach them.
		super.setEnabled(enabled);
		endTime.setEnabled(enabled);
		startTime.setEnabled(enabled);
		frequency.setEnabled(enabled);
	}
	//---------------------------------------------------------------------------------------
	public synchronized void addInternalDataChangedListener(
		InternalDataChangedListener listener)
	{
		// Duplicates are ignored, so a listener receives each event once.
		if (!internalDataChangedListners.contains(listener))
			internalDataChangedListners.add(listener);
	}
	//---------------------------------------------------------------------------------------	
	public synchronized void removeInternalDataChangedListener(
		InternalDataChangedListener listener)
	{
		// Removing a listener that was never added changes nothing.
		internalDataChangedListners.remove(listener);
	}
	//---------------------------------------------------------------------------------------
	protected void fireInternalDataChanged(Object source)
	{
		Vector listeners;
		synchronized (this)
		{
			// A snapshot is taken under the lock, and callbacks run after the lock is released. A
			// listener added or removed during a callback therefore only affects later rounds.
			listeners = (Vector) internalDataChangedListners.clone();
		}
			
		int size = listeners.size();
		// The event is created only when someone is listening, and the same instance is shared by
		// all listeners.
		if (size > 0)
		{
			InternalDataChangedEvent evt = new InternalDataChangedEvent(this);
		
			for (int i = 0; i < size; ++i)
			{    
				InternalDataChangedListener listener = (InternalDataChangedListener)
					listeners.elementAt(i);
				listener.internalDataChanged(evt);
			}
		}
	}
	//---------------------------------------------------------------------------------------
	public Time getStartTime()
	{
		SpinnerDateModel model = (SpinnerDateModel) startTime.getModel();
		// Returns the spinner's full Date wrapped in a Time, even though the editor displays only
		// HH:mm.
		return new Time(model.getDate());
	}
	//---------------------------------------------------------------------------------------
	public void setStartTime(Time time)
	{
		SpinnerDateModel model = (SpinnerDateModel) startTime.getModel();
		// SpinnerDateModel.setValue fires stateChanged when the value differs, so a programmatic
		// set also notifies InternalDataChanged listeners.
		model.setValue(time.getDate());
	}
	//---------------------------------------------------------------------------------------
	public Time getEndTime()
	{
		SpinnerDateModel model = (SpinnerDateModel) endTime.getModel();
		return new Time(model.getDate());
	}
	//---------------------------------------------------------------------------------------
	public void setEndTime(Time time)
	{
		SpinnerDateModel model = (SpinnerDateModel) endTime.getModel();
		model.setValue(time.getDate());
	}
	//---------------------------------------------------------------------------------------
	public String getFrequency()
	{
		// Returns the displayed label, such as "2 hours", not a numeric interval.
		return frequency.getSelectedItem().toString();
	}
	//---------------------------------------------------------------------------------------
	public void setFrequency(String newVal)
	{
		// The combo box is not editable, so a string that is not one of the seven labels leaves
		// the selection unchanged. A real change fires the item listener.
		frequency.setSelectedItem(newVal);
	}
	//---------------------------------------------------------------------------------------
	private void initComponents()
	{
		startTime = new javax.swing.JSpinner();

		// Null minimum and maximum leave the spinner unbounded. The "HH:mm" editor shows 24-hour
		// time only.
		startTime.setModel(new javax.swing.SpinnerDateModel(
			new java.util.Date(946677600000L), null, null, 5));
		startTime.setEditor(new javax.swing.JSpinner.DateEditor(
			startTime, "HH:mm"));

		endTime = new javax.swing.JSpinner();
		endTime.setModel(new javax.swing.SpinnerDateModel(new java.util.Date(1219734000000L), null, null, 5));
		endTime.setEditor(new javax.swing.JSpinner.DateEditor(endTime, "HH:mm"));

		frequency = new javax.swing.JComboBox();
		frequency.setModel(new javax.swing.DefaultComboBoxModel(
			new String[] {
				"15 minutes", "30 minutes", "1 hour", "2 hours", "3 hours", "4 hours", "5 hours"
			}));

		// Index 3 selects "2 hours". This runs before the item listener is attached, so setting
		// the default notifies no one.
		frequency.setSelectedIndex(3);
		JLabel lblStartTime = new JLabel("Start Time:", JLabel.LEADING);
		JLabel lblEndTime = new JLabel("End Time:", JLabel.LEADING);
		JLabel lblFrequency = new JLabel("Frequency:", JLabel.LEADING);
		JLabel lblHyphen = new JLabel("-", JLabel.CENTER);
		// lblSpace keeps column 1 of the label row the same 20x18 size as the hyphen below it, so
		// the labels line up over their spinners.
		JLabel lblSpace = new JLabel(" ");
		lblHyphen.setPreferredSize(new Dimension(20, 18));
		lblSpace.setPreferredSize(new Dimension(20, 18));

		// The listeners are attached after the initial values are set, so construction fires no
		// events.
		startTime.addChangeListener(new javax.swing.event.ChangeListener()
		{
			public void stateChanged(javax.swing.event.ChangeEvent evt)
			{
				startTimeStateChanged(evt);
			}
		});

		endTime.addChangeListener(new javax.swing.event.ChangeListener()
		{
			public void stateChanged(javax.swing.event.ChangeEvent evt)
			{
				endTimeStateChanged(evt);
			}
		});

		frequency.addItemListener(new java.awt.event.ItemListener()
		{
			public void itemStateChanged(java.awt.event.ItemEvent e)
			{
				frequencyItemStateChanged(e);
			}
		});

		// Labels go on row 0 and controls on row 1. Column 3 gets a 30-pixel left inset to
		// separate frequency from the time range.
		setLayout(new java.awt.GridBagLayout());

		java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.fill = java.awt.GridBagConstraints.NONE;

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.FIRST_LINE_START;
		gridBagConstraints.ipadx = 0;
		gridBagConstraints.ipady = 0;
		gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 0);
		add(lblStartTime, gridBagConstraints);

		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		add(lblSpace, gridBagConstraints);

		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		add(lblEndTime, gridBagConstraints);

		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.insets = new java.awt.Insets(0, 30, 0, 0);
		add(lblFrequency, gridBagConstraints);

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 0);
		add(startTime, gridBagConstraints);

		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.insets = new java.awt.Insets(0, 6, 0, 6);
		add(lblHyphen, gridBagConstraints);

		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 0);
		add(endTime, gridBagConstraints);

		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.insets = new java.awt.Insets(0, 30, 0, 0);
		add(frequency, gridBagConstraints);
	}
    //---------------------------------------------------------------------------------------
	private void startTimeStateChanged(javax.swing.event.ChangeEvent evt)
	{
		fireInternalDataChanged(this);
	}
	//---------------------------------------------------------------------------------------
	private void endTimeStateChanged(javax.swing.event.ChangeEvent evt)
	{
		fireInternalDataChanged(this);
	}
	//---------------------------------------------------------------------------------------
	private void frequencyItemStateChanged(java.awt.event.ItemEvent e)
	{
		fireInternalDataChanged(this);
	}
	//---------------------------------------------------------------------------------------
	Vector internalDataChangedListners = new Vector();
	// Variables declaration
	private javax.swing.JSpinner endTime;
	private JSpinner startTime;
	private javax.swing.JComboBox frequency;

}
