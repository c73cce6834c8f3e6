/*
 * Pairs an archive tree node with an icon and a checked flag for list display, sorting by the
 * node's entry string.
 */
package norvania.rarzip7ziptar.model;

public class EntryInfo implements Comparable<EntryInfo>{
	public EntryNode entry;
	public String icon;
	public boolean isChecked;
	
	public EntryInfo(){
		
	}
	
	public EntryInfo(String icon, EntryNode entry)
	{
		this.icon = icon;
		this.entry = entry;
	}
	/**
	 * Orders by the raw entry string, so the sort is case-sensitive; a null node or null entry
	 * string throws.
	 */
	@Override
	public int compareTo(EntryInfo another) {
		return entry.entry.compareTo(another.entry.entry);
	}
}
