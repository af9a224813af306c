/*
 * Collects resources, deployment fields and option flags through chained calls; deploy then hands
 * the whole builder to the repository service, which reads it back through the getters. The
 * deployment entity is created in the constructor from the current command context, so the builder
 * must be made inside a command. Resources added by text fall back to a separate command when no
 * context is active. Resources keep insertion order, and reusing a name replaces the earlier
 * entry.
 */
package kd.bos.workflow.engine.impl.repository;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.workflow.engine.impl.RepositoryServiceImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DeploymentEntity;
import kd.bos.workflow.engine.repository.Deployment;
import kd.bos.workflow.engine.repository.DeploymentBuilder;

/**
 * 部署构建器：收集要部署的模型资源与部署属性，deploy 时交仓库服务执行部署命令。须在命令中创建。
 */
public class DeploymentBuilderImpl implements DeploymentBuilder {

	/**
	 * Marked transient, so it is skipped if the builder is serialized.
	 */
	protected transient RepositoryServiceImpl repositoryService;
	protected DeploymentEntity deployment;
	protected Map<String, ResourceEntity> resources = new LinkedHashMap<>();
	/**
	 * Filled only by the three-argument addString; resources added from text or bytes have no
	 * model id here.
	 */
	protected Map<String, Long> modelIds = new HashMap<>();
	protected boolean isBpmn20XsdValidationEnabled = true;
	protected boolean isProcessValidationEnabled = true;
	protected boolean isDuplicateFilterEnabled;
	protected Date processDefinitionsActivationDate;
	protected Map<String, Object> deploymentProperties = new HashMap<>();

	public DeploymentBuilderImpl(RepositoryServiceImpl repositoryService) {
		this.repositoryService = repositoryService;
		// Calls the manager on the context directly, so a missing command context fails here,
		// unlike addString, which has a fallback.
		this.deployment = Context.getCommandContext().getDeploymentEntityManager().create();
	}

	@Override
	public DeploymentBuilder addString(String resourceName, String text) {
		CommandContext commandContext = Context.getCommandContext();
		// Outside a command, newResource runs a separate command on the repository service's
		// executor just to create the entity.
		ResourceEntity resource = commandContext != null ? commandContext.getResourceEntityManager().create()
				: newResource();
		resource.setName(resourceName);
		resource.setData(text);
		resources.put(resourceName, resource);
		return this;
	}

	/**
	 * 部署已有的模型资源；resourceId 为资源所属模型的 id。
	 */
	@Override
	public DeploymentBuilder addString(String resourceName, Long resourceId, ResourceEntity resourceEntity) {
		// The given entity is stored as it is; its name and data are not overwritten with
		// resourceName.
		resources.put(resourceName, resourceEntity);
		modelIds.put(resourceName, resourceId);
		return this;
	}

	@Override
	public DeploymentBuilder addBytes(String resourceName, byte[] bytes) {
		// The bytes are always decoded as UTF-8 before being stored as text.
		return addString(resourceName, new String(bytes, StandardCharsets.UTF_8));
	}

	private ResourceEntity newResource() {
		return repositoryService.getCommandExecutor().execute(commandContext -> commandContext.getResourceEntityManager().create());
	}

	@Override
	public DeploymentBuilder disableSchemaValidation() {
		this.isBpmn20XsdValidationEnabled = false;
		return this;
	}

	@Override
	public DeploymentBuilder disableBpmnValidation() {
		this.isProcessValidationEnabled = false;
		return this;
	}

	@Override
	public DeploymentBuilder name(String name) {
		deployment.setName(name);
		return this;
	}

	@Override
	public DeploymentBuilder category(String category) {
		deployment.setCategory(category);
		return this;
	}

	@Override
	public DeploymentBuilder key(String key) {
		deployment.setKey(key);
		return this;
	}

	@Override
	public DeploymentBuilder enableDuplicateFiltering() {
		this.isDuplicateFilterEnabled = true;
		return this;
	}

	@Override
	public DeploymentBuilder activateProcessDefinitionsOn(Date date) {
		this.processDefinitionsActivationDate = date;
		return this;
	}

	@Override
	public void activateProcessDefinitions() {
		// Clearing the date is all this does; unlike the other setters it returns nothing, so it
		// ends a call chain.
		this.processDefinitionsActivationDate = null;
	}

	@Override
	public DeploymentBuilder deploymentProperty(String propertyKey, Object propertyValue) {
		deploymentProperties.put(propertyKey, propertyValue);
		return this;
	}

	@Override
	public Deployment deploy() {
		// Each call deploys the current state of this builder; nothing here resets it afterwards.
		return repositoryService.deploy(this);
	}

	public DeploymentEntity getDeployment() {
		return deployment;
	}

	public Map<String, ResourceEntity> getResources() {
		return resources;
	}

	public Map<String, Long> getModelIds() {
		return modelIds;
	}

	public boolean isBpmn20XsdValidationEnabled() {
		return isBpmn20XsdValidationEnabled;
	}

	public boolean isProcessValidationEnabled() {
		return isProcessValidationEnabled;
	}

	public boolean isDuplicateFilterEnabled() {
		return isDuplicateFilterEnabled;
	}

	public Date getProcessDefinitionsActivationDate() {
		return processDefinitionsActivationDate;
	}

	public Map<String, Object> getDeploymentProperties() {
		return deploymentProperties;
	}

}
