/*
 * Renders every listing row with this one label: each call sets text, background and foreground
 * anew, so nothing carries over from the row drawn before.
 */
package de.quatanex.objectdumper.ui;

import de.quatanex.objectdumper.Constants;
import de.quatanex.objectdumper.model.Instruction;
import de.quatanex.objectdumper.model.JumpInstruction;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;

/**
 * Draws an instruction as one line of address, opcode bytes and instruction text; calls and jumps
 * get the jump colours, rows alternate between the table colours.
 */
public class CodeCellRenderer extends JLabel implements ListCellRenderer<Instruction> {
	private static final long serialVersionUID = 1L;

	private static final Font FONT_CODE = new Font(Font.MONOSPACED, Font.PLAIN, 12);

	public CodeCellRenderer() {
		// A JLabel is transparent by default; without this the per-row backgrounds would not be
		// painted.
		setOpaque(true);
		setFont(FONT_CODE);
		setBorder(new EmptyBorder(1, 5, 1, 5));
	}

	@Override
	public Component getListCellRendererComponent(JList<? extends Instruction> list,
			Instruction value, int index, boolean isSelected, boolean cellHasFocus) {
		// The address is right-aligned in eight hex columns and the bytes padded to 21: address
		// 0x1183 with bytes "8b 45 f8" gives "    1183:  8b 45 f8" followed by 13 spaces of
		// padding and two more before the text.
		setText(String.format("%8x:  %-21s  %s", value.address, value.opcodes.trim(), value.instruction));
		if (isSelected) {
			setBackground(Style.COLOR_SELECTION_BACKGROUND);
		} else {
			// Even rows take COLOR_TABLE_2 and odd rows COLOR_TABLE_1, so the first row uses the
			// second colour.
			setBackground(index % 2 == 0 ? Style.COLOR_TABLE_2 : Style.COLOR_TABLE_1);
		}
		if (value instanceof JumpInstruction) {
			setForeground(isSelected ? Constants.Colors.INST_SELECTED_JMP : Constants.Colors.INST_UNSELECTED_JMP);
		} else {
			setForeground(isSelected ? Color.WHITE : Style.COLOR_LABEL);
		}
		return this;
	}

}
