/*
 * Marker interface adding no members to AbstractJobEntity.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

public abstract interface AbstractWfJobEntity
  extends AbstractJobEntity
{}
