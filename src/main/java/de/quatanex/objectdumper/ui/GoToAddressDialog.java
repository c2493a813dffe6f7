/*
 * Asks for an address in a modal dialog, parses it as hex and hands it to the main window. OK, or
 * Enter through the default button, parses the text; Cancel only disposes. Text that does not
 * parse keeps the dialog open behind an error message, while a valid address closes it before the
 * main window moves.
 */
package de.quatanex.objectdumper.ui;

import de.quatanex.objectdumper.ObjectDumper;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Asks for a hex address, with or without 0x, and goes there in the main window.
 */
public class GoToAddressDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	private ObjectDumper objectDumper;
	private JTextField addressField = new JTextField(16);

	public GoToAddressDialog(ObjectDumper objectDumper) {
		this.objectDumper = objectDumper;
		setTitle("Go to address");
		// Being modal, showing the dialog blocks the caller until it is disposed.
		setModal(true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		JButton okButton = new JButton("OK");
		JButton cancelButton = new JButton("Cancel");
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				goToEnteredAddress();
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});

		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.setBorder(new EmptyBorder(10, 10, 5, 10));
		panel.add(new JLabel("Hex address:"), BorderLayout.WEST);
		panel.add(addressField, BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(okButton);
		buttons.add(cancelButton);
		panel.add(buttons, BorderLayout.SOUTH);
		setContentPane(panel);
		// Enter in the field presses OK.
		getRootPane().setDefaultButton(okButton);
		pack();
	}

	private void goToEnteredAddress() {
		String text = addressField.getText().trim();
		// Only one leading 0x or 0X is removed after trimming, so " 0x11a1 " becomes 11a1.
		if (text.startsWith("0x") || text.startsWith("0X")) {
			text = text.substring(2);
		}
		long address;
		try {
			// Empty text, non-hex characters and values above 7fffffffffffffff throw here and
			// reach the error message; a leading sign is accepted by parseLong.
			address = Long.parseLong(text, 16);
		} catch (NumberFormatException e) {
			// The message quotes the text as typed, before trimming or removing 0x.
			JOptionPane.showMessageDialog(this, "\"" + addressField.getText() + "\" is not a hex address.",
					"Invalid address", JOptionPane.ERROR_MESSAGE);
			return;
		}
		dispose();
		// As a followed jump is, a found address is recorded so that Back returns from it.
		if (objectDumper.getFunctionAtAddress(address) != null) {
			objectDumper.addToHistory(address);
		}
		// The move happens even when no function holds the address; only the history entry depends
		// on that lookup.
		objectDumper.goToAddress(address);
	}

}
