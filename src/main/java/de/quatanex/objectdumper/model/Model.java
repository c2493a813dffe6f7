package de.quatanex.objectdumper.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.TreeNode;

/**
 * The parsed dump and the root of the outline tree; its children are the sections.
 */
public class Model implements TreeNode {

	public List<Section> sections = new ArrayList<>();

	/**
	 * Shows only the functions whose names contain the keyword; an empty keyword shows all again.
	 */
	public void filter(String keyword) {
		for (Section s : sections) {
			s.filter(keyword);
		}
	}

	@Override
	public TreeNode getChildAt(int childIndex) {
		return sections.get(childIndex);
	}

	@Override
	public int getChildCount() {
		return sections.size();
	}

	@Override
	public TreeNode getParent() {
		return null;
	}

	@Override
	public int getIndex(TreeNode node) {
		return sections.indexOf(node);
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
		return Collections.enumeration(sections);
	}

}
