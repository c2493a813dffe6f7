/*
 * Extends a text field with grey placeholder text, drawn while the field is empty, and an optional
 * image at the right edge that works as a button. The field listens to its own mouse events: mouse
 * motion switches the cursor over the image area, and a press there calls the stored listener.
 */
package de.quatanex.objectdumper.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JTextField;

public class PlaceholderTextField extends JTextField implements MouseMotionListener, MouseListener {
	private static final long serialVersionUID = 1L;
	
	private static final Color PLACEHOLDER_COLOR = new Color(140, 140, 140);
	
	private String placeholder;
	private Image actionImage;
	private ActionListener actionListener;
	
	public PlaceholderTextField() {
		addMouseListener(this);
		addMouseMotionListener(this);
	}
	
	@Override
	public void paint(Graphics go) {
		super.paint(go);
		if (getText().length() == 0) {
			Graphics2D g = (Graphics2D)go;
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setColor(PLACEHOLDER_COLOR);
			g.setFont(getFont());
			double centerY = g.getFontMetrics().getStringBounds(placeholder, g).getCenterY();
			// The baseline is the vertical middle minus the string bounds' center, which lies
			// above the baseline and so is negative; e.g. a height of 24 and a centerY of -5 give
			// y = 12 + 5 + 1 = 18, which centers the text.
			g.drawString(placeholder, getInsets().left, (int)(getHeight() / 2 - centerY) + 1);
		}
		
		if (actionImage != null) {
			// The image is drawn 5 pixels from the right edge, vertically centered, on top of any
			// text.
			go.drawImage(actionImage, getWidth() - actionImage.getWidth(null) - 5,
				getHeight() / 2 - actionImage.getHeight(null) / 2, null);
		}
	}
	
	public String getPlaceholder() {
		return placeholder;
	}
	
	public void setPlaceholder(String placeholder) {
		this.placeholder = placeholder;
	}
	
	public void setActionImage(Image actionImage) {
		this.actionImage = actionImage;
	}
	
	public Image getActionImage() {
		return actionImage;
	}
	
	public void setActionListener(ActionListener actionListener) {
		this.actionListener = actionListener;
	}
	
	public ActionListener getActionListener() {
		return actionListener;
	}
	
	@Override
	public void mouseDragged(MouseEvent e) { }
	@Override
	public void mouseMoved(MouseEvent e) {
		if (actionImage != null) {
			// The hot zone is every x to the right of the image's left edge, including the 5-pixel
			// margin; e.g. a width of 200 and a 16-pixel image give x > 179.
			if (e.getPoint().x > getWidth() - actionImage.getWidth(null) - 5) {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			} else {
				setCursor(new Cursor(Cursor.TEXT_CURSOR));
			}
		}
	}
	
	@Override
	public void mouseClicked(MouseEvent e) { }
	@Override
	public void mouseEntered(MouseEvent e) { }
	@Override
	public void mouseExited(MouseEvent e) { }
	@Override
	public void mousePressed(MouseEvent e) {
		if (actionImage != null && actionListener != null) {
			if (e.getPoint().x > getWidth() - actionImage.getWidth(null) - 5) {
				// The listener receives a null event, so it must not read the event; a press, not
				// a full click, is what triggers it.
				actionListener.actionPerformed(null);
			}
		}
	}
	@Override
	public void mouseReleased(MouseEvent e) { }
	
}
