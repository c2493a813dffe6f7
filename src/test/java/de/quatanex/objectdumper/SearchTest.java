/*
 * Drives address search and caller lookup against the demo dump, which startAndOpen loads once for
 * all tests in the class. The tests share one window, so each first selects its own function. goTo
 * fills in and confirms the Go to address dialog. entries reads each row of a dialog's list as the
 * text its renderer shows.
 */
package de.quatanex.objectdumper;

import static de.quatanex.objectdumper.Gui.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.quatanex.objectdumper.ui.ObjectDumperUI;

import java.awt.Dialog;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Go to an address, and find the calls to a function or to one line.
 */
class SearchTest {

	static ObjectDumperUI ui;

	@BeforeAll
	static void startAndOpen() {
		ui = start();
		openDemo(ui);
	}

	@Test
	void goToAddressSelectsTheFunctionAndLineAndRecordsIt() {
		select("main");
		// Clearing the history first makes the later back-jump return to the line clicked here
		// rather than to an earlier test's location.
		press("Clear history");
		clickLine(0x11e2);
		goTo("11a9");
		waitFor("check at 11a9", at(ui, "check", 0x11a9));
		press("Jump to previous location");
		waitFor("back in main", at(ui, "main", 0x11e2));

		goTo("0x1159");
		waitFor("square", at(ui, "square", 0x1159));

		goTo("ffff");
		close(awaitDialog("Location not found"));

		// An unparsable address shows its own error, and the Go to address dialog is still open
		// afterwards, so both are closed.
		goTo("xyz");
		close(awaitDialog("Invalid address"));
		close(awaitDialog("Go to address"));
	}

	@Test
	void findCallsToTheSelectedFunctionListsItsCallers() {
		select("square");
		press("Find calls to selected function");
		assertEquals(List.of("sum_squares  1188  call   1159 <square>"), entries(awaitDialog("Calls to square")));

		select("check");
		press("Find calls to selected function");
		Dialog callers = awaitDialog("Calls to check");
		assertEquals(List.of("main  1200  call   11a1 <check>"), entries(callers));
		JList<?> list = find(JList.class, l -> l.getTopLevelAncestor() == callers);
		// Reads the first row's bounds on the event thread and clicks inside them to jump to that
		// call site.
		click(list, onEdt(() -> list.getCellBounds(0, 0)));
		waitFor("the call in main", at(ui, "main", 0x1200));
		close(callers);
	}

	@Test
	void findCallsToTheSelectedLineListsTheJumpsToIt() {
		select("sum_squares");
		clickLine(0x1183);
		waitFor("line 1183", at(ui, "sum_squares", 0x1183));
		press("Find calls to exact location");
		Dialog callers = awaitDialog("Calls to 1183");
		assertEquals(List.of("sum_squares  119a  jl     1183 <sum_squares+0x1b>"), entries(callers));
		close(callers);
	}

	static void goTo(String address) {
		press("Go to address");
		Dialog dialog = awaitDialog("Go to address");
		JTextField field = find(JTextField.class, f -> f.getTopLevelAncestor() == dialog);
		onEdt(() -> {
			field.setText(address);
			return null;
		});
		JButton ok = find(JButton.class, b -> b.getTopLevelAncestor() == dialog && "OK".equals(b.getText()));
		// Queued with later so goTo returns even when OK opens a dialog that the caller then
		// awaits.
		later(ok::doClick);
	}

	@SuppressWarnings("unchecked")
	static List<String> entries(Dialog dialog) {
		JList<Object> list = find(JList.class, l -> l.getTopLevelAncestor() == dialog);
		return onEdt(() -> {
			List<String> entries = new ArrayList<>();
			for (int i = 0; i < list.getModel().getSize(); i++) {
				// Takes the renderer's JLabel text rather than the element itself, so entries
				// match what the user sees.
				entries.add(((JLabel) list.getCellRenderer().getListCellRendererComponent(
						list, list.getModel().getElementAt(i), i, false, false)).getText());
			}
			return entries;
		});
	}

}
