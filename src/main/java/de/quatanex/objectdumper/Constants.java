/*
 * Holds the program's shared constants: a version string, preference keys with defaults for the
 * objdump command and assembly dialect, and two colors for jump highlighting.
 */
package de.quatanex.objectdumper;

import java.awt.Color;

public interface Constants {
	
	String VERSION = "1.1";
	
	public static interface Preferences {
		
		public static final String LAST_OPEN_PATH = "lastSelectedFileForOpen";
		public static final String OBJDUMP_COMMAND = "objdumpCommand";
		public static final String OBJDUMP_COMMAND_DEF = "objdump";
		public static final String ASM_DIALECT = "asmDialect";
		public static final String ASM_DIALECT_DEF = "intel";
		
	}
	
	public static interface Colors {
		
		public static final Color INST_SELECTED_JMP = new Color(240, 255, 255);
		public static final Color INST_UNSELECTED_JMP= new Color(80, 120, 120);
		
	}
	
}
