/* Stand-in for the host platform: the state flags of a data entity (loaded from the database, changed). */
package kd.bos.dataentity.entity;

public class DataEntityState {

	private boolean fromDatabase;
	private boolean dirty;

	public boolean getFromDatabase() {
		return fromDatabase;
	}

	public void setFromDatabase(boolean fromDatabase) {
		this.fromDatabase = fromDatabase;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}
}
