/*
 * Builds the main viewer window: a toolbar and menus on top, and a split pane below with a
 * filterable outline tree of sections and functions on the left and the selected function's
 * instruction list on the right. The constructor runs initialize, build and configure in that
 * order, so components exist before they are laid out, and are laid out before listeners are wired
 * and the frame is packed. Every user action is forwarded to the ObjectDumper, which calls back
 * into displayModel, selectInOutline and updateHistoryButtons to change what is shown. A tree
 * selection rebuilds the right panel from scratch, and focusedAddress carries a target address
 * into that rebuild.
 */
package de.quatanex.objectdumper.ui;

import de.quatanex.objectdumper.ObjectDumper;
import de.quatanex.objectdumper.icons.IconLoader;
import de.quatanex.objectdumper.model.Function;
import de.quatanex.objectdumper.model.Instruction;
import de.quatanex.objectdumper.model.JumpInstruction;
import de.quatanex.objectdumper.model.Model;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class ObjectDumperUI extends JFrame {
	private static final long serialVersionUID = 1L;

	/**
	 * Receives every menu, toolbar and mouse action; the window keeps no navigation history of its
	 * own and reads it from this object's historyPosition and history fields.
	 */
	private ObjectDumper objectDumper;

	// Menu-related

	private JMenuBar menuBar;

	private JMenu fileMenu, searchMenu;
	private JMenuItem openItem, quitItem, settingsItem;

	private JMenuItem goToAddressItem, findCallsToFunctionItem,
			findCallsToLocationItem;

	private JPanel outlineArea; // Contains outlineFilterField and outlineScroller
	private PlaceholderTextField outlineFilterField;
	private JScrollPane outlineScroller;
	private JTree outlineTree; // Inside outlineScroller

	private JPanel contentPanel;

	/**
	 * Address to select in the next content rebuild; null means the first instruction is selected
	 * instead. It is cleared only when a matching instruction is found and selected.
	 */
	private Long focusedAddress;

	private JSplitPane splitter;

	private JToolBar toolbar;
	private JButton toolbarOpenBut, toolbarClearHistoryBut, toolbarPrevLocBut,
			toolbarNextLocBut, toolbarGoToAddressBut,
			toolbarFindCallsToFunctionBut, toolbarFindCallsToLocationBut;

	/**
	 * Wraps the Model passed to displayModel and is replaced each time a new model is shown.
	 */
	private DefaultTreeModel displayModel;

	/**
	 * Null until the first function is shown; each tree selection of a function creates a new list
	 * and assigns it here.
	 */
	private JList<Instruction> contentDisplayList;

	public ObjectDumperUI(ObjectDumper objectDumper) {
		this.objectDumper = objectDumper;
		initialize();
		build();
		configure();
	}

	private void initialize() {
		menuBar = new JMenuBar();
		fileMenu = new JMenu("File");
		openItem = new JMenuItem("Open binary...");
		settingsItem = new JMenuItem("Settings...");
		quitItem = new JMenuItem("Quit");

		searchMenu = new JMenu("Search");
		goToAddressItem = new JMenuItem("Go to address");
		findCallsToFunctionItem = new JMenuItem("Find calls to selected function");
		findCallsToLocationItem = new JMenuItem("Find calls to exact location");

		toolbar = new JToolBar();
		toolbarOpenBut = new JButton();
		toolbarClearHistoryBut = new JButton();
		toolbarPrevLocBut = new JButton();
		toolbarNextLocBut = new JButton();
		toolbarFindCallsToFunctionBut = new JButton();
		toolbarFindCallsToLocationBut = new JButton();
		toolbarGoToAddressBut = new JButton();

		outlineArea = new JPanel();
		outlineFilterField = new PlaceholderTextField();
		outlineTree = new JTree();
		outlineScroller = new JScrollPane(outlineTree);
		contentPanel = new JPanel();

		splitter = new JSplitPane(); // JSplitPane.HORIZONTAL_SPLIT
	}

	private void build() {
		// The frame uses two GridBag rows: the toolbar row has weighty 0 and keeps its natural
		// height, while the splitter row has weighty 1 and takes all remaining space; fill BOTH
		// stretches each across the width.
		setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;

		setJMenuBar(menuBar);
		menuBar.add(fileMenu);
		fileMenu.add(openItem);
		fileMenu.addSeparator();
		fileMenu.add(settingsItem);
		fileMenu.addSeparator();
		fileMenu.add(quitItem);

		menuBar.add(searchMenu);
		searchMenu.add(goToAddressItem);
		searchMenu.add(findCallsToFunctionItem);
		searchMenu.add(findCallsToLocationItem);

		// mnemonics
		openItem.setMnemonic('o');
		settingsItem.setMnemonic('s');
		quitItem.setMnemonic('q');
		fileMenu.setMnemonic('f');

		// 's' is also the Settings item's mnemonic, but that item sits inside the File menu while
		// this one is on the menu bar, so the two do not compete.
		searchMenu.setMnemonic('s');
		goToAddressItem.setMnemonic('g');
		findCallsToFunctionItem.setMnemonic('c');
		findCallsToLocationItem.setMnemonic('l');

		toolbar.setFloatable(false);
		// A one-pixel grey line along the bottom edge only separates the toolbar from the split
		// pane.
		toolbar.setBorder(new MatteBorder(0, 0, 1, 0, new Color(150, 150, 150)));
		{
			toolbar.add(toolbarOpenBut);
			toolbarOpenBut.setIcon(IconLoader.getInstance().getImage("open.png"));
			toolbarOpenBut.setBorder(new EmptyBorder(3, 3, 3, 3));
			toolbarOpenBut.setToolTipText("Open a binary");

			toolbar.addSeparator();

			toolbar.add(toolbarClearHistoryBut);
			toolbarClearHistoryBut.setIcon(IconLoader.getInstance().getImage(
					"clearhistory.png"));
			toolbarClearHistoryBut.setBorder(new EmptyBorder(3, 3, 3, 3));
			toolbarClearHistoryBut.setToolTipText("Clear history");

			toolbar.add(toolbarPrevLocBut);
			toolbarPrevLocBut.setIcon(IconLoader.getInstance().getImage(
					"backward_nav.gif"));
			toolbarPrevLocBut.setBorder(new EmptyBorder(3, 3, 3, 3));
			toolbarPrevLocBut.setToolTipText("Jump to previous location");

			toolbar.add(toolbarNextLocBut);
			toolbarNextLocBut.setIcon(IconLoader.getInstance().getImage(
					"forward_nav.gif"));
			toolbarNextLocBut.setBorder(new EmptyBorder(3, 3, 3, 3));
			toolbarNextLocBut.setToolTipText("Jump to next location");

			toolbar.addSeparator();

			toolbar.add(toolbarGoToAddressBut);
			toolbarGoToAddressBut.setIcon(IconLoader.getInstance().getImage(
					"gotolocation.png"));
			toolbarGoToAddressBut.setToolTipText("Go to address");
			toolbarGoToAddressBut.setBorder(new EmptyBorder(5, 5, 5, 5));

			toolbar.add(toolbarFindCallsToFunctionBut);
			toolbarFindCallsToFunctionBut.setIcon(IconLoader.getInstance()
					.getImage("calls_to_function.png"));
			toolbarFindCallsToFunctionBut
					.setToolTipText("Find calls to selected function");
			toolbarFindCallsToFunctionBut.setBorder(new EmptyBorder(5, 5, 5, 5));

			toolbar.add(toolbarFindCallsToLocationBut);
			toolbarFindCallsToLocationBut.setIcon(IconLoader.getInstance()
					.getImage("calls_to_location.png"));
			toolbarFindCallsToLocationBut.setToolTipText("Find calls to exact location");
			toolbarFindCallsToLocationBut.setBorder(new EmptyBorder(5, 5, 5, 5));
		}

		outlineFilterField.setPlaceholder("Filter functions...");
		outlineFilterField.setActionImage(IconLoader.getInstance().getImage("clear.gif").getImage());

		// The same constraints object is reused for every add; GridBagLayout copies the
		// constraints when a component is added, so each field is reset before the next add.
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1.0;
		gbc.weighty = 0.0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.insets = new Insets(0, 0, 0, 0);
		add(toolbar, gbc);

		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.insets = new Insets(0, 0, 0, 0);

		add(splitter, gbc);

		// The outline area repeats the frame's pattern: the filter field row keeps its height and
		// the scrolled tree row absorbs the rest.
		outlineArea.setLayout(new GridBagLayout());
		gbc.gridx = 0; gbc.gridy = 0;
		gbc.weightx = 1.0; gbc.weighty = 0.0;
		gbc.gridwidth = 1; gbc.gridheight = 1;
		gbc.insets = new Insets(0, 0, 0, 0);
		outlineArea.add(outlineFilterField, gbc);

		gbc.gridx = 0; gbc.gridy = 1;
		gbc.weightx = 1.0; gbc.weighty = 1.0;
		gbc.gridwidth = 1; gbc.gridheight = 1;
		gbc.insets = new Insets(0, 0, 0, 0);
		outlineArea.add(outlineScroller, gbc);
		
	}

	private void configure() {
		contentPanel.setLayout(new BorderLayout());

		splitter.setLeftComponent(outlineArea);
		splitter.setRightComponent(contentPanel);
		splitter.setBorder(null);
		outlineScroller.setBorder(null);

		// Lets selectInOutline select a function inside a collapsed section and have that section
		// opened automatically.
		outlineTree.setExpandsSelectedPaths(true);
		outlineTree.setCellRenderer(new OutlineTreeCellRenderer());
		outlineTree.setRowHeight(18);

		openItem.setIcon(IconLoader.getInstance().getImage("open.png"));
		openItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				objectDumper.showOpenDialog();
			}
		});

		settingsItem.setIcon(IconLoader.getInstance().getImage("settings.png"));
		settingsItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				objectDumper.showSettingsDialog();
			}
		});

		outlineTree.setRootVisible(false);
		// A null root with the root hidden shows an empty tree until displayModel installs a real
		// model.
		outlineTree.setModel(new DefaultTreeModel(null));
		// Every selection change, whether from the mouse, the keyboard or selectInOutline,
		// rebuilds the right-hand panel.
		outlineTree.addTreeSelectionListener(new TreeSelectionListener() {
			@Override
			public void valueChanged(TreeSelectionEvent e) {
				updateFromTreeSelection();
			}
		});

		goToAddressItem.setIcon(IconLoader.getInstance().getImage(
				"gotolocation.png"));
		// One listener instance is shared by the menu item and its toolbar button, so both open
		// the same dialog; the two find actions below are shared the same way.
		ActionListener goToAddress = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				objectDumper.showGoToAddressDialog();
			}
		};
		goToAddressItem.addActionListener(goToAddress);

		// Find calls to function
		findCallsToFunctionItem.setIcon(IconLoader.getInstance().getImage(
				"calls_to_function.png"));
		ActionListener findCallsToFunction = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Function func = getSelectedFunction();
				// Does nothing when the selection is empty or is a section rather than a function.
				if (func != null) {
					objectDumper.findCallsToFunction(func);
				}
			}
		};
		findCallsToFunctionItem.addActionListener(findCallsToFunction);

		// Find calls to exact location
		findCallsToLocationItem.setIcon(IconLoader.getInstance().getImage(
				"calls_to_location.png"));
		ActionListener findCallsToLocation = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Instruction loc = getSelectedLocation();
				// Null when no instruction list exists yet or nothing is selected in it.
				if (loc != null) {
					objectDumper.findCallsToLocation(loc);
				}
			}
		};
		findCallsToLocationItem.addActionListener(findCallsToLocation);

		quitItem.setIcon(IconLoader.getInstance().getImage("quit.png"));
		quitItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				objectDumper.quit();
			}
		});

		// Buttons
		toolbarOpenBut.setFocusable(false);
		toolbarOpenBut.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				objectDumper.showOpenDialog();
			}
		});

		// Both history buttons start disabled; updateHistoryButtons enables them once there is
		// history to move through.
		toolbarNextLocBut.setEnabled(false);
		// Toolbar buttons are non-focusable, so clicking them leaves keyboard focus in the outline
		// or the instruction list.
		toolbarNextLocBut.setFocusable(false);
		toolbarNextLocBut.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				objectDumper.historyNext();
			}
		});

		toolbarPrevLocBut.setEnabled(false);
		toolbarPrevLocBut.setFocusable(false);
		toolbarPrevLocBut.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				objectDumper.historyPrev();
			}
		});

		toolbarClearHistoryBut.setFocusable(false);
		toolbarClearHistoryBut.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				objectDumper.clearHistory();
			}
		});

		toolbarGoToAddressBut.setFocusable(false);
		toolbarGoToAddressBut.addActionListener(goToAddress);

		toolbarFindCallsToFunctionBut.setFocusable(false);
		toolbarFindCallsToFunctionBut.addActionListener(findCallsToFunction);

		toolbarFindCallsToLocationBut.setFocusable(false);
		toolbarFindCallsToLocationBut.addActionListener(findCallsToLocation);

		// Re-filter the outline whenever the filter text changes
		outlineFilterField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void removeUpdate(DocumentEvent e) {
				// Each edit re-runs the filter with the whole current text; the other two
				// callbacks do the same, so no kind of change is missed.
				filterOutline();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				filterOutline();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				filterOutline();
			}
		});

		// Called by the field when its clear icon is pressed; emptying the text fires the document
		// listener above, which re-filters with an empty string.
		outlineFilterField.setActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				outlineFilterField.setText("");
			}
		});

		setIconImage(IconLoader.getInstance().getImage("objects.png").getImage());
		// pack sizes the frame from this 1000 by 700 preferred size, with the divider 300 pixels
		// from the left; setLocationRelativeTo(null) then centers the window on the screen.
		setPreferredSize(new Dimension(1000, 700));
		splitter.setDividerLocation(300);
		pack();
		setLocationRelativeTo(null);
		setTitle("ObjectDumper");
		// Closing the window takes the same quit path as the Quit menu item.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				objectDumper.quit();
			}
		});
	}

	/**
	 * Returns the selected instruction of the most recently built list, or null before any
	 * function has been shown or when nothing is selected.
	 */
	protected Instruction getSelectedLocation() {
		if (contentDisplayList != null)
			return contentDisplayList.getSelectedValue();
		return null;
	}

	/**
	 * Passes the full filter text to the dumper, then calls updateUI, which reinstalls the tree's
	 * UI delegate so it re-reads its rows after the outline has changed.
	 */
	protected void filterOutline() {
		objectDumper.filterOutline(outlineFilterField.getText());
		outlineTree.updateUI();
	}

	/**
	 * Yields a function only when the last node of the selection path is a Function; a selected
	 * section or an empty selection gives null.
	 */
	public Function getSelectedFunction() {
		TreePath path = outlineTree.getSelectionPath();
		if (path == null) return null; // no selection
		Object lastElement = path.getLastPathComponent();
		if (lastElement instanceof Function) return (Function) lastElement;
		return null; // not a function
	}

	protected void updateFromTreeSelection() {
		// Clearing first means that selecting a section or clearing the selection leaves the panel
		// empty; validate and repaint are still needed on that early return for the removal to
		// show.
		contentPanel.removeAll();

		Function func = getSelectedFunction();
		if (func == null) {
			splitter.validate();
			splitter.repaint();
			return;
		}

		JLabel nameLabel = new JLabel(func.name);
		nameLabel.setFont(new Font("SansSerif", Font.PLAIN, 14));
		nameLabel.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPanel.add(nameLabel, BorderLayout.NORTH);

		// A new list is built on every call and replaces the previous one here; the old list
		// leaves with contentPanel.removeAll and takes its mouse listener with it.
		contentDisplayList = new JList<Instruction>();
		contentDisplayList.setCellRenderer(new CodeCellRenderer());
		DefaultListModel<Instruction> listModel = new DefaultListModel<Instruction>();
		Instruction focusedLine = null;
		// One pass fills the model and finds the instruction whose address equals focusedAddress;
		// if several match, the last one wins.
		for (Instruction c : func.instructions) {
			if (focusedAddress != null && c.address == focusedAddress) {
				focusedLine = c;
			}
			listModel.addElement(c);
		}
		contentDisplayList.setModel(listModel);

		JScrollPane scroller = new JScrollPane(contentDisplayList);
		scroller.setBorder(null);
		contentPanel.add(scroller, BorderLayout.CENTER);

		// Example: after selectInOutline(f, 0x401010) the instruction at 0x401010 is selected and
		// scrolled into view, and focusedAddress is cleared; with no focus or no match the first
		// instruction is selected, and an empty function selects nothing.
		if (focusedLine != null) {
			contentDisplayList.setSelectedValue(focusedLine, true);
			focusedAddress = null;
		} else if (listModel.size() > 0) {
			contentDisplayList.setSelectedIndex(0);
		}

		// A click acts on the list's selection, which the list has already moved to the clicked
		// row on mouse press; a click that leaves nothing selected is ignored.
		contentDisplayList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				Instruction value = contentDisplayList.getSelectedValue();
				if (value == null) return;
				clickOnCodeLine(value);
			}
		});

		splitter.validate();
		splitter.repaint();
	}

	/**
	 * Every clicked line is recorded in history by its address; only a JumpInstruction also
	 * navigates, asking the dumper to show the target function at the target offset.
	 */
	protected void clickOnCodeLine(Instruction value) {
		objectDumper.addToHistory(value.address);
		if (value instanceof JumpInstruction) {
			JumpInstruction jmp = (JumpInstruction)value;
			objectDumper.jumpToFunctionAtOffset(jmp.targetFunctionName, jmp.targetOffset);
		}
	}

	/**
	 * Clears the old content and wraps the model as the new tree root, which requires it to be a
	 * TreeNode. It then asks the dumper to open the function named main at offset 0.
	 */
	public void displayModel(Model model) {
		contentPanel.removeAll();
		displayModel = new DefaultTreeModel(model);
		outlineTree.setModel(displayModel);
		objectDumper.jumpToFunctionAtOffset("main", 0L);
	}

	/**
	 * Selecting the path normally fires the tree listener, but that rebuild runs before
	 * focusedAddress is set, and no event fires at all if the function was already selected; the
	 * explicit rebuild after setting focusedAddress is what applies the address.
	 */
	public void selectInOutline(Function function, long address) {
		TreePath path = getPathForNode(function);
		outlineTree.setSelectionPath(path);
		outlineTree.scrollPathToVisible(path);

		focusedAddress = address;
		updateFromTreeSelection();
	}

	public void updateHistoryButtons() {
		// At the end of history the position is one past the current entry, so Prev needs a
		// position above 1 there; before the end, any position above 0 has an earlier entry.
		toolbarPrevLocBut.setEnabled(objectDumper.historyPosition
				> (objectDumper.historyPosition == objectDumper.history.size() ? 1 : 0));
		// Example: with three entries at position 1, Prev (1 > 0) and Next (1 < 2) are both
		// enabled; at position 2, Next is disabled.
		toolbarNextLocBut.setEnabled(objectDumper.historyPosition < objectDumper.history.size() - 1);
	}

	/**
	 * Builds the root-first node path that JTree needs in order to select a node, such as model,
	 * section, function.
	 */
	private TreePath getPathForNode(TreeNode node) {
		List<Object> elements = new ArrayList<Object>();
		addParents(node, elements);
		return new TreePath(elements.toArray());
	}

	/**
	 * Walks up through getParent and inserts each node at index 0, so the root ends up first; a
	 * node with no parent ends the recursion.
	 */
	private void addParents(TreeNode node, List<Object> elementsOut) {
		elementsOut.add(0, node);
		TreeNode parent = node.getParent();
		if (parent != null) addParents(parent, elementsOut);
	}

	public void focusOutlineFilterField() {
		outlineFilterField.grabFocus();
	}

}
