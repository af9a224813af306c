/*
 * A mutable model record in which most properties pair a getter with a setter. Name has only
 * setName, and category is set with setCategory and read back as a Long through getCategory_2.
 * hasBPMNXMLID and hasPNGID report whether those ids are present, and the deployment id is held as
 * a Long.
 */
package kd.bos.workflow.engine.repository;

import java.util.Date;

public interface Model {

  public abstract Long getId();

  public abstract void setName(String name);

  public abstract String getKey();

  public abstract void setKey(String key);

  public abstract Long getCategory_2();

  public abstract void setCategory(Long category);

  public abstract Date getCreateDate();

  public abstract Date getModifyDate();

  public abstract String getVersion();

  public abstract void setVersion(String version);

  public abstract Long getDeploymentId();

  public abstract void setDeploymentId(Long deploymentId);

  public boolean hasBPMNXMLID();

  public boolean hasPNGID();

  public void setParentprocid(Long parentprocid);

  public Long getParentprocid();
}
