/*
 * Tab page for editing the SchedulingInfo part of the Configuration: seven day checkboxes, three
 * quick-select buttons and a TimeRangeChooser. updateView copies the stored schedule into the
 * controls, and apply copies them back. Every user change calls fireInternalDataChanged, which
 * marks the page dirty and notifies the configuration window. The constructor builds the controls,
 * fills them, and only then attaches listeners.
 */
package synero.conf.ui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import synero.conf.Configuration;
import synero.conf.SchedulingInfo;

import others.GBC;

import qml.ext.Time;

public class SchedulingTab extends ConfigTabPage {
    
    public SchedulingTab(Configuration ac) {
        super(ac);

        initComponents();
        // Listeners are attached after the initial fill, so filling the controls does not mark the
        // page dirty.
        updateView();

        hookUpEvents();
    }

	/**
	 * Disabling a Swing container does not disable its children, so each control is set
	 * explicitly.
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		for(int i = 0; i < days.length; i++) {
			days[i].setEnabled(enabled);
		}
		weekdays.setEnabled(enabled);
		selectAll.setEnabled(enabled);
		selectNone.setEnabled(enabled);
		timeRangeChooser.setEnabled(enabled);	
	}

    public void apply() {
		Configuration c = getConfiguration();
		SchedulingInfo si = c.getSchedulingInfo();
		si.setStartTime(timeRangeChooser.getStartTime());
		si.setEndTime(timeRangeChooser.getEndTime());
		si.setFrequency(timeRangeChooser.getFrequency());
		// The stored day list is rebuilt from the checkbox labels; when no day is checked, the
		// list is left empty.
		si.clearScheduledDays();
		for(int i = 0; i < days.length; i++) {
			if(days[i].isSelected()) si.addScheduledDay(days[i].getText());
		}
		
		// Called last, so the dirty flag is cleared only after all values have been copied.
		super.apply();
    }

    public void updateView() {
		Configuration c = getConfiguration();
		SchedulingInfo si = c.getSchedulingInfo();

		// A missing SchedulingInfo is created and attached here, so apply always finds one.
		if(si == null) {
			si = new SchedulingInfo();
			c.setSchedulingInfo(si);
		}
		
		// Null start time, end time or frequency leaves the chooser's current value as it is.
		Time t = si.getStartTime();
		if(t != null) {
			timeRangeChooser.setStartTime(t);
		}
		t = si.getEndTime();
		if(t != null) {
			timeRangeChooser.setEndTime(t);			
		}
		String freq = si.getFrequency();
		if(freq != null) {
			timeRangeChooser.setFrequency(freq);
		}
		
		ArrayList sd = si.getScheduledDays();
		// Clears the boxes first so that days from an earlier view do not stay checked.
		clearAllDays();
		for(int i = 0; i < sd.size(); i++) {
			for(int j = 0; j < days.length; j++) {
				// Matching ignores case, so a stored "monday" checks the Monday box; names that
				// match no label are ignored.
				if(days[j].getText().equalsIgnoreCase(sd.get(i).toString())) {
					days[j].setSelected(true);
				}
			}
		}
    }

    
    private void hookUpEvents() {
        weekdays.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                weekdaysActionPerformed(e);
            }
        });
        selectAll.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                selectAllActionPerformed(e);
            }
        });
        selectNone.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                selectNoneActionPerformed(e);
            }
        });
        for(int i = 0; i < days.length; i++) {
        	days[i].addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    dayActionPerformed(e);
                }
            });
        }
        // Changes inside the time chooser arrive through internalDataChanged and are passed on to
        // this page's listeners.
        timeRangeChooser.addInternalDataChangedListener(this);
    }

	private void initComponents() {
		setMinimumSize(new Dimension(550, 350));
		setLayout(new GridBagLayout());
		add(createDaysOfOperationGroup(), 
				new GBC(0, 0).setSpan(1, 1).setFill(GBC.BOTH).setInsets(10).setWeight(1.0, 1.0));
		add(createOperatingTimeAndFrequencyGroup(), 
				new GBC(0, 1).setSpan(1, 1).setFill(GBC.BOTH).setInsets(10).setWeight(1.0, 1.0));
		JPanel p = new JPanel();
		p.setSize(400, 200);
		// Empty third row, weighted like the others, takes up spare vertical space below the two
		// groups.
		add(p,	new GBC(0, 2).setSpan(1, 1).setFill(GBC.BOTH).setInsets(10).setWeight(1.0, 1.0));
	 }    
	
	private JPanel createDaysOfOperationGroup() {

		JPanel p = new JPanel();
		p.setLayout(new GridBagLayout());
		
		GridBagConstraints c = createDefaultGBC();
		
		c.weightx = 1;		
		p.add(new JLabel("Check the days you want to download results."), c);
		
		JPanel pCbx = new JPanel();		
		for(int i  = 0; i < days.length; i++) {
			days[i].setMinimumSize(new Dimension(100, 20));
			pCbx.add(days[i]);
		}
		pCbx.setMinimumSize(new Dimension(450, 60));
		
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.SOUTH;
		c.weightx = 0.5;
		c.gridx = 0;
		c.gridy = 1;
        p.add(pCbx, c);
                
		JPanel pBtn = new JPanel();
		pBtn.add(weekdays);
		pBtn.add(selectAll);
		pBtn.add(selectNone);

		c.gridx = 0;
		c.gridy = 2;
		p.add(pBtn, c);
		
		p.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(), 
				"Days of Operation"));
		
		return p;
	}

    private JPanel createOperatingTimeAndFrequencyGroup() {

    	JPanel p = new JPanel();
		p.setLayout(new GridBagLayout());
		
		GridBagConstraints c = createDefaultGBC();
    	c.anchor = GridBagConstraints.NORTHWEST;
    	c.fill = GridBagConstraints.NONE;
    	p.add(timeRangeChooser, c);
		
		p.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(), 
				"Operating Time & Frequency"));

    	return p;
	 }

    private GridBagConstraints createDefaultGBC() {
    	// Starts at grid cell (0,0) with weight 1 in both directions, anchored NORTH, filling
    	// horizontally, with 5-pixel insets on every side.
    	GridBagConstraints c = new GridBagConstraints(
				0, 0, 1, 1, 1, 1, 
				GridBagConstraints.NORTH, 
				GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 5, 5), 0, 0);
    	return c;
    }
    
    private void clearAllDays() {
		for(int i = 0; i < days.length; i++) {
			days[i].setSelected(false);
		}
    }

	private void selectDays(ActionEvent evt) {
		// Every button first clears all days; Select None does nothing else.
		clearAllDays();
		if(evt.getSource() == weekdays) {
			// Indexes 0 to 4 are Monday to Friday, so this depends on the order of the days array.
			for(int i = 0; i < 5; i++) {
				days[i].setSelected(true);
			}
		} else if(evt.getSource() == selectAll) {
			for(int i = 0; i < days.length; i++) {
				days[i].setSelected(true);
			}
		}		

		// Programmatic setSelected does not fire action events, so the change is reported here
		// explicitly.
		fireInternalDataChanged(this);
	}

    private void weekdaysActionPerformed(ActionEvent evt) {
		selectDays(evt);
	}

	private void selectAllActionPerformed(ActionEvent evt) {
		selectDays(evt);
	}
	
	private void selectNoneActionPerformed(ActionEvent evt) {
		selectDays(evt);
	}
	
    private void dayActionPerformed(ActionEvent e) {
    	fireInternalDataChanged(this);
	}

    /**
     * The label text is also the value stored by apply and matched by updateView, so renaming a
     * box changes the saved data.
     */
    private JCheckBox[] days = { 
    		new JCheckBox("Monday"), new JCheckBox("Tuesday"), 
    		new JCheckBox("Wednesday"), new JCheckBox("Thursday"), 
    		new JCheckBox("Friday"), new JCheckBox("Saturday"), 
    		new JCheckBox("Sunday") };
    private JButton weekdays = new JButton("Weekdays");
    private JButton selectAll = new JButton("Select All");
	private JButton selectNone= new JButton("Select None");
    
    private TimeRangeChooser timeRangeChooser = new TimeRangeChooser();

}
