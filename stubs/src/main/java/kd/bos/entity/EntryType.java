/* Stand-in for the host platform: the type of an entry (a child table of rows) of an entity. */
package kd.bos.entity;

public class EntryType extends EntityType {

	public EntryType() {
	}

	public EntryType(String name) {
		super(name);
	}
}
