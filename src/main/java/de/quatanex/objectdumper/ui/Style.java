/*
 * Holds the shared colors and fonts for the Swing UI and installs application-wide Swing defaults.
 * setDefaults writes look-and-feel keys into UIManager, covering tooltip timing, button and label
 * colors, and one font, FONT_NORMAL, which setDefaultFont applies to each listed component type.
 * Swing delegates read these keys when a component installs its UI, so setDefaults should run
 * before the first component is built.
 */
package de.quatanex.objectdumper.ui;

import java.awt.Color;
import java.awt.Font;

import javax.swing.ToolTipManager;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

public class Style {
    public static final Color COLOR_LABEL = new Color(50, 50, 50);
    public static final Color COLOR_SELECTION_BACKGROUND = new Color(0x1E90FF);
    /**
     * If the named family is not installed, Font falls back to the Dialog family with the same
     * style and size, so text still renders.
     */
    public static final Font FONT_NORMAL = new Font("Segoe UI", Font.PLAIN, 12);
    public static final Font FONT_HEADER = new Font("Segoe UI light", Font.PLAIN, 15);
    public static final Font FONT_HEADING = new Font("Segoe UI light", Font.BOLD, 16);

    /**
     * White and light gray (255 versus 240 per channel) form a pair for table rows; the numeric
     * suffix does not follow brightness order.
     */
    public static final Color COLOR_TABLE_2 = new Color(255,255,255);
    public static final Color COLOR_TABLE_1 = new Color(240,240,240);


    public static void setDefaults(){
        // UIManager.put writes into this same defaults table, so both forms of put below have the
        // same effect.
        UIDefaults defaultSettings = UIManager.getDefaults();


        UIManager.put("TabbedPane.contentOpaque", false);

        // Cuts the shared tooltip delay from Swing's 750 ms default to 50 ms; the manager is
        // global, so every tooltip in the process is affected.
        ToolTipManager.sharedInstance().setInitialDelay(50);


        // hide the places bar in file choosers
        UIManager.put("FileChooser.noPlacesBar", Boolean.TRUE);


        // These colors override the look-and-feel's own; disabled text stays mid-gray (100) so it
        // is readable but distinct from black enabled text.
        defaultSettings.put("Button.background", new Color(245,245,245));
        defaultSettings.put("Button.foreground", new Color(0,0,0));
        defaultSettings.put("Button.disabledForeground", new Color(100,100,100));

        setDefaultFont(defaultSettings);

        // Requests LCD subpixel antialiasing; the toolkit reads this property when it sets up text
        // rendering, so it must be set early.
        System.setProperty("awt.useSystemAAFontSettings","lcd");

        defaultSettings.put("Label.foreground", new Color(60,60,60));

        defaultSettings.put("List.lockToPositionOnScroll", false);
    }


    /**
     * Maps each component font key, along with the accelerator, title, message and list font keys,
     * to FONT_NORMAL; any component type not listed keeps the look-and-feel font.
     */
    private static void setDefaultFont(UIDefaults defaultSettings){
        defaultSettings.put("OptionPane.buttonFont", FONT_NORMAL);
        defaultSettings.put("List.font", FONT_NORMAL);
        defaultSettings.put("TableHeader.font", FONT_NORMAL);
        defaultSettings.put("Panel.font", FONT_NORMAL);
        defaultSettings.put("TextArea.font", FONT_NORMAL);
        defaultSettings.put("ToggleButton.font", FONT_NORMAL);
        defaultSettings.put("ComboBox.font", FONT_NORMAL);
        defaultSettings.put("ScrollPane.font", FONT_NORMAL);
        defaultSettings.put("Spinner.font", FONT_NORMAL);
        defaultSettings.put("RadioButtonMenuItem.font", FONT_NORMAL);
        defaultSettings.put("Slider.font", FONT_NORMAL);
        defaultSettings.put("EditorPane.font", FONT_NORMAL);
        defaultSettings.put("OptionPane.font", FONT_NORMAL);
        defaultSettings.put("ToolBar.font", FONT_NORMAL);
        defaultSettings.put("Tree.font", FONT_NORMAL);
        defaultSettings.put("CheckBoxMenuItem.font", FONT_NORMAL);
        defaultSettings.put("TitledBorder.font", FONT_NORMAL);
        defaultSettings.put("FileChooser.listFont", FONT_NORMAL);
        defaultSettings.put("Table.font", FONT_NORMAL);
        defaultSettings.put("PopupMenu.font", FONT_NORMAL);
        defaultSettings.put("Label.font", FONT_NORMAL);
        defaultSettings.put("TextField.font", FONT_NORMAL);
        defaultSettings.put("TextPane.font", FONT_NORMAL);
        defaultSettings.put("CheckBox.font", FONT_NORMAL);
        defaultSettings.put("ProgressBar.font", FONT_NORMAL);
        defaultSettings.put("FormattedTextField.font", FONT_NORMAL);
        defaultSettings.put("CheckBoxMenuItem.acceleratorFont", FONT_NORMAL);
        defaultSettings.put("ColorChooser.font", FONT_NORMAL);
        defaultSettings.put("PasswordField.font", FONT_NORMAL);
        defaultSettings.put("InternalFrame.titleFont", FONT_NORMAL);
        defaultSettings.put("OptionPane.messageFont", FONT_NORMAL);
        defaultSettings.put("RadioButtonMenuItem.acceleratorFont", FONT_NORMAL);
        defaultSettings.put("Viewport.font", FONT_NORMAL);
        defaultSettings.put("RadioButton.font", FONT_NORMAL);
        defaultSettings.put("ToolTip.font", FONT_NORMAL);
        defaultSettings.put("Button.font", FONT_NORMAL);
    }
}
