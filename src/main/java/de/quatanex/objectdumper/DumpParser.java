/*
 * Turns the text lines of an objdump disassembly into a Model of sections, functions and
 * instructions, using one shared cursor over the lines. The constructor primes the cursor with
 * next(). model() skips the header and then loops over section(). section(), function() and
 * instruction() each test the current line against a pattern and consume what they recognise. Each
 * returns null at the first line it does not match, which hands control back to the caller's loop.
 * Sections whose names repeat are merged into one entry.
 */
package de.quatanex.objectdumper;

import de.quatanex.objectdumper.model.Function;
import de.quatanex.objectdumper.model.Instruction;
import de.quatanex.objectdumper.model.JumpInstruction;
import de.quatanex.objectdumper.model.Model;
import de.quatanex.objectdumper.model.Section;
import de.quatanex.objectdumper.util.X86;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DumpParser {

	private List<String> result;
	/**
	 * Index of the line the next call to next() will read.
	 */
	private int pos;
	/**
	 * Line under inspection, or null once the input is exhausted.
	 */
	private String current;
	
	private static Pattern FILE_PREFIX_HEAD = Pattern.compile("(.*):\\s.*file format(.*)");
	private static Pattern SECTION_HEAD = Pattern.compile("Disassembly of section (.*):");
	private static Pattern FUNCTION_HEAD = Pattern.compile("[a-fA-F0-9]+ <(.*)>:");
	private static Pattern FUNCTION_INSTRUCTION = Pattern.compile("[\\s]*([a-fA-F0-9]+):.*");
	/**
	 * Splits a jump target such as "foo+0x1a" into the name "foo" and the hex text "1a". The
	 * greedy name group means only the last "+" separates the two.
	 */
	private static Pattern FUNCTION_JUMP_TARGET = Pattern.compile("(.*)(?:\\+(?:(?:0x)?([0-9a-zA-Z]+)))");
	
	public DumpParser(List<String> result) {
		this.result = result;
		this.pos = 0;
		next();
	}
	
	public Model model() {
		Model m = new Model();
		
		skipToFirstSection();
		
		List<Section> sectionList = new ArrayList<>();
		
		Section section;
		while ((section = section(sectionList)) != null) {
			section.model = m;
		}
		
		m.sections = sectionList;
		
		return m;
	}
	
	private Section section(List<Section> sectionList) {
		if (current == null) return null;
		
		// Lines matching the file-format header are skipped, so such a header in front of a
		// section head does not end parsing.
		while (FILE_PREFIX_HEAD.matcher(current).matches()) {
			next();
		}
		
		Matcher sectionMatcher = SECTION_HEAD.matcher(current);
		
		if (!sectionMatcher.matches()) return null;
		
		String secName = sectionMatcher.group(1);
		Section s = null;
		// A section name seen before reuses the existing Section, so its functions accumulate in
		// one entry.
		for (Section section : sectionList) {
			if (section.name.equals(secName)) {
				s =  section;
				break;
			}
		}
		if (s == null) {
			s = new Section();
			s.name = secName;
			sectionList.add(s);
		}
		
		next();
		
		Function function;
		while ((function = function()) != null) {
			function.section = s;
			s.addFunction(function.name, function);
		}
		
		return s;
	}
	
	private Function function() {
		if (current == null) return null;
		
		Matcher m = FUNCTION_HEAD.matcher(current);
		
		if (!m.matches()) return null;
		
		Function f = new Function();
		f.name = m.group(1);
		
		next();
		
		Instruction instruction = null;
		List<Instruction> instList = new ArrayList<>();
		
		while ((instruction = instruction(f)) != null) {
			instList.add(instruction);
			// spanStart and spanEnd become the lowest and highest instruction start addresses.
			// With no instruction lines both stay null.
			if (f.spanStart == null || f.spanStart > instruction.address) {
				f.spanStart = instruction.address;
			}
			if (f.spanEnd == null || f.spanEnd < instruction.address) {
				f.spanEnd = instruction.address;
			}
		}
		f.instructions = instList;
		return f;
	}
	
	private Instruction instruction(Function parent) {
		if (current == null) return null;
		
		Matcher m = FUNCTION_INSTRUCTION.matcher(current);
		
		if (!m.matches()) return null;
		
		// The text after the first colon, which follows the address, holds the opcode bytes and
		// then the instruction text.
		String raw = current.substring(current.indexOf(':') + 1);
		
		String opcodes = "";
		String instructionText = "";
		
		// The first 23 characters are taken as the opcode column and the rest as the instruction
		// text. A shorter remainder becomes opcodes alone, with empty instruction text.
		if (raw.length() < 23) {
			opcodes = raw;
		} else {
			opcodes = raw.substring(0, 23).trim();
			instructionText = raw.substring(23).trim();
		}
		
		Instruction instruction = null;
		
		if (X86.isJumpingInstruction(instructionText)) {
			
			int leftBracket = instructionText.indexOf('<');
			int rightBracket = instructionText.lastIndexOf('>');
			
			// Only a line with both angle brackets names a target.
			if (leftBracket != -1 && rightBracket != -1) {
				String target = instructionText.substring(leftBracket + 1, rightBracket);
				
				String functionName;
				long targetOffset = 0;
				Matcher matcher = FUNCTION_JUMP_TARGET.matcher(target);
				
				// For "foo+0x1a" the name is "foo" and the offset is 0x1a = 26. A target without a
				// "+offset" part fails the match, so the whole text becomes the name and the
				// offset stays 0.
				if (matcher.matches()) {
					functionName = matcher.group(1);

					String offsetText = matcher.group(2);
					if (offsetText != null) {
						try {
							targetOffset = Long.valueOf(offsetText, 16);
						} catch (NumberFormatException e) {
							System.out.println("Not parsable for: " + target);
							e.printStackTrace();
						}
					}
				} else {
					functionName = target;
				}
				
				JumpInstruction jumpInstruction = new JumpInstruction(parent);
				jumpInstruction.targetFunctionName = functionName;
				jumpInstruction.targetOffset = targetOffset;
				
				instruction = jumpInstruction;
			}
		}
		
		// Non-jumps, and jumps whose text has no <...> target, become plain instructions.
		if (instruction == null) {
			instruction = new Instruction(parent);
		}
		
		instruction.opcodes = opcodes;
		instruction.instruction = instructionText;
		// The address group is hex text, e.g. "401000" parses to 4198400.
		instruction.address = Long.valueOf(m.group(1), 16);
		
		// The cursor advances only after a match, so a line that does not match stays current for
		// function() to test as the next head.
		next();
		
		return instruction;
	}
	
	private void skipToFirstSection() {
		if (current == null) return;
		// Stops on the first line starting with "Disassembly" and leaves it current for section().
		while (current != null && !current.startsWith("Disassembly")) {
			next();
		}
	}
	
	/**
	 * Blank lines, and the "..." that objdump writes for skipped zero bytes, are skipped
	 * recursively, so current is never one of them; null marks the end of input.
	 */
	public void next() {
		if (pos == result.size()) {
			current = null;
			return;
		}
		
		this.current = result.get(pos++);
		
		if (current.trim().length() == 0 || current.trim().equals("...")) {
			next();
		}
	}
	
	
}
