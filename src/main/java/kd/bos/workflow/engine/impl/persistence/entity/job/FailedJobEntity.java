/*
 * Contract for a failed job: a dead-letter job plus an occurrence time, stored under the
 * OCCURRENCETIME key.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;

public interface FailedJobEntity extends DeadLetterJobEntity {

	String OCCURRENCETIME = "occurrencetime";

	@Override
	void setElementName(ILocaleString elementName);

	Date getOccurrenceTime();

	void setOccurrenceTime(Date occurrenceTime);
}
