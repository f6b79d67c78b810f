/*
 * Carries a notice that some internal data changed, naming the source object and optionally
 * holding another such event as its inner one, so events can wrap one another in a chain.
 */
package qml.ext.event;

import java.util.EventObject;

public class InternalDataChangedEvent extends EventObject {
    InternalDataChangedEvent inner;
    public InternalDataChangedEvent(Object source) {
        super(source);
    }
    public InternalDataChangedEvent(Object source, InternalDataChangedEvent inner) {
        super(source);
        this.inner = inner;
    }
    /**
     * @return Returns the inner.
     */
    public InternalDataChangedEvent getInner() {
        return inner;
    }
    /**
     * @param inner The inner to set.
     */
    public void setInner(InternalDataChangedEvent inner) {
        this.inner = inner;
    }
}
