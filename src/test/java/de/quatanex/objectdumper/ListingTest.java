/*
 * Drives the running program on the demo binary through the Gui helpers: the listing's line
 * format, the jump colours, following calls and jumps by clicking a line, and the Back, Forward
 * and Clear history buttons. One program instance serves all tests and the demo is reopened before
 * each, so every test begins with main selected.
 */
package de.quatanex.objectdumper;

import static de.quatanex.objectdumper.Gui.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.quatanex.objectdumper.model.Instruction;
import de.quatanex.objectdumper.ui.ObjectDumperUI;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Browse a function's listing, follow its calls and jumps, and move through the history.
 */
class ListingTest {

	static ObjectDumperUI ui;

	@BeforeAll
	static void startProgram() {
		// Started once; its windows stay open across all tests of the class.
		ui = start();
	}

	@BeforeEach
	void openDemo() {
		// Reopening returns only once main is the selected function, so tests can look up main's
		// lines at once.
		Gui.openDemo(ui);
	}

	@Test
	void selectingAFunctionShowsItsWholeListing() {
		select("sum_squares");
		// Waits until the listing holds the 18 lines of sum_squares rather than main's, so the
		// lines read below belong to it.
		waitFor("sum_squares shown", () -> listing().getModel().getSize() == 18);
		// A label in the window shows the selected function's name.
		assertTrue(find(JLabel.class, l -> "sum_squares".equals(l.getText())) != null);

		JList<Instruction> list = listing();
		// The row is drawn through the list's own renderer, so the exact padded text is compared.
		assertEquals("    1183:  8b 45 f8               mov    eax,DWORD PTR [rbp-0x8]", text(list, lineAt(0x1183), false));
		assertEquals("    119a:  7c e7                  jl     1183 <sum_squares+0x1b>", text(list, lineAt(0x119a), false));
	}

	@Test
	void callsAndJumpsAreDrawnInTheJumpColours() {
		JList<Instruction> list = listing();
		int call = lineAt(0x11e4);
		// 0x11e4 in main is the call to sum_squares, while 0x11e2 is a plain line.
		assertEquals(Constants.Colors.INST_UNSELECTED_JMP, render(list, call, false).getForeground());
		assertEquals(Constants.Colors.INST_SELECTED_JMP, render(list, call, true).getForeground());
		Color plain = render(list, lineAt(0x11e2), false).getForeground();
		assertFalse(plain.equals(Constants.Colors.INST_UNSELECTED_JMP));
		// Selection must change the background as well as the foreground.
		assertFalse(render(list, call, true).getBackground().equals(render(list, call, false).getBackground()));
	}

	@Test
	void clickingACallOrJumpGoesToItsTarget() {
		clickLine(0x11e4);
		// The call goes to sum_squares and selects its first line, 0x1168.
		waitFor("sum_squares at 1168", at(ui, "sum_squares", 0x1168));
		clickLine(0x119a);
		waitFor("line 1183", at(ui, "sum_squares", 0x1183));
	}

	@Test
	void backForwardAndClearMoveThroughVisitedLocations() {
		JButton back = find(JButton.class, b -> "Jump to previous location".equals(b.getToolTipText()));
		JButton forward = find(JButton.class, b -> "Jump to next location".equals(b.getToolTipText()));
		// The program instance is shared, so history from earlier tests is cleared first and both
		// buttons start disabled.
		press("Clear history");
		waitFor("history cleared", () -> !back.isEnabled() && !forward.isEnabled());

		clickLine(0x11e4);
		waitFor("sum_squares at 1168", at(ui, "sum_squares", 0x1168));
		assertTrue(onEdt(back::isEnabled));
		assertFalse(onEdt(forward::isEnabled));

		// Back returns to the line the jump was clicked from and enables Forward.
		press("Jump to previous location");
		waitFor("back in main at 11e4", at(ui, "main", 0x11e4));
		assertTrue(onEdt(forward::isEnabled));

		press("Jump to next location");
		waitFor("forward to sum_squares", at(ui, "sum_squares", 0x1168));
		assertFalse(onEdt(forward::isEnabled));
		assertTrue(onEdt(back::isEnabled));

		// a line clicked after going back is recorded after the location it was clicked in
		press("Jump to previous location");
		waitFor("back in main at 11e4", at(ui, "main", 0x11e4));
		clickLine(0x11e2);
		waitFor("line 11e2", at(ui, "main", 0x11e2));
		press("Jump to previous location");
		waitFor("back at 11e4", at(ui, "main", 0x11e4));

		press("Clear history");
		waitFor("history cleared", () -> !back.isEnabled() && !forward.isEnabled());
	}

	static Component render(JList<Instruction> list, int index, boolean selected) {
		// Asks the renderer for the row's component directly on the event thread, whether or not
		// the row is on screen or selected in the list.
		return onEdt(() -> list.getCellRenderer().getListCellRendererComponent(
				list, list.getModel().getElementAt(index), index, selected, false));
	}

	static String text(JList<Instruction> list, int index, boolean selected) {
		return ((JLabel) render(list, index, selected)).getText();
	}

}
