/*
 * Classifies an instruction mnemonic as a call or jump by its prefix.
 */
package de.quatanex.objectdumper.util;

public class X86 {
    public static boolean isJumpingInstruction(String inst) {
        if(inst.startsWith("call") || inst.startsWith("j"))
            return true;
        return false;
    }
}
