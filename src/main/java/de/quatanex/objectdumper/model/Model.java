package de.quatanex.objectdumper.model;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreeNode;

/**
 * The parsed dump and the root of the outline tree; its children are the sections.
 */
public class Model extends ParentNode {

	public List<Section> sections = new ArrayList<>();

	/**
	 * Shows only the functions whose names contain the keyword; an empty keyword shows all again.
	 */
	public void filter(String keyword) {
		// Each section keeps all its functions; only the list the outline shows changes.
		for (Section s : sections) {
			s.filter(keyword);
		}
	}

	@Override
	protected List<Section> childList() {
		return sections;
	}

	@Override
	public TreeNode getParent() {
		// The model is the root, so it has no parent.
		return null;
	}

}
