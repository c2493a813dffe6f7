package de.quatanex.objectdumper.model;

/**
 * One line of a function's listing.
 */
public class Instruction {

	public Function function;
	public long address;
	/**
	 * Opcode bytes as text, for example "48 83 ec 18". A line of only bytes has an empty
	 * instruction.
	 */
	public String opcodes;
	public String instruction;

	public Instruction(Function parent) {
		this.function = parent;
	}

}
