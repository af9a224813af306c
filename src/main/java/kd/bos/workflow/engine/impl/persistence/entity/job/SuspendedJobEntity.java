/*
 * Contract for a job entity that carries an active flag stored under "active".
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

public interface SuspendedJobEntity extends AbstractWfJobEntity {

	String ACTIVE = "active";
	
    public void setActive(boolean active);

    public boolean isActive();
}
