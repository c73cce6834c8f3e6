/*
 * Wraps an EntryNode with an icon string and a checked flag, and orders wrappers by the node's
 * entry string.
 */
package com.belnorex.model;

public class EntryInfo implements Comparable<EntryInfo> {
	public EntryNode entry;
	public String icon;
	public boolean isChecked;

	public EntryInfo() { }

	public EntryInfo(String icon, EntryNode entry) {
		this.icon = icon;
		this.entry = entry;
	}

	@Override
	public int compareTo(EntryInfo another) {
		return this.entry.entry.compareTo(another.entry.entry);
	}
}
