/*
 * Checks DumpParser against a trimmed dump file and one inline listing: the outline of sections
 * and functions with its parent and child links, each instruction's address, bytes, text and
 * owning function, the targets read from calls and jumps, and the filter. The file is parsed into
 * a fresh model before each test, so a filter set in one test does not reach another.
 */
package de.quatanex.objectdumper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import de.quatanex.objectdumper.model.Function;
import de.quatanex.objectdumper.model.Instruction;
import de.quatanex.objectdumper.model.JumpInstruction;
import de.quatanex.objectdumper.model.Model;
import de.quatanex.objectdumper.model.Section;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Parses objdump text trimmed from the demo's dump: .init, then .text in two parts, as the output
 * of two files gives it.
 */
class DumpParserTest {

	Model model;
	Section text;

	@BeforeEach
	void parse() throws Exception {
		// The path is relative to the working directory, so the tests must run from the project
		// root.
		model = new DumpParser(Files.readAllLines(Path.of("src/test/resources/demo-trimmed.dump"))).model();
		// Index 0 is .init, index 1 is .text.
		text = model.sections.get(1);
	}

	@Test
	void sectionsAndFunctionsFormTheOutlineTree() {
		assertEquals(2, model.sections.size());
		assertEquals(".init", model.sections.get(0).toString());
		// Functions keep the order in which the dump lists them.
		assertEquals("[_start, square, sum_squares, check]", text.getFunctions().toString());
		Function check = text.functionMap.get("check");
		assertSame(text, check.getParent());
		assertSame(model, text.getParent());
		assertSame(text, model.getChildAt(1));
		// The index is taken among the shown children, all four here since no filter is set.
		assertEquals(3, text.getIndex(check));
	}

	@Test
	void instructionsKeepAddressBytesAndTextAndSpanTheFunction() {
		Function sumSquares = text.functionMap.get("sum_squares");
		assertEquals(0x1168, sumSquares.spanStart);
		assertEquals(0x11a0, sumSquares.spanEnd);
		Instruction sub = sumSquares.instructions.get(2);
		assertEquals(0x116c, sub.address);
		// Opcode bytes are kept as the dump writes them, hex pairs separated by spaces.
		assertEquals("48 83 ec 18", sub.opcodes);
		assertEquals("sub    rsp,0x18", sub.instruction);
		assertSame(sumSquares, sub.function);

		// a line of bytes only continues the instruction before it
		Instruction continuation = text.functionMap.get("_start").instructions.get(6);
		assertEquals(0x1099, continuation.address);
		// The continuation is still its own Instruction, with its own address and empty text.
		assertEquals("", continuation.instruction);
	}

	@Test
	void callsAndJumpsNameTheirTargetFunctionAndOffset() {
		Function sumSquares = text.functionMap.get("sum_squares");
		// The cast throws ClassCastException if the parser made a plain Instruction, so it checks
		// the type as well.
		JumpInstruction call = (JumpInstruction) sumSquares.instructions.get(9);
		assertEquals("square", call.targetFunctionName);
		assertEquals(0, call.targetOffset);
		JumpInstruction jl = (JumpInstruction) sumSquares.instructions.get(14);
		assertEquals("sum_squares", jl.targetFunctionName);
		// The offset is read as hex: 0x1b, that is 27, past sum_squares at 0x1168 gives 0x1183,
		// the line ListingTest expects this jump to reach.
		assertEquals(0x1b, jl.targetOffset);

		JumpInstruction indirect = (JumpInstruction) text.functionMap.get("_start").instructions.get(3);
		// The whole symbol is kept, including the version after @.
		assertEquals("__libc_start_main@GLIBC_2.34", indirect.targetFunctionName);
		// a call through a register names no target
		assertFalse(model.sections.get(0).functionMap.get("_init").instructions.get(4) instanceof JumpInstruction);
	}

	@Test
	void aJumpWithOneAngleBracketAndSkippedZerosKeepTheRestOfTheDump() {
		// An inline listing covers two cases: a target missing its closing > and lines of dots
		// that stand for skipped zero bytes, one of them forming the whole body of check.
		Section zeros = new DumpParser(List.of("Disassembly of section .text:",
				"0000000000001168 <sum_squares>:",
				"    1181:\teb 11                \tjmp    1194 <sum_squares+0x2c",
				"\t...",
				"    1194:\t8b 45 f8             \tmov    eax,DWORD PTR [rbp-0x8]",
				"00000000000011a1 <check>:",
				"\t...",
				"00000000000011cd <main>:",
				"    11cd:\t55                   \tpush   rbp")).model().sections.get(0);
		// check, whose body is only the skipped-bytes line, still becomes a function, and main
		// after it is still read.
		assertEquals("[sum_squares, check, main]", zeros.getFunctions().toString());
		Function sumSquares = zeros.functionMap.get("sum_squares");
		// Without the closing > the jump is kept as a plain Instruction.
		assertFalse(sumSquares.instructions.get(0) instanceof JumpInstruction);
		// The skipped-bytes line adds no instruction, so the span ends at the mov at 0x1194.
		assertEquals(0x1194, sumSquares.spanEnd);
	}

	@Test
	void filterShowsMatchingFunctionsAndKeepsAll() {
		model.filter("sq");
		// children() lists only the shown functions, here the two whose names contain sq.
		assertEquals("[square, sum_squares]", Collections.list(text.children()).toString());
		// No .init function name contains sq, so that section shows none.
		assertEquals(0, model.sections.get(0).getChildCount());
		assertEquals(4, text.getFunctions().size());
		// Every string contains the empty string, so all four functions show again.
		model.filter("");
		assertEquals(4, text.getChildCount());
	}

}
