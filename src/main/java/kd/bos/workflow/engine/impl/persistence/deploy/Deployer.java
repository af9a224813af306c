/*
 * Single-method contract that turns a deployment entity plus named parameters into a list of
 * process-definition cache entries.
 */
package kd.bos.workflow.engine.impl.persistence.deploy;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.entity.management.DeploymentEntity;

/**
 * 流程部署器
 */
@FunctionalInterface
public interface Deployer {

  List<ProcessDefinitionCacheEntry> deploy(DeploymentEntity deployEntity, Map<String, Object> params);

}
