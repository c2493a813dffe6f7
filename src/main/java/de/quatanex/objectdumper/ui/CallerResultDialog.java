/*
 * Shows a list of instructions under a title that names a function or a hex address, each row
 * drawn as function name, hex address and instruction text. A click on a row records that
 * instruction's address in the main window's history and then goes to it. Both public constructors
 * only build the title and pass on to the private one. The dialog is not modal and is disposed
 * when closed.
 */
package de.quatanex.objectdumper.ui;

import de.quatanex.objectdumper.ObjectDumper;
import de.quatanex.objectdumper.model.Function;
import de.quatanex.objectdumper.model.Instruction;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;

/**
 * Lists the instructions that call a function or jump to a location; choosing one goes to it in
 * the main window.
 */
public class CallerResultDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	private ObjectDumper objectDumper;
	private JList<Instruction> callerList = new JList<>();

	public CallerResultDialog(ObjectDumper objectDumper, Function function, List<Instruction> callers) {
		this(objectDumper, "Calls to " + function.name, callers);
	}

	public CallerResultDialog(ObjectDumper objectDumper, Instruction instruction, List<Instruction> callers) {
		// The address is written in lowercase hex without 0x, so an instruction at 0x1176 gives
		// the title "Calls to 1176".
		this(objectDumper, "Calls to " + Long.toHexString(instruction.address), callers);
	}

	private CallerResultDialog(ObjectDumper objectDumper, String title, List<Instruction> callers) {
		this.objectDumper = objectDumper;
		setTitle(title);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		DefaultListModel<Instruction> listModel = new DefaultListModel<>();
		// The model keeps the callers in the order of the given list.
		listModel.addAll(callers);
		callerList.setModel(listModel);
		callerList.setCellRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public JLabel getListCellRendererComponent(JList<?> list, Object value, int index,
					boolean isSelected, boolean cellHasFocus) {
				// The superclass call sets the selection colours and font; the text is then
				// replaced, since the default would show Instruction's toString.
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				Instruction caller = (Instruction) value;
				setText(caller.function.name + "  " + Long.toHexString(caller.address) + "  " + caller.instruction);
				return this;
			}
		});
		callerList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// mouseClicked fires for any click on the list, also on empty space below the
				// rows, so the action works from whatever row is selected at that moment.
				goToSelectedCaller();
			}
		});

		JScrollPane scroller = new JScrollPane(callerList);
		scroller.setPreferredSize(new Dimension(450, 200));
		setContentPane(scroller);
		pack();
	}

	private void goToSelectedCaller() {
		Instruction caller = callerList.getSelectedValue();
		// Before any row has been chosen nothing is selected, and such a click does nothing.
		if (caller == null) return;
		// The address is recorded before the move, as GoToAddressDialog does for an address it
		// finds in a function.
		objectDumper.addToHistory(caller.address);
		objectDumper.goToAddress(caller.address);
	}

}
