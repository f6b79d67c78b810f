package qml.ext.event;

import java.util.EventListener;

/**
 * The Interface InternalDataChangedListener.
 */
public interface InternalDataChangedListener extends EventListener {
    
    /**
     * Internal data changed.
     * 
     * @param evt the evt
     */
    public void internalDataChanged(InternalDataChangedEvent evt);
}
