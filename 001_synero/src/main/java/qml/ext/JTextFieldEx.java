/*
 * Text field whose document notifies its own listeners after every insert or removal, whether
 * typed or made by code. Listeners register on the DocumentEx held by the field, and each change
 * sends them an InternalDataChangedEvent whose source is that document.
 */
package qml.ext;

import java.util.Vector;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

import qml.ext.event.InternalDataChangedEvent;
import qml.ext.event.InternalDataChangedListener;

/**
 * The Class JTextFieldEx is extended to trigger listeners on programatically inserted text.
 */
public class JTextFieldEx extends JTextField
{
	public JTextFieldEx()
	{
		super();
	}
	
	public JTextFieldEx (int columns)
	{
		super (columns);
	}
	
	/**
	 * JTextField calls this when it is built without a document, so the field's default model is a
	 * DocumentEx.
	 */
	protected Document createDefaultModel ()
	{
		return new DocumentEx ();
	}
	
	public static class DocumentEx extends PlainDocument
	{
		Vector internalDataChangedListners = new Vector();

		public DocumentEx ()
		{
			super();
		}
		
		public void insertString (int offs, String str, AttributeSet a) throws BadLocationException
		{
			super.insertString (offs, str, a);
			
			fireInternalDataChanged (this);
		}
		
		public void remove (int offs, int len) throws BadLocationException
		{
			super.remove (offs, len);
			
			fireInternalDataChanged (this);
		}
		
		public synchronized void addInternalDataChangedListener (InternalDataChangedListener l)
		{
			// A listener that is already registered is not added again, so it is notified once per
			// change.
			if (! internalDataChangedListners.contains (l))
				internalDataChangedListners.add (l);
		}
		
		public synchronized void removeInternalDataChangedListener (InternalDataChangedListener l)
		{
			internalDataChangedListners.remove (l);
		}
		
		protected void fireInternalDataChanged (Object src)
		{
			Vector listeners;
			
			synchronized (this)
			{
				// Listeners are copied under the lock and called outside it, so one can add or
				// remove listeners while being notified without changing this pass.
				listeners = (Vector)internalDataChangedListners.clone();
			}
			
			int size = listeners.size();
			if (size > 0)
			{
				InternalDataChangedEvent evt = new InternalDataChangedEvent (this);
				
				for (int i = 0; i < size; i++)
				{
					InternalDataChangedListener l = (InternalDataChangedListener)listeners.elementAt (i);
					l.internalDataChanged (evt);
				}
			}
		}
	} // end class DocumentEx
}
