/*
 * Declares storage operations for dead-letter jobs beyond the generic EntityManager: creation from
 * a String argument, lookups by execution or process instance, and checks for running dead-letter
 * jobs.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public abstract interface DeadLetterJobEntityManager
  extends EntityManager<DeadLetterJobEntity>
{
  public abstract DeadLetterJobEntity create(String paramString);
  
  public abstract List<DeadLetterJobEntity> findJobsByExecutionId(Long paramLong);
  
  public abstract List<DeadLetterJobEntity> findJobsByProcessInstanceId(Long paramLong);
  
  public abstract boolean existRunningDeadLetterJob(Long paramLong);
  
  public abstract List<DeadLetterJobEntity> findRunningJobsByProcessInstanceId(Long paramLong);
}
