package de.quatanex.objectdumper.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.tree.TreeNode;

/**
 * A section of the dump; in the outline its children are the functions that the filter shows.
 */
public class Section extends ParentNode {

	public String name;
	public Model model;
	public Map<String, Function> functionMap = new HashMap<>();

	private List<Function> functions = new ArrayList<>();
	private List<Function> shownFunctions = new ArrayList<>();

	/**
	 * A function is shown until the next filter call. A repeated name replaces the map entry, but
	 * both lists keep both functions.
	 */
	public void addFunction(String name, Function function) {
		functionMap.put(name, function);
		functions.add(function);
		shownFunctions.add(function);
	}

	/**
	 * All functions of the section, whatever the filter shows.
	 */
	public List<Function> getFunctions() {
		return functions;
	}

	void filter(String keyword) {
		// The match is case sensitive. An empty keyword is contained in every name and so shows
		// all.
		shownFunctions.clear();
		for (Function f : functions) {
			if (f.name.contains(keyword)) {
				shownFunctions.add(f);
			}
		}
	}

	@Override
	protected List<Function> childList() {
		// The outline sees only the shown functions; getFunctions gives all.
		return shownFunctions;
	}

	@Override
	public TreeNode getParent() {
		return model;
	}

	@Override
	public String toString() {
		return name;
	}

}
