/*
 * Checks that quitting ends the whole program with exit status 0. Each test launches this class's
 * main in a separate java process, passing "menu" or "close". main starts the UI, then either
 * presses Quit or posts a window-closing event. The parent waits up to 30 seconds and returns the
 * child's exit value.
 */
package de.quatanex.objectdumper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.quatanex.objectdumper.ui.ObjectDumperUI;

import java.awt.event.WindowEvent;
import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * File > Quit and closing the window end the program; each runs in a program of its own.
 */
class QuitTest {

	@Test
	void quitItemEndsTheProgram() throws Exception {
		assertEquals(0, runProgramAndQuit("menu"));
	}

	@Test
	void closingTheWindowEndsTheProgram() throws Exception {
		assertEquals(0, runProgramAndQuit("close"));
	}

	private int runProgramAndQuit(String how) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Passes on the preferences root and the class path so the child uses the same settings
		// store and classes as the test JVM.
		Process p = new ProcessBuilder(java, "-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"),
				"-cp", System.getProperty("java.class.path"), QuitTest.class.getName(), how).inheritIO().start();
		boolean ended = p.waitFor(30, TimeUnit.SECONDS);
		// Kills a child that is still running after the timeout, so a hung UI cannot outlive the
		// test.
		p.destroyForcibly();
		assertTrue(ended, "the program did not end");
		return p.exitValue();
	}

	/** Starts the program, then quits it the given way. */
	public static void main(String[] args) {
		ObjectDumperUI ui = Gui.start();
		if (args[0].equals("menu")) {
			Gui.press("Quit");
		} else {
			Gui.later(() -> ui.dispatchEvent(new WindowEvent(ui, WindowEvent.WINDOW_CLOSING)));
		}
	}

}
