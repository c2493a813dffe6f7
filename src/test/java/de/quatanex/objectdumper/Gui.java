package de.quatanex.objectdumper;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import de.quatanex.objectdumper.model.Function;
import de.quatanex.objectdumper.model.Instruction;
import de.quatanex.objectdumper.ui.CodeCellRenderer;
import de.quatanex.objectdumper.ui.ObjectDumperUI;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

/**
 * Drives the running program through its windows, as a user would.
 */
class Gui {

	/**
	 * Absolute, as the main window's title is compared with this path.
	 */
	static final String DEMO = new File("src/test/resources/demo").getAbsolutePath();

	/** The objdump that reads x86-64 on this machine. */
	static final String OBJDUMP = new File("/usr/bin/x86_64-linux-gnu-objdump").canExecute()
			? "x86_64-linux-gnu-objdump" : "objdump";

	static ObjectDumperUI start() {
		ObjectDumper.main(new String[0]);
		// The window may appear after main returns, so this waits for it.
		return await(ObjectDumperUI.class, f -> true);
	}

	static <T> T onEdt(Callable<T> task) {
		AtomicReference<T> result = new AtomicReference<>();
		try {
			// invokeAndWait throws when called on the event thread, so the task runs directly
			// there.
			if (SwingUtilities.isEventDispatchThread()) return task.call();
			SwingUtilities.invokeAndWait(() -> {
				try {
					result.set(task.call());
				} catch (Exception e) {
					// Checked exceptions of the task come out wrapped, and invokeAndWait wraps
					// them again.
					throw new RuntimeException(e);
				}
			});
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return result.get();
	}

	/** For actions that open a modal dialog and so block the event thread until it closes. */
	static void later(Runnable action) {
		SwingUtilities.invokeLater(action);
	}

	static void waitFor(String what, BooleanSupplier condition) {
		// Polls every 50 ms and fails after 15 s.
		long end = System.currentTimeMillis() + 15000;
		// The condition runs on the event thread, as it reads Swing state.
		while (!onEdt(condition::getAsBoolean)) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static <T> T find(Class<T> type, Predicate<T> match) {
		return onEdt(() -> {
			for (Window w : Window.getWindows()) {
				T found = find(w, type, match);
				if (found != null) return found;
			}
			return null;
		});
	}

	/** Items of a closed menu count as showing, as a user can reach them. */
	private static <T> T find(Component c, Class<T> type, Predicate<T> match) {
		// A component not showing and its children are skipped. Menu items are the exception, as
		// their popup shows only when open.
		if (!c.isShowing() && !(c.getParent() instanceof JPopupMenu)) return null;
		if (type.isInstance(c) && match.test(type.cast(c))) return type.cast(c);
		// A JMenu keeps its items in its popup, so getComponents would not return them.
		Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents() : ((Container) c).getComponents();
		for (Component child : children) {
			T found = find(child, type, match);
			if (found != null) return found;
		}
		return null;
	}

	static <T> T await(Class<T> type, Predicate<T> match) {
		waitFor(type.getSimpleName(), () -> find(type, match) != null);
		// The match is looked up again, as the wait keeps no result.
		return find(type, match);
	}

	static Dialog awaitDialog(String title) {
		return await(Dialog.class, d -> title.equals(d.getTitle()));
	}

	/** Presses the button or menu item with that text or tooltip, without waiting for it. */
	static void press(String label) {
		AbstractButton button = await(AbstractButton.class,
				b -> label.equals(b.getText()) || label.equals(b.getToolTipText()));
		// Clicked later so that a modal dialog it opens blocks the event thread, not this one.
		later(button::doClick);
	}

	static void open(String command, String file) {
		// Written before the chooser opens, so this open uses the command.
		Preferences.userRoot().put(Constants.Preferences.OBJDUMP_COMMAND, command);
		choose(file);
	}

	/** Opens the file through the chooser, with the objdump command that is set. */
	static void choose(String file) {
		press("Open a binary");
		JFileChooser chooser = await(JFileChooser.class, c -> true);
		onEdt(() -> {
			chooser.setSelectedFile(new File(file));
			chooser.approveSelection();
			return null;
		});
	}

	static void openDemo(ObjectDumperUI ui) {
		Preferences.userRoot().put(Constants.Preferences.OBJDUMP_COMMAND, OBJDUMP);
		Preferences.userRoot().put(Constants.Preferences.ASM_DIALECT, "intel");
		chooseDemo(ui);
	}

	static void chooseDemo(ObjectDumperUI ui) {
		// The old root is kept so that the wait sees the new dump replace it.
		Object before = onEdt(() -> tree().getModel().getRoot());
		choose(DEMO);
		// Waits for the new root, the file's title and main selected, as the open completes in
		// that state.
		waitFor("main shown", () -> tree().getModel().getRoot() != before
				&& ui.getTitle().equals("ObjectDumper - " + DEMO) && selected(ui).name.equals("main"));
	}

	/** Clicks the function's row in the outline. */
	static void select(String function) {
		JTree tree = tree();
		int row = onEdt(() -> {
			for (int i = 0; i < tree.getRowCount(); i++) {
				if (tree.getPathForRow(i).getLastPathComponent().toString().equals(function)) return i;
			}
			return -1;
		});
		click(tree, onEdt(() -> tree.getRowBounds(row)));
		waitFor(function + " shown", () -> function.equals(String.valueOf(tree.getLastSelectedPathComponent())));
	}

	/** Whether the function and its line at the address are selected. */
	static BooleanSupplier at(ObjectDumperUI ui, String function, long address) {
		return () -> {
			Function f = ui.getSelectedFunction();
			return f != null && f.name.equals(function) && listing().getSelectedValue().address == address;
		};
	}

	static JTree tree() {
		return find(JTree.class, t -> true);
	}

	static Function selected(ObjectDumperUI ui) {
		return onEdt(ui::getSelectedFunction);
	}

	@SuppressWarnings("unchecked")
	static JList<Instruction> listing() {
		return await(JList.class, l -> l.getCellRenderer() instanceof CodeCellRenderer);
	}

	static long selectedLine() {
		return onEdt(() -> listing().getSelectedValue().address);
	}

	static int lineAt(long address) {
		JList<Instruction> list = listing();
		return onEdt(() -> {
			for (int i = 0; i < list.getModel().getSize(); i++) {
				if (list.getModel().getElementAt(i).address == address) return i;
			}
			return -1;
		});
	}

	/** A mouse click in the middle of the given area of the component. */
	static void click(Component c, Rectangle area) {
		later(() -> {
			// The integer centre of the area, in the component's coordinates.
			int x = (int) area.getCenterX(), y = (int) area.getCenterY();
			for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
				// Pressed, released and clicked, in that order, as one left click with count 1.
				c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
			}
		});
	}

	static void clickLine(long address) {
		JList<Instruction> list = listing();
		int index = lineAt(address);
		assertTrue(index >= 0, "no line at " + Long.toHexString(address));
		click(list, onEdt(() -> list.getCellBounds(index, index)));
	}

	/**
	 * Closes the dialog after a user's pause: one that the worker thread shows must first enter
	 * its modal loop, or closing it leaves that thread waiting.
	 */
	static void close(Dialog dialog) {
		try {
			// 300 ms gives a modal dialog time to enter its loop before it is disposed.
			Thread.sleep(300);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		onEdt(() -> {
			dialog.dispose();
			return null;
		});
	}

}
