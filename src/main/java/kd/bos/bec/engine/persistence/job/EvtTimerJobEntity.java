/*
 * Adds lock-owner and lock-expiration accessors to the base event job contract for timer jobs.
 */
package kd.bos.bec.engine.persistence.job;

import java.util.Date;

public interface EvtTimerJobEntity extends AbstractEvtJobEntity {

    String getLockOwnerId();

    void setLockOwnerId(String lockOwnerId);

    Date getLockExpirationTime();

    void setLockExpirationTime(Date lockExpirationTime);

}
