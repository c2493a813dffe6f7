/*
 * Draws each outline tree row as a label on a panel with its own colors. One shared panel is
 * returned for every row, since Swing renderers only paint the component and do not keep it. Each
 * call resets text, icon, colors and border, so no setting carries over from the previous row.
 */
package de.quatanex.objectdumper.ui;

import de.quatanex.objectdumper.icons.IconLoader;
import de.quatanex.objectdumper.model.Function;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.DefaultTreeCellRenderer;

public class OutlineTreeCellRenderer extends DefaultTreeCellRenderer {
	private static final long serialVersionUID = 1L;

	private static final Color SELECTED_BACKGROUND = new Color(55, 155, 255);
	/**
	 * Loaded once when the class is first used and shared by all renderer instances.
	 */
	private static final Icon ICON_FUNC = IconLoader.getInstance().getImage("function.png");
	private static final Icon ICON_SECT = IconLoader.getInstance().getImage("section.png");

	private JPanel panel;
	private JLabel label;

	public OutlineTreeCellRenderer() {
		panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.add(label = new JLabel(), BorderLayout.CENTER);
		label.setIconTextGap(3);
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value,
												  boolean selected, boolean expanded, boolean leaf, int row,
												  boolean hasFocus) {
		label.setText(value.toString());
		// Function nodes get the function icon; every other node, including sections, gets the
		// section icon.
		label.setIcon((value instanceof Function ? ICON_FUNC : ICON_SECT));
		panel.setBackground(selected ? SELECTED_BACKGROUND : Color.WHITE);
		label.setForeground(selected ? Color.WHITE : Color.BLACK);
		if (hasFocus) {
			// The dashed border adds 1 pixel on each side to the 0,2,2,2 padding, matching the
			// 1,3,3,3 padding of an unfocused row, so the text does not shift when focus moves.
			label.setBorder(new CompoundBorder(BorderFactory.createDashedBorder(Color.DARK_GRAY, 1.0F, 1.0F), new EmptyBorder(0, 2, 2, 2)));
		} else {
			label.setBorder(new EmptyBorder(1, 3, 3, 3));
		}
		panel.invalidate();
		panel.repaint();
		return panel;
	}
}
