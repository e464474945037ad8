/*
 * Models a time-stamped domain entry that absorbs other entries with the same domain suffix whose
 * times are within 120000 of its own. getSuffix caches suffixOf(getDomain()). addIfPossible checks
 * both conditions and, when they hold, inserts the entry into elements in ascending id order.
 */
package com.calrilor.safernet.wr;

import com.calrilor.safernet.tools.Utils;

import java.util.LinkedList;
import java.util.List;

public abstract class Node {
	public List<Node> elements = new LinkedList<Node>();
	private String suffix;

	public abstract String getDomain();
	public abstract long getDateTime();
	public abstract String getDateTimeAsString();
	public abstract long getId();
	public abstract void swap(Node node);
	
	public String getSuffix() {
		if(suffix == null)
			suffix = suffixOf(getDomain());
		return suffix;
	}
	
	/**
	 * Takes labels from the right up to and including the first one longer than three characters,
	 * so mail.google.com gives google.com. For a.b.co the result equals the domain, so the last
	 * two labels, b.co, are used; a single label is returned unchanged.
	 */
	private String suffixOf(String domain) {
		String[] labels = domain.split("\\.");
		String res = "";
		for (int i = labels.length -1; i > -1; i--) {
			res = labels[i]+"."+res;
			if(labels[i].length() > 3)
				break;
		}
		res = res.substring(0,res.lastIndexOf("."));
		if(res.equals(domain) && labels.length > 1)
			res = labels[labels.length-2]+"."+labels[labels.length-1];
		return res;
	}
	
	private void checkSwap(Node n) {
		if(getId() > n.getId()){
			swap(n);
		}
	}

	/**
	 * An entry whose id is already present is ignored; after an insertion, swap(n) is called when
	 * this node's id is larger than n's.
	 */
	private void addToChildren(Node n) {
		int p = 0;
		for (Node node : elements) {
			if(node.getId() > n.getId()){
				elements.add(p, n);
				checkSwap(n);
				return;
			} else if(node.getId() == n.getId())
				return;
			else
				p++;
		}
		// at the end
		elements.add(n);
		checkSwap(n);
	}
	
	public boolean addIfPossible(Node n) throws Exception
	{
		long t1 = getDateTime();
		long t2 = n.getDateTime();
		long dt = t2 - t1;
		String s = suffixOf(n.getDomain());
		if(s.equals("google.com"))
			Utils.log("L: "+n.getDomain()+","+n.getDateTimeAsString()+","+n.getDateTime()+"<=>"+getDomain()+","+getDateTimeAsString()+","+getDateTime()+" = "+dt);
		if(Math.abs(dt) > 2*60*1000) 
			return false;
		else {
			n.getDomain();
			if(s.equals(getSuffix())) {
				addToChildren(n);
				return true;
			} else 
				return false;
		}
	}
}
