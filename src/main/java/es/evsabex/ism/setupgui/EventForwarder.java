package es.evsabex.ism.setupgui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.event.EventListenerList;

/**
 * Forwards the events of a page's bottom bar: on OK and Apply the page is
 * validated and saved; on OK (once saved) and Cancel the event is passed on
 * to the page's listeners, so that the dialog closes.
 */
public class EventForwarder implements ActionListener {

	private final SetupPage page;

	private final EventListenerList listeners = new EventListenerList();

	public EventForwarder(SetupPage page) {
		this.page = page;
	}

	public void addActionListener(ActionListener l) {
		listeners.add(ActionListener.class, l);
	}

	public void removeActionListener(ActionListener l) {
		listeners.remove(ActionListener.class, l);
	}

	/**
	 * Handles an event of the bottom bar (OK, Apply or Cancel).
	 */
	public void actionPerformed(ActionEvent evt) {
		String command = evt.getActionCommand();
		boolean isOk = SetupPageBottom.OK.equals(command);
		if (isOk || SetupPageBottom.APPLY.equals(command)) {
			if (!page.isPageValid() || !page.doPageOkOrApply(isOk) || !isOk) {
				return;
			}
		}
		for (ActionListener l : listeners.getListeners(ActionListener.class)) {
			l.actionPerformed(evt);
		}
	}

}
