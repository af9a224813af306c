/*
 * Extends Entity and redeclares getId, getCategory, getName and getDescription from it, returning
 * name and description as ILocaleString rather than plain strings. The remaining members are
 * read-only accessors for key, version, resource, deployment, graph name, suspension and engine
 * version. Operation is the only property with a setter.
 */
package kd.bos.workflow.engine.repository;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface ProcessDefinition extends Entity {


  @Override
  public abstract Long getId();

  @Override
  public abstract String getCategory();

  @Override
  public abstract ILocaleString getName();

  public abstract String getKey();

  @Override
  public abstract ILocaleString getDescription();

  public abstract String getVersion();

  public abstract Long getResourceId();

  public abstract Long getDeploymentId();

  public abstract String getGraphName();

  public abstract Boolean isSuspended();
  
  public abstract String getEngineVersion();

  public abstract String getOperation();

  public abstract void setOperation(String operation);
}
