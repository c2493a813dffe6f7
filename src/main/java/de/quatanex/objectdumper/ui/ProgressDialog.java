/*
 * Builds a small wait dialog with a label above a progress bar in indeterminate mode, which
 * animates without a value. It sets neither modality nor a close operation, so showing and
 * disposing it are up to the caller.
 */
package de.quatanex.objectdumper.ui;

import java.awt.BorderLayout;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

/**
 * Shows a message and an indeterminate progress bar while a task runs.
 */
public class ProgressDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	public ProgressDialog(String message) {
		setTitle("Please wait");
		JPanel panel = new JPanel(new BorderLayout(0, 8));
		panel.setBorder(new EmptyBorder(10, 10, 10, 10));
		panel.add(new JLabel(message), BorderLayout.NORTH);
		JProgressBar progressBar = new JProgressBar();
		progressBar.setIndeterminate(true);
		panel.add(progressBar, BorderLayout.CENTER);
		setContentPane(panel);
		pack();
	}

}
