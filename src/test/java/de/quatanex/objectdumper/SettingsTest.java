/*
 * Tests that the Settings dialog reads and writes the objdump command and the assembler dialect in
 * the user Preferences root, and that the next open uses them. Every test starts with both keys
 * removed, so the dialog shows its defaults. edit fills both controls on the event thread, queues
 * a button click and waits for the dialog to hide.
 */
package de.quatanex.objectdumper;

import static de.quatanex.objectdumper.Gui.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.quatanex.objectdumper.ui.ObjectDumperUI;

import java.awt.Dialog;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The objdump command and the assembler dialect, saved for the next open.
 */
class SettingsTest {

	static final String COMMAND = Constants.Preferences.OBJDUMP_COMMAND;
	static final String DIALECT = Constants.Preferences.ASM_DIALECT;

	static ObjectDumperUI ui;
	/**
	 * This is the real user root node, so saved keys persist unless clearSettings removes them.
	 */
	static Preferences preferences = Preferences.userRoot();

	@BeforeAll
	static void startProgram() {
		ui = start();
	}

	@BeforeEach
	void clearSettings() {
		preferences.remove(COMMAND);
		preferences.remove(DIALECT);
	}

	@Test
	void savedCommandAndDialectAreUsedByTheNextOpen() {
		Dialog settings = openSettings();
		assertEquals("objdump", onEdt(() -> field(settings).getText()));
		assertEquals("intel", onEdt(() -> dialect(settings).getSelectedItem()));
		edit(settings, "changed", "att", "Cancel");
		assertNull(preferences.get(COMMAND, null));
		assertNull(preferences.get(DIALECT, null));

		edit(openSettings(), OBJDUMP, "att", "Save");
		assertEquals(OBJDUMP, preferences.get(COMMAND, null));
		assertEquals("att", preferences.get(DIALECT, null));

		chooseDemo(ui);
		clickLine(0x11ce);
		// With att saved, the listing shows AT&T operand order, source before destination, which
		// shows the next open used the saved dialect.
		assertEquals("mov    %rsp,%rbp", onEdt(() -> listing().getSelectedValue().instruction));
	}

	@Test
	void anEmptiedCommandFallsBackToObjdump() {
		edit(openSettings(), "", "intel", "Save");
		// An empty command is stored as it is; the fallback to objdump shows only when a dump is
		// opened.
		assertEquals("", preferences.get(COMMAND, null));

		// Captures the current tree root, so a different root later means a new dump was loaded.
		Object before = onEdt(() -> tree().getModel().getRoot());
		choose(DEMO);
		// objdump ran when a dump is shown; where it can't read x86-64 it says so first
		waitFor("objdump ran", () -> tree().getModel().getRoot() != before || programError() != null);
		if (programError() != null) close(programError());
		// After any error dialog is closed, the dump must still appear.
		waitFor("dump shown", () -> tree().getModel().getRoot() != before);
	}

	static Dialog programError() {
		// Returns whatever find yields when no such dialog is showing, so callers compare it with
		// null.
		return find(Dialog.class, d -> "Program error".equals(d.getTitle()));
	}

	static Dialog openSettings() {
		press("Settings...");
		return awaitDialog("Settings");
	}

	static JTextField field(Dialog settings) {
		return find(JTextField.class, f -> f.getTopLevelAncestor() == settings);
	}

	@SuppressWarnings("unchecked")
	static JComboBox<String> dialect(Dialog settings) {
		return find(JComboBox.class, c -> c.getTopLevelAncestor() == settings);
	}

	static void edit(Dialog settings, String command, String dialect, String button) {
		onEdt(() -> {
			field(settings).setText(command);
			dialect(settings).setSelectedItem(dialect);
			return null;
		});
		// The click is queued so a modal dialog cannot block this thread. Waiting for the dialog
		// to hide ensures the preferences are read only after the button has acted.
		later(find(JButton.class, b -> b.getTopLevelAncestor() == settings && button.equals(b.getText()))::doClick);
		waitFor("settings closed", () -> !settings.isShowing());
	}

}
