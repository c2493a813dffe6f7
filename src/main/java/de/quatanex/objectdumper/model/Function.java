package de.quatanex.objectdumper.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.TreeNode;

/**
 * A function of a section, a leaf of the outline; its span runs from its lowest to its highest
 * instruction address and stays null while it has no instructions.
 */
public class Function implements TreeNode {

	public String name;
	public Section section;
	public List<Instruction> instructions = new ArrayList<>();
	/**
	 * Both stay null until the function has an instruction. spanEnd is the last instruction's
	 * address, not the end of its bytes.
	 */
	public Long spanStart;
	public Long spanEnd;

	@Override
	public TreeNode getChildAt(int childIndex) {
		// A leaf has no children, so every index is out of range.
		throw new IndexOutOfBoundsException(childIndex);
	}

	@Override
	public int getChildCount() {
		return 0;
	}

	@Override
	public TreeNode getParent() {
		return section;
	}

	@Override
	public int getIndex(TreeNode node) {
		// Returns -1 for every node, as a leaf contains none.
		return -1;
	}

	@Override
	public boolean getAllowsChildren() {
		return false;
	}

	@Override
	public boolean isLeaf() {
		return true;
	}

	@Override
	public Enumeration<? extends TreeNode> children() {
		return Collections.emptyEnumeration();
	}

	@Override
	public String toString() {
		return name;
	}

}
