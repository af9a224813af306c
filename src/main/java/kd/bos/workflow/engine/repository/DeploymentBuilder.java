/*
 * A fluent builder for a deployment. Each configuration method returns a DeploymentBuilder, so
 * calls can be chained, and deploy() ends the chain and produces the resulting Deployment.
 * Resources can be added as text, as bytes, or as an id together with a ResourceEntity.
 */
package kd.bos.workflow.engine.repository;

import java.util.Date;

import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;

public interface DeploymentBuilder {

  public abstract DeploymentBuilder addString(String resourceName, String text);

  public abstract DeploymentBuilder addString(String resourceName, Long resourceId, ResourceEntity resourceEntity);

  public abstract DeploymentBuilder addBytes(String resourceName, byte[] bytes);

  public abstract DeploymentBuilder disableSchemaValidation();

  public abstract DeploymentBuilder disableBpmnValidation();

  public abstract DeploymentBuilder name(String name);

  public abstract DeploymentBuilder category(String category);

  public abstract DeploymentBuilder key(String key);

  public abstract DeploymentBuilder enableDuplicateFiltering();

  /**
   * This setter takes a date. activateProcessDefinitions() below takes no date, returns nothing
   * and so sits outside the chain.
   */
  public abstract DeploymentBuilder activateProcessDefinitionsOn(Date date);

  public abstract DeploymentBuilder deploymentProperty(String key, Object value);

  public abstract Deployment deploy();

  public abstract void activateProcessDefinitions();

}
