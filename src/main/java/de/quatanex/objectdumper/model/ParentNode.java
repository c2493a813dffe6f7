/*
 * Answers each TreeNode child query from the list that a subclass's childList returns, asked
 * afresh on every call, so the tree sees that list's current contents; such a node is never a leaf
 * and always allows children, even with an empty list.
 */
package de.quatanex.objectdumper.model;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.TreeNode;

/**
 * An outline node whose children are the nodes of a list.
 */
abstract class ParentNode implements TreeNode {

	/**
	 * Section returns its filtered list here, so a filter changes the children without rebuilding
	 * any node.
	 */
	protected abstract List<? extends TreeNode> childList();

	@Override
	public TreeNode getChildAt(int childIndex) {
		return childList().get(childIndex);
	}

	@Override
	public int getChildCount() {
		return childList().size();
	}

	@Override
	public int getIndex(TreeNode node) {
		return childList().indexOf(node);
	}

	@Override
	public boolean getAllowsChildren() {
		return true;
	}

	@Override
	public boolean isLeaf() {
		return false;
	}

	@Override
	public Enumeration<? extends TreeNode> children() {
		return Collections.enumeration(childList());
	}

}
