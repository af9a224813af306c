/*
 * Read-only view of a deployment: id, deployment time, category, key and a name read through
 * getName_2.
 */
package kd.bos.workflow.engine.repository;

import java.util.Date;

public interface Deployment {

  public abstract Long getId();
  
  public abstract String getName_2();

  public abstract Date getDeploymentTime();

  public abstract String getCategory();

  public abstract String getKey();

}
