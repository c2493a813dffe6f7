package de.quatanex.objectdumper.icons;

import javax.swing.ImageIcon;

/**
 * Loads the images that lie beside this class in its package's resources.
 */
public class IconLoader {

	/**
	 * A name without a leading slash is looked up beside this class, in its package.
	 */
	private static final IconLoader INSTANCE = new IconLoader();

	public static IconLoader getInstance() {
		return INSTANCE;
	}

	public ImageIcon getImage(String name) {
		return new ImageIcon(IconLoader.class.getResource(name));
	}

}
