package de.quatanex.objectdumper.model;

/**
 * A call or jump whose target objdump names as a function and an offset into it.
 */
public class JumpInstruction extends Instruction {

	public String targetFunctionName;
	/**
	 * Offset into the target function, for example 0x1b for <sum_squares+0x1b>. It is 0 when the
	 * target names no offset.
	 */
	public long targetOffset;

	public JumpInstruction(Function parent) {
		super(parent);
	}

}
