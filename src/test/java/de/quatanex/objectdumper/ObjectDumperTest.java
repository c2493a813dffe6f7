/*
 * Tests the main window of the running program: its title at start, the menus and toolbar, opening
 * the demo through the file chooser, an objdump that floods its error stream, a command that
 * cannot run, and the outline filter reached by Ctrl+F and cleared by a click near the field's
 * right end. One program instance, started before all tests, is shared by them, and each test that
 * needs a dump opens it itself.
 */
package de.quatanex.objectdumper;

import static de.quatanex.objectdumper.Gui.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.quatanex.objectdumper.model.Model;
import de.quatanex.objectdumper.model.Section;
import de.quatanex.objectdumper.ui.ObjectDumperUI;
import de.quatanex.objectdumper.ui.PlaceholderTextField;

import java.awt.Dialog;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JTree;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Start, open a binary and filter the outline.
 */
class ObjectDumperTest {

	static ObjectDumperUI ui;

	@BeforeAll
	static void startProgram() {
		ui = start();
		// Before any file is opened the title holds no file name.
		assertEquals("ObjectDumper", onEdt(ui::getTitle));
	}

	@Test
	void startShowsMainWindowWithMenusAndToolbar() {
		JMenuBar menuBar = onEdt(ui::getJMenuBar);
		assertEquals("File", onEdt(() -> menuBar.getMenu(0).getText()));
		assertEquals("Search", onEdt(() -> menuBar.getMenu(1).getText()));
		assertTrue(find(JButton.class, b -> "Open a binary".equals(b.getToolTipText())).isShowing());
	}

	@Test
	void openShowsSectionsFunctionsAndMain() {
		openDemo(ui);
		Model model = (Model) onEdt(() -> tree().getModel().getRoot());
		List<String> sections = new ArrayList<>();
		model.sections.forEach(s -> sections.add(s.name));
		// Sections appear in the order the dump gives them.
		assertEquals(List.of(".init", ".plt", ".plt.got", ".text", ".fini"), sections);
		Section text = model.sections.get(3);
		// The demo's .text holds nine functions; the filter test counts against this.
		assertEquals(9, text.getChildCount());
		assertEquals("main", selected(ui).name);
		// Opening selects main and its first line, 0x11cd.
		assertEquals(0x11cd, selectedLine());

		JTree tree = tree();
		// Each row must be at least as wide as its renderer asks for, or the name would be cut
		// short.
		onEdt(() -> {
			for (int row = 0; row < tree.getRowCount(); row++) {
				Object node = tree.getPathForRow(row).getLastPathComponent();
				// Rendered unselected, collapsed, as a non-leaf and without focus; only its
				// preferred width is used.
				int width = tree.getCellRenderer().getTreeCellRendererComponent(
						tree, node, false, false, false, row, false).getPreferredSize().width;
				assertTrue(tree.getRowBounds(row).width >= width, node + " is cut short");
			}
			return null;
		});
	}

	@Test
	void objdumpErrorsAreShownAndTheDumpStillParsed() throws Exception {
		// a command in a folder with a space that writes more warnings than a pipe holds before the dump
		Path command = Files.createDirectories(Path.of("target/noisy objdump")).resolve("objdump");
		// exec replaces the shell with the real objdump and passes every argument on, each kept
		// whole by the quoted "$@"; the folder's space means the command path must reach the
		// process as one argument.
		Files.writeString(command, "#!/bin/sh\nyes 'warning: no symbols' | head -n 5000 >&2\nexec " + OBJDUMP + " \"$@\"\n");
		// Fails the test at once if the script cannot be made executable.
		assertTrue(command.toFile().setExecutable(true));
		Object before = onEdt(() -> tree().getModel().getRoot());
		open(command.toAbsolutePath().toString(), DEMO);
		Dialog error = awaitDialog("Program error");
		// The warnings from the error stream appear in the Program error dialog.
		assertTrue(find(JOptionPane.class, p -> p.getMessage().toString().contains("warning: no symbols")) != null);
		// close pauses before disposing, since this dialog may be shown from the worker thread.
		close(error);
		// Despite the error the dump is parsed, replacing the tree root, and main is selected.
		waitFor("new dump shown", () -> tree().getModel().getRoot() != before
				&& "main".equals(String.valueOf(ui.getSelectedFunction())));
	}

	@Test
	void aCommandThatCannotRunShowsExecutionFailed() {
		// A command that cannot be started brings up Execution failed and leaves the title without
		// a file name.
		open("no-such-objdump-command", DEMO);
		close(awaitDialog("Execution failed"));
		waitFor("title reset", () -> ui.getTitle().equals("ObjectDumper"));
	}

	@Test
	void filterHidesFunctionsUntilCleared() {
		openDemo(ui);
		JTree tree = tree();
		PlaceholderTextField filter = find(PlaceholderTextField.class, f -> true);
		onEdt(() -> {
			ui.toFront();
			KeyEvent ctrlF = new KeyEvent(ui, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
					InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_F, KeyEvent.CHAR_UNDEFINED);
			// Ctrl+F goes through the focus manager, so the window's key bindings see it as typed
			// input.
			KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchEvent(ctrlF);
			return null;
		});
		waitFor("filter focused", filter::isFocusOwner);
		int rows = onEdt(tree::getRowCount);

		onEdt(() -> {
			// The assertions below read the tree without waiting, so the filter must take effect
			// while setText runs.
			filter.setText("sq");
			return null;
		});
		// Child 3 of the root is .text.
		Section text = (Section) onEdt(() -> tree.getModel().getChild(tree.getModel().getRoot(), 3));
		assertEquals("[square, sum_squares]", onEdt(() -> Collections.list(text.children()).toString()));
		// Seven rows fewer, matching the seven of .text's nine functions that no longer show.
		assertEquals(rows - 7, onEdt(tree::getRowCount));

		// A click ten pixels in from the right edge, over the field's full height, is what empties
		// the field, as the wait below checks.
		click(filter, onEdt(() -> new Rectangle(filter.getWidth() - 10, 0, 4, filter.getHeight())));
		waitFor("filter cleared", () -> filter.getText().isEmpty());
		assertEquals(9, text.getChildCount());
		// Clearing the filter brings back every row.
		assertEquals(rows, onEdt(tree::getRowCount));
	}

}
