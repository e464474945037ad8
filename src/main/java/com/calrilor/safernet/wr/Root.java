package com.calrilor.safernet.wr;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * nnn holds suffixes in first-seen order. nodes maps each suffix to its groups.
 */
public class Root <T extends Node> {
	public List<String> nnn = new LinkedList<String>();
	public Map<String, List<T>> nodes = new HashMap<String, List<T>>();
	
	/**
	 * i indexes nnn. Removes the suffix and all its nodes.
	 */
	public void rm(int i) {
        String n;
        n = nnn.remove(i);
		nodes.remove(n);
	}
	
	public void add(T node) throws Exception {
		
		
		String k = node.getSuffix();
		List<T> l = nodes.get(k);
		
        if (l == null) {
            nnn.add(k);
            l = new LinkedList<>();
            l.add(node);
            nodes.put(k, l);
        } else {
            // Joins the first group that accepts it, or else starts a new group.
            for (T n : l) {
                if (n.addIfPossible(node))
                    return;
            }
            l.add(node);
		}
	}
	
	public void fill(List<T> result) {
		result.clear();
		for (String suffix: nnn) {
			for (T node : nodes.get(suffix)) {
				boolean added = false;
				int pos = 0;
				// Inserts before the first smaller id, so ids descend. An equal id goes after the
				// existing ones.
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
		for (String suffix: nnn) {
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
