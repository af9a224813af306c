/*
 * Represents a failed job as a dead-letter job record with its timer-only fields pinned. Repeat
 * always reads "0", source job id reads 0 and due date reads null, and their setters discard
 * whatever they are given. It adds an occurrence time, kept in the backing dynamic object and
 * copied into the persistent-state map alongside the inherited entries.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

public class FailedJobEntityImpl extends DeadLetterJobEntityImpl implements FailedJobEntity {

	private static final long serialVersionUID = -7635024698703577751L;

	public FailedJobEntityImpl() {
	}

	public FailedJobEntityImpl(DynamicObject dynamicObject) {
		super(dynamicObject);
	}

	@Override
	public String toString() {
		return "FailedJobEntityImpl [id=" + this.getId() + "]";
	}

	@Override
	public void setElementName(ILocaleString elementName) {
		this.dynamicObject.set("elementName", elementName);
	}

	@Override
	public String getRepeat() {
		return "0";
	}

	@Override
	public void setRepeat(String repeat) {
	}

	@Override
	public long getSrcJobId() {
		return 0L;
	}

	@Override
	public void setSrcJobId(long srcJobId) {
	}

	@Override
	public void setDuedate(Date duedate) {
	}

	@Override
	public Date getDuedate() {
		return null;
	}

	@SimplePropertyAttribute(name = OCCURRENCETIME)
	@Override
	public Date getOccurrenceTime() {
		return this.dynamicObject.getDate(OCCURRENCETIME);
	}

	@Override
	public void setOccurrenceTime(Date occurrenceTime) {
		this.dynamicObject.set(OCCURRENCETIME, occurrenceTime);
	}

	@Override
	public Object getPersistentState() {
		// The cast relies on the parent returning a Map, which is extended in place with the
		// occurrence time and then returned.
		Map<String, Object> persistentState = (Map) super.getPersistentState();
		persistentState.put(OCCURRENCETIME, this.getOccurrenceTime());
		return persistentState;
	}

}
