package synero.conf.ui;

import java.util.Vector;

import javax.swing.JPanel;

import synero.conf.Configuration;

import qml.ext.event.InternalDataChangedEvent;
import qml.ext.event.InternalDataChangedListener;

/**
 * All of the Configuration View's tab pages should
 * extend this class.
 *
 */
public abstract class ConfigTabPage extends JPanel implements InternalDataChangedListener {

	Vector internalDataChangedListners; // vector of InternalDataChangedListners

	Configuration configuration;
	boolean dirty;

	public ConfigTabPage(Configuration c) {
		internalDataChangedListners = new Vector();
		configuration = c;
		dirty = false;
	}

	/**
	 * Apply changes from the tab page interface to
	 * the under lying object. i.e. configuration or SiteInfo...
	 */
	public void apply() {
		// Clearing dirty marks the page as committed; the view treats a page still dirty after
		// apply() as not saved.
		dirty = false;
	}

	/**
     * Update the user interface with the internal objects.
     */
	public void updateView() {
	}
	
	public synchronized void addInternalDataChangedListener(InternalDataChangedListener l) {
		if(!internalDataChangedListners.contains(l)) {
    		internalDataChangedListners.add(l);
		}
	}

	public synchronized void removeInternalDataChangedListener(InternalDataChangedListener l) {
		internalDataChangedListners.remove(l);
	}

	protected void fireInternalDataChanged(Object src) {
		Vector ll;
		synchronized(this) {
			// Listeners are copied under the lock so one can add or remove listeners while being
			// notified.
			ll = (Vector) internalDataChangedListners.clone();
		}
		int size = ll.size();
		if(size > 0) {
			// The event source is always this page, whatever src is passed.
			InternalDataChangedEvent evt = new InternalDataChangedEvent(this);
			for(int i = 0; i < size; i++) {
				InternalDataChangedListener l = (InternalDataChangedListener) ll.elementAt(i);
				l.internalDataChanged(evt);
			}
		}
		
		// Any change marks the page as needing apply(), even with no listeners.
		dirty = true;
	}

	/**
     * Listens to change events from child windows.
     * (Called when an internal data (NOT GUI) has changed).
     */
    public void internalDataChanged(InternalDataChangedEvent e) {
    	// Forwards a child's change as this page's own event, which also marks this page dirty.
    	fireInternalDataChanged(new InternalDataChangedEvent(this, e));
    }

	public boolean isDirty() {
		return dirty;
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	public void setConfiguration(Configuration c) {
		configuration = c;
	}

    public void setVisible(boolean aFlag) {
        super.setVisible(aFlag);
    }
}
