/*
 * Reads the objdump command and assembler dialect from the Preferences node that ObjectDumper
 * returns, falling back to the defaults in Constants, and writes both back when Save is pressed
 * before closing. Cancel and the window's close button dispose without writing, so the stored
 * values stay as they were.
 */
package de.quatanex.objectdumper.ui;

import de.quatanex.objectdumper.Constants;
import de.quatanex.objectdumper.ObjectDumper;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Edits the objdump command and the assembler dialect that the next open uses.
 */
public class SettingsDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * The only dialects offered; Save stores the chosen one as exactly this string.
	 */
	private static final String[] DIALECTS = {"intel", "att"};

	public SettingsDialog(ObjectDumper objectDumper) {
		final Preferences preferences = objectDumper.getPreferences();
		setTitle("Settings");
		setModal(true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		final JTextField commandField = new JTextField(preferences.get(
				Constants.Preferences.OBJDUMP_COMMAND, Constants.Preferences.OBJDUMP_COMMAND_DEF), 20);
		final JComboBox<String> dialectBox = new JComboBox<>(DIALECTS);
		// For a stored value that is not in DIALECTS, the non-editable box keeps its current
		// selection, the first item intel, and Save would then store intel.
		dialectBox.setSelectedItem(preferences.get(
				Constants.Preferences.ASM_DIALECT, Constants.Preferences.ASM_DIALECT_DEF));

		JButton saveButton = new JButton("Save");
		saveButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The command is trimmed before it is stored; an emptied field stores an empty
				// string, which a later get returns instead of the default.
				preferences.put(Constants.Preferences.OBJDUMP_COMMAND, commandField.getText().trim());
				preferences.put(Constants.Preferences.ASM_DIALECT, (String) dialectBox.getSelectedItem());
				dispose();
			}
		});
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});

		JPanel fields = new JPanel(new GridLayout(2, 2, 5, 5));
		fields.add(new JLabel("objdump command:"));
		fields.add(commandField);
		fields.add(new JLabel("Assembler dialect:"));
		fields.add(dialectBox);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(saveButton);
		buttons.add(cancelButton);
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.setBorder(new EmptyBorder(10, 10, 5, 10));
		panel.add(fields, BorderLayout.CENTER);
		panel.add(buttons, BorderLayout.SOUTH);
		setContentPane(panel);
		// Enter in the command field saves.
		getRootPane().setDefaultButton(saveButton);
		pack();
	}

}
