/*
 * Drives the application: it starts the Swing UI, runs objdump on a chosen binary, parses the
 * output into a Model and answers navigation requests from the UI. Opening a file runs the
 * external command on a worker thread while a modal progress dialog blocks input. The parsed model
 * is then handed to the UI on the event thread. Lookups by address or name, caller searches and
 * the back/forward history all read the model field, and several of them return early while no
 * file has been loaded.
 */
package de.quatanex.objectdumper;

import de.quatanex.objectdumper.model.Function;
import de.quatanex.objectdumper.model.Instruction;
import de.quatanex.objectdumper.model.JumpInstruction;
import de.quatanex.objectdumper.model.Model;
import de.quatanex.objectdumper.model.Section;
import de.quatanex.objectdumper.ui.CallerResultDialog;
import de.quatanex.objectdumper.ui.GoToAddressDialog;
import de.quatanex.objectdumper.ui.ObjectDumperUI;
import de.quatanex.objectdumper.ui.ProgressDialog;
import de.quatanex.objectdumper.ui.SettingsDialog;
import de.quatanex.objectdumper.ui.Style;

import java.awt.Dialog;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class ObjectDumper {
	
	public static void main(String[] args) {
		
		try {
			// If the system look and feel cannot be set, the default one stays in place.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			// whatever, close enough
		}
		
		Style.setDefaults();
		
		new ObjectDumper().run();
	}
	
	/**
	 * Preferences node that holds the last opened path, the objdump command and the dialect; the
	 * Preferences API keeps these values between runs.
	 */
	private Preferences userPreferences = Preferences.userRoot();
	private ObjectDumperUI ui;
	
	private Model model;
	
	public List<Long> history;
	public int historyPosition;
	/**
	 * Stops a second chooser from opening, e.g. when Ctrl+O is pressed again while one is showing.
	 */
	private boolean chooserOpen = false;
	
	private void run() {
		history = new ArrayList<>();
		historyPosition = 0;
		
		ui = new ObjectDumperUI(this);
		ui.setVisible(true);
		
		registerHotkeys();
	}
	
	private void registerHotkeys() {
		KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		
		// Registered on the global focus manager so the shortcuts work whichever component has
		// focus. Returning true consumes the event.
		KeyEventDispatcher dispatcher = new KeyEventDispatcher() {
			
			@Override
			public boolean dispatchKeyEvent(KeyEvent e) {
				// Only key presses are handled, so the release and typed events of the same
				// keystroke cannot trigger the action a second time.
				if (e.getID() != KeyEvent.KEY_PRESSED) return false;
				
				if (e.isControlDown() && e.getKeyCode() == KeyEvent.VK_O) {
					showOpenDialog();
					return true;
				}
				if (e.isControlDown() && e.getKeyCode() == KeyEvent.VK_G) {
					showGoToAddressDialog();
					return true;
				}
				if (e.isControlDown() && e.getKeyCode() == KeyEvent.VK_F) {
					ui.focusOutlineFilterField();
					return true;
				}
				
				return false;
			}
		};
		
		manager.addKeyEventDispatcher(dispatcher);
	}

	public void showOpenDialog() {
		if (chooserOpen) return;
		
		chooserOpen = true;
		
		// Read-only mode keeps the chooser from offering to create or rename files.
		UIManager.put("FileChooser.readOnly", Boolean.TRUE);
		
		// Defaults to "/" the first time; afterwards the last opened file is preselected.
		File startingPath = new File(userPreferences.get(Constants.Preferences.LAST_OPEN_PATH, "/"));
		JFileChooser fc = new JFileChooser();
		fc.setDialogTitle("Choose a binary");
		fc.setApproveButtonText("Open");
		fc.setSelectedFile(startingPath);
		int returnValue = fc.showOpenDialog(ui);
		if (returnValue == JFileChooser.APPROVE_OPTION) {
			File file = fc.getSelectedFile();
			if (file != null) {
				userPreferences.put(Constants.Preferences.LAST_OPEN_PATH, file.getAbsolutePath());
				readFileAndCreateDump(file);
			}
		}
		
		chooserOpen = false;
	}
	
	public void showSettingsDialog() {
		SettingsDialog dialog = new SettingsDialog(this);
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
	}
	
	private void readFileAndCreateDump(final File file) {
		
		final ProgressDialog dialog = new ProgressDialog("Creating dump...");
		dialog.setLocationRelativeTo(ui);
		// The modal dialog is shown only after the thread starts, so setVisible(true) blocks this
		// caller until the worker hides the dialog.
		dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		dialog.setDefaultCloseOperation(ProgressDialog.DO_NOTHING_ON_CLOSE);
		
		Thread t = new Thread() {
			@Override
			public void run() {
				// An empty stored command falls back to "objdump".
				String objdumpExecutable = userPreferences.get(Constants.Preferences.OBJDUMP_COMMAND, Constants.Preferences.OBJDUMP_COMMAND_DEF);
				if (objdumpExecutable.length() == 0) {
					objdumpExecutable = Constants.Preferences.OBJDUMP_COMMAND_DEF;
				}
				
				try {
					String options = " --demangle -d ";
					options += "-M " + userPreferences.get(Constants.Preferences.ASM_DIALECT, Constants.Preferences.ASM_DIALECT_DEF) + " ";
					// the executable and the file path are passed as single arguments so that spaces in
					// them are kept
					List<String> command = new ArrayList<>(Arrays.asList(options.trim().split("\\s+")));
					command.add(0, objdumpExecutable);
					command.add(file.getAbsolutePath());
					// With the default settings the arguments are objdump, --demangle, -d, -M,
					// intel, followed by the file path.
					Process p = Runtime.getRuntime().exec(command.toArray(new String[0]));
					BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
					BufferedReader err = new BufferedReader(new InputStreamReader(p.getErrorStream()));
					
					String line;
					List<String> lines = new ArrayList<>();
					StringBuilder errBuild = new StringBuilder();
					// stderr is read on its own thread while stdout is read here, so a process that
					// fills one pipe before it writes the other cannot block.
					Thread errReader = new Thread(() -> err.lines().forEach(errLine -> errBuild.append(errLine).append("<br/>")));
					errReader.start();
					while ((line = in.readLine()) != null) {
						lines.add(line);
					}
					errReader.join();
					
					// Any stderr output is shown to the user, but the stdout lines are still
					// parsed below.
					if (errBuild.length() > 0) {
						dialog.setVisible(false);
						// Something is wrong!
						String errStr = errBuild.toString();
						// Limits the message to 500 characters plus an ellipsis.
						if (errStr.length() > 500) {
							errStr = errStr.substring(0, 500)+"...";
						}
						JOptionPane.showMessageDialog(ui, 
								"<html>An error occured when executing <b>\""+
										objdumpExecutable+"\"</b>:<br/><pre>"+errStr+"</pre>"+
										"</html>",
								"Program error",
								JOptionPane.ERROR_MESSAGE);
					}
					ui.setTitle("ObjectDumper - " + file.getAbsolutePath());
					
					processDumpResult(lines);
					dialog.setVisible(false);
				} catch (Exception e) {
					// The modal dialog is hidden first, so the error box can be used and the
					// blocked caller resumes.
					dialog.setVisible(false);
					StringWriter sw = new StringWriter();
					e.printStackTrace(new PrintWriter(sw));
					JOptionPane.showMessageDialog(ui, 
							"<html>Failed to create a dump using the command <b>\""+objdumpExecutable+"\"</b><br/>"+
									"<pre>"+e.getMessage()+"</pre>"+
									"</html>",
							"Execution failed",
							JOptionPane.ERROR_MESSAGE);
					
					e.printStackTrace();
					ui.setTitle("ObjectDumper");
				}
			}
		};
		
		t.start();
		dialog.setVisible(true);
	}
	
	protected void processDumpResult(List<String> result) {
		// Parsing runs on the calling worker thread; only the display update is posted to the
		// event thread.
		model = new DumpParser(result).model();
		
		SwingUtilities.invokeLater(() -> ui.displayModel(model));
	}

	public void showGoToAddressDialog() {
		if (model == null) return;
		GoToAddressDialog gtad = new GoToAddressDialog(this);
		gtad.setLocationRelativeTo(ui);
		gtad.setVisible(true);
	}
	
	public void goToAddress(long address) {
		Function f = getFunctionAtAddress(address);
		if (f == null) {
			JOptionPane.showMessageDialog(ui, 
					"The location "+Long.toHexString(address)+" could not be found.", 
					"Location not found", JOptionPane.WARNING_MESSAGE);
			return;
		}
		ui.selectInOutline(f, address);
	}

	public Function getFunctionAtAddress(long address) {
		if (model == null) return null;
		Function found = null;
		outerLoop:
		for (Section s : model.sections) {
			for (Function f : s.getFunctions()) {
				// First function whose span covers the address wins; functions with no
				// instructions have null spans and cover none.
				if (f.spanStart == null || address < f.spanStart || address > f.spanEnd) {
					continue;
				}
				found = f;
				break outerLoop;
			}
		}
		return found;
	}

	public void jumpToFunctionAtOffset(String targetFunctionName,
			long targetOffset) {
		Function function = getFunctionByName(targetFunctionName);
		if (function != null) {
			// spanStart is the function's lowest address, so 0x401000 plus offset 0x1a gives
			// 0x40101a. The address is recorded in the history before the outline moves.
			long absoluteAddress = function.spanStart + targetOffset;
			addToHistory(absoluteAddress);
			ui.selectInOutline(function, absoluteAddress);
		}
	}

	private Function getFunctionByName(String targetFunctionName) {
		Function func = null;
		// The first section whose map holds the name wins; if no section does, the result is null.
		for (Section s : model.sections) {
			func = s.functionMap.get(targetFunctionName);
			if (func != null) {
				break;
			}
		}
		return func;
	}

	public void addToHistory(long absoluteAddress) {
		// Drops any forward entries past the current one before appending. Starting empty, adding
		// A gives [A] at position 1, and adding B gives [A,B] at position 2, so the position ends
		// one past the newest entry.
		history = history.subList(0, Math.min(historyPosition + 1, history.size()));
		history.add(absoluteAddress);
		historyPosition++;
		ui.updateHistoryButtons();
	}

	public void historyPrev() {
		// When the position is one past the end, the last entry is where the user already is, so
		// the step back is two: [A,B] at 2 moves to 0 and shows A.
		if (historyPosition == history.size()) {
			historyPosition -= 2;
		} else {
			historyPosition -= 1;
		}
		
		if (historyPosition < 0) {
			historyPosition = 0;
		}
		
		goToAddress(history.get(historyPosition));
		
		ui.updateHistoryButtons();
	}

	public void historyNext() {
		// Clamped to the last entry, so Next at the end shows that entry again.
		historyPosition += 1;
		if (historyPosition >= history.size()) {
			historyPosition = history.size() - 1;
		}
		
		goToAddress(history.get(historyPosition));
		
		ui.updateHistoryButtons();
	}

	public void clearHistory() {
		history.clear();
		historyPosition = 0;
		ui.updateHistoryButtons();
	}

	public void filterOutline(String keyword) {
		if (model != null) {
			model.filter(keyword);
		}
	}

	public void quit() {
		System.exit(0);
	}
	
	public Preferences getPreferences() {
		return userPreferences;
	}

	public void findCallsToFunction(Function function) {
		if (model == null) return;
		List<Instruction> callerLocations = new ArrayList<>();
		for (Section s : model.sections) {
			for (Function f : s.getFunctions()) {
				// Jumps inside the searched function itself are not counted as callers.
				if (f == function) continue;
				for (Instruction inst : f.instructions) {
					if (inst instanceof JumpInstruction) {
						JumpInstruction jump = (JumpInstruction) inst;
						// Matches on the target name only, so a jump to any offset inside the
						// function counts.
						if (jump.targetFunctionName.equals(function.name)) {
							callerLocations.add(jump);
						}
					}
				}
			}
		}
		
		CallerResultDialog dialog = new CallerResultDialog(this, function, callerLocations);
		dialog.setLocationRelativeTo(ui);
		dialog.setVisible(true);
	}

	public void findCallsToLocation(Instruction instruction) {
		if (model == null) return;
		List<Instruction> callerLocations = new ArrayList<>();
		for (Section s : model.sections) {
			for (Function f : s.getFunctions()) {
				for (Instruction inst : f.instructions) {
					if (inst instanceof JumpInstruction) {
						JumpInstruction jump = (JumpInstruction) inst;
						
						// Each jump is resolved to an absolute address: its named function's
						// lowest address plus the offset. Jumps whose target name is in no section
						// are skipped.
						Function targetFunc = getFunctionByName(jump.targetFunctionName);
						if (targetFunc == null) continue;
						
						long jumpAbsoluteTarget = targetFunc.spanStart + jump.targetOffset;
						if (jumpAbsoluteTarget == instruction.address) {
							callerLocations.add(jump);
						}
					}
				}
			}
		}
		
		CallerResultDialog dialog = new CallerResultDialog(this, instruction, callerLocations);
		dialog.setLocationRelativeTo(ui);
		dialog.setVisible(true);
	}
	
}
