/*
 * Declares the accessors of a workflow process event record: event number, localized name and
 * description, an enable flag held as a String, an int unique number, and its list of
 * ProcessEventEntryEntity rows.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface ProcessEventEntity extends Entity {

	void setEventNumber(String eventNumber);

	String getEventNumber();

	void setEventName(ILocaleString eventName);

	ILocaleString getEventName();

	void setEventDesc(ILocaleString eventDesc);

	ILocaleString getEventDesc();

	String getEnable();

	void setEnable(String enable);
	
	int getUniqueNumber();
	
	void setUniqueNumber(int uniqueNumber);

	List<ProcessEventEntryEntity> getEntryentity();

	void setEntryentity(List<ProcessEventEntryEntity> entryentity);
}
