/*
 * Groups nodes by domain suffix, then into clusters through Node.addIfPossible, and flattens the
 * group heads into a list ordered by id. add and rm keep suffixes and nodes in step, because fill
 * and getNodes look up every listed suffix.
 */
package com.calrilor.safernet.wr;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * suffixes holds the domain suffixes in first-seen order. nodes maps each suffix to its groups.
 */
public class Root <T extends Node> {
	public List<String> suffixes = new LinkedList<String>();
	public Map<String, List<T>> nodes = new HashMap<String, List<T>>();
	
	/**
	 * i indexes suffixes. Removes the suffix and all its nodes.
	 */
	public void rm(int i) {
        String suffix = suffixes.remove(i);
		nodes.remove(suffix);
	}
	
	/**
	 * A new suffix starts its own group list. Otherwise the node is offered to each group in turn:
	 * the first that accepts it absorbs it, and if none does it becomes a new group.
	 */
	public void add(T node) throws Exception {
		
		
		String suffix = node.getSuffix();
		List<T> groups = nodes.get(suffix);
		
        if (groups == null) {
            suffixes.add(suffix);
            groups = new LinkedList<>();
            groups.add(node);
            nodes.put(suffix, groups);
        } else {
            for (T group : groups) {
                if (group.addIfPossible(node))
                    return;
            }
            groups.add(node);
		}
	}
	
	/**
	 * Insertion sort, descending by id, over the group heads only, without their elements: ids 5,
	 * 9, 7 give [9, 7, 5], and equal ids keep arrival order. The caller's list is cleared first
	 * and then reused.
	 */
	public void fill(List<T> result) {
		result.clear();
		for (String suffix: suffixes) {
			for (T node : nodes.get(suffix)) {
				boolean added = false;
				int pos = 0;
				for (T oldNode : result) {
					if (oldNode.getId() < node.getId()) {
						result.add(pos,node);
						added = true;
						break;
					}
					pos++;
				}
				if(!added)
					result.add(node);
			}
		}
	}
	
	public List<T> getNodes() {
		List<T> result = new LinkedList<T>();
		for (String suffix: suffixes) {
			for (T node : nodes.get(suffix)) {
				boolean added = false;
				int pos = 0;
				for (T oldNode : result) {
					if (oldNode.getId() < node.getId()) {
						result.add(pos,node);
						added = true;
						break;
					}
					pos++;
				}
				if(!added)
					result.add(node);
			}
		}
		return result;
	}
}
