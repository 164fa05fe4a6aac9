/*
 * Drives Swing dialogs from a daemon thread for GUI tests. run polls the open windows, and each
 * JDialog that becomes visible and has not been seen before is first written to the transcript as
 * its title and visible texts. It is then given the next script step, or closed once the script is
 * used up. answer splits a step into actions: screenshots and pointer presses happen on the helper
 * thread through Robot, and all other actions are queued on the event dispatch thread through act.
 * Windows already showing when the answerer is built go into the seen set, so they are never
 * answered.
 */
package es.evsabex.ism.gui;

import es.evsabex.ism.Licensed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Answers a program's dialogs as a user would, from a helper thread, and
 * writes down what each dialog shows.
 * <p>
 * The script has one step per dialog, in the order they appear, separated by
 * '|'; a step is actions separated by ';': "type TEXT" (the first text
 * field), "field N TEXT" (the Nth editable one-line text field), "choose ITEM" (in the
 * first combo box or list), "click LABEL" (a button or check box), "press LABEL"
 * (a button, with the pointer), "tab TITLE"
 * (a tab), "close" (the window's close box), "shot FILE" (a screenshot).
 * Dialogs past the script are closed; those showing when it starts are left
 * alone.
 * <p>
 * As a program: DialogAnswerer [--licensed] transcript script mainClass args...
 * (--licensed: behind the licence check, with the test's own manufacturer).
 */
public class DialogAnswerer extends Thread {

	/**
	 * Script steps in order; each new dialog takes one from the head.
	 */
	private final Deque<String> steps = new ArrayDeque<String>();
	/**
	 * Receives one line per dialog, flushed at once, so a test can read it while dialogs are still
	 * open.
	 */
	private final Writer transcript;
	/**
	 * Identity-based, so each window object counts once whatever its equals does; a dialog that is
	 * hidden and shown again is not answered a second time.
	 */
	private final Set<Window> seen = Collections.newSetFromMap(new IdentityHashMap<Window, Boolean>());

	public static void main(String[] args) throws Exception {
		int first = 0;
		// After the optional flag come the transcript file, the script, the main class and that
		// class's arguments; the flag shifts them all by one.
		if (args[0].equals("--licensed")) {
			Licensed.allowAll();
			first = 1;
		}
		// The answerer starts before the program, so the program's first dialog is caught; being a
		// daemon, it does not keep the JVM alive after the program ends.
		new DialogAnswerer(args[first + 1], new FileWriter(args[first])).start();
		// Cast to Object, so the array is passed as the single String[] argument instead of being
		// spread as varargs.
		Class.forName(args[first + 2]).getMethod("main", String[].class).invoke(null,
				(Object) Arrays.copyOfRange(args, first + 3, args.length));
	}

	public DialogAnswerer(String script, Writer transcript) {
		// An empty script gives no steps, so every dialog is closed; split would otherwise give
		// one empty step.
		if (script.length() > 0)
			steps.addAll(Arrays.asList(script.split("\\|")));
		this.transcript = transcript;
		setDaemon(true);
		for (Window window : Window.getWindows())
			if (window.isShowing())
				seen.add(window);
	}

	public void run() {
		try {
			while (true) {
				// Polls every 200 ms; the 400 ms wait below gives a new dialog time to lay out
				// before its texts are read.
				Thread.sleep(200);
				for (Window window : Window.getWindows()) {
					// The add comes last, so a dialog is marked seen only when it is showing and
					// is about to be answered.
					if (window instanceof JDialog && window.isShowing() && seen.add(window)) {
						Thread.sleep(400);
						record((JDialog) window);
						answer((JDialog) window, steps.isEmpty() ? "close" : steps.poll());
					}
				}
			}
		} catch (InterruptedException e) {
			// finished
		} catch (Exception e) {
			// Any other failure prints and ends the thread, and later dialogs then stay
			// unanswered.
			e.printStackTrace();
		}
	}

	/** stops answering */
	public void finish() throws InterruptedException {
		// The interrupt breaks the sleep in run, and join waits until run has returned.
		interrupt();
		join();
	}

	private static String plain(String text) {
		// Replaces HTML tags with spaces, turns the arrow entity into ->, collapses whitespace and
		// trims; null gives empty. Example: "<html>A<br>B</html>" becomes " A B " and then "A B".
		return text == null ? "" : text.replaceAll("<[^>]*>", " ").replace("&rarr;", "->").replaceAll("\\s+", " ").trim();
	}

	private void record(JDialog dialog) throws IOException {
		// A line reads [title] followed by label texts, <button texts>, field contents, {combo
		// items} and table cells, in component-tree order.
		StringBuilder text = new StringBuilder("[" + dialog.getTitle() + "]");
		collect(dialog, text);
		transcript.write(text.append("\n").toString());
		transcript.flush();
	}

	private static void collect(Component component, StringBuilder text) {
		// A hidden component is left out together with all its children.
		if (!component.isVisible())
			return;
		if (component instanceof JLabel)
			text.append(" ").append(plain(((JLabel) component).getText()));
		else if (component instanceof AbstractButton)
			text.append(" <").append(plain(((AbstractButton) component).getText())).append(">");
		else if (component instanceof JTextComponent)
			text.append(" ").append(plain(((JTextComponent) component).getText()));
		else if (component instanceof JComboBox) {
			JComboBox<?> combo = (JComboBox<?>) component;
			for (int i = 0; i < combo.getItemCount(); i++)
				text.append(" {").append(combo.getItemAt(i)).append("}");
		} else if (component instanceof JTable) {
			JTable table = (JTable) component;
			for (int row = 0; row < table.getRowCount(); row++)
				for (int column = 0; column < table.getColumnCount(); column++)
					text.append(" ").append(table.getValueAt(row, column));
		}
		// Combo boxes are not descended into, so their items are not followed by the texts of
		// their inner parts.
		if (component instanceof Container && !(component instanceof JComboBox))
			for (Component child : ((Container) component).getComponents())
				collect(child, text);
	}

	private static void editableFields(Component component, List<JTextComponent> fields) {
		// Collects visible, editable JTextField instances depth-first; their order gives the index
		// N in "field N", and fields inside a hidden container are skipped.
		if (component instanceof JTextField && component.isVisible() && ((JTextField) component).isEditable())
			fields.add((JTextField) component);
		if (component instanceof Container && component.isVisible())
			for (Component child : ((Container) component).getComponents())
				editableFields(child, fields);
	}

	private static <T extends Component> T find(Component component, Class<T> type, String text) {
		// Depth-first, returning the first visible match; text is compared without case after
		// plain, and callers pass text only with AbstractButton types, since the match casts to
		// that type.
		if (type.isInstance(component) && component.isVisible()
				&& (text == null || plain(((AbstractButton) component).getText()).equalsIgnoreCase(text)))
			return type.cast(component);
		if (component instanceof Container && component.isVisible())
			for (Component child : ((Container) component).getComponents()) {
				T found = find(child, type, text);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * Carries out a step on a dialog, as a user would.
	 */
	public static void answer(final JDialog dialog, String step) throws Exception {
		// Actions run in order; each queued action is followed by a 300 ms wait so the event
		// thread can apply it before the next.
		for (String action : step.split(";")) {
			final String verb = action.trim().split(" ", 2)[0];
			// The verb is the first word and the argument is the rest, inner spaces kept, or
			// empty. Example: "field 2 some text" gives verb field and argument "2 some text".
			final String argument = action.trim().contains(" ") ? action.trim().split(" ", 2)[1] : "";
			if (verb.equals("shot")) {
				Rectangle bounds = dialog.getBounds();
				// Captures the dialog's screen bounds, so the image shows whatever is on screen
				// there, including any window covering it.
				ImageIO.write(new Robot().createScreenCapture(bounds), "png", new File(argument));
				continue;
			}
			if (verb.equals("press")) {
				// the pointer's own click, which a modal dialog blocking this one holds back
				AbstractButton button = find(dialog, AbstractButton.class, argument);
				// The pointer moves to the button's centre, so the click goes through the real
				// input queue rather than a direct dispatch.
				Point point = button.getLocationOnScreen();
				Robot robot = new Robot();
				robot.mouseMove(point.x + button.getWidth() / 2, point.y + button.getHeight() / 2);
				robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
				robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
				continue;
			}
			// Swing components are changed on the event dispatch thread; this thread only queues
			// the action.
			SwingUtilities.invokeLater(() -> act(dialog, verb, argument));
			Thread.sleep(300);
		}
	}

	private static void act(JDialog dialog, String verb, String argument) {
		if (verb.equals("type")) {
			// Sets the first visible text component in tree order, editable or not.
			find(dialog, JTextComponent.class, null).setText(argument);
		} else if (verb.equals("field")) {
			List<JTextComponent> fields = new ArrayList<JTextComponent>();
			editableFields(dialog, fields);
			// The argument is the index and then the text; with no text the field is cleared.
			// Example: the action "field 0 " is trimmed to "field 0", giving argument "0" and text
			// "".
			fields.get(Integer.parseInt(argument.split(" ", 2)[0])).setText(argument.contains(" ") ? argument.split(" ", 2)[1] : "");
		} else if (verb.equals("tab")) {
			JTabbedPane tabs = find(dialog, JTabbedPane.class, null);
			// indexOfTab matches the title exactly.
			tabs.setSelectedIndex(tabs.indexOfTab(argument));
		} else if (verb.equals("choose") && find(dialog, JComboBox.class, null) == null) {
			// A list is used only when the dialog has no combo box; items are matched by their
			// string form, and if several match, the last one stays selected.
			JList<?> list = find(dialog, JList.class, null);
			for (int i = 0; i < list.getModel().getSize(); i++)
				if (String.valueOf(list.getModel().getElementAt(i)).equals(argument))
					list.setSelectedIndex(i);
		} else if (verb.equals("choose")) {
			JComboBox<?> combo = find(dialog, JComboBox.class, null);
			for (int i = 0; i < combo.getItemCount(); i++)
				if (String.valueOf(combo.getItemAt(i)).equals(argument))
					combo.setSelectedIndex(i);
		} else if (verb.equals("click") && find(dialog, AbstractButton.class, argument) == null) {
			// A missing button closes the dialog instead of throwing.
			System.err.println("DialogAnswerer: no button " + argument + ", closing " + dialog.getTitle());
			act(dialog, "close", "");
		} else if (verb.equals("click")) {
			AbstractButton button = find(dialog, AbstractButton.class, argument);
			long now = System.currentTimeMillis();
			// A synthetic press and release at (2, 2) with a click count of 1, dispatched straight
			// to the button rather than posted to the event queue.
			button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK, 2, 2,
					1, false, MouseEvent.BUTTON1));
			button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_RELEASED, now, 0, 2, 2, 1, false,
					MouseEvent.BUTTON1));
		} else if (verb.equals("close")) {
			// Sends the same event as the title-bar close box, so the dialog's own close handling
			// decides what happens.
			dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
		}
	}

}
