/*
 * Runs a list of deployers over a deployment and keeps the process definitions they produce in a
 * cache keyed by definition id. Lookups by id try the cache first and then the database. Lookups
 * by key always ask the database for the latest version. In both cases, a definition missing from
 * the cache goes to resolveProcessDefinition, which reloads its deployment and deploys it again so
 * that the deployers rebuild and cache the entry. The cache, deployer list and configuration are
 * injected through setters and must be set before any call.
 */
package kd.bos.workflow.engine.impl.persistence.deploy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.DeploymentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.repository.ProcessDefinition;
import kd.bos.workflow.exception.WFObjectNotFoundException;

/**
 * 部署管理：调用各部署器部署，并维护已部署流程定义的缓存；缓存中没有的流程定义按其部署重新部署后放入缓存
 */
public class DeploymentManager {

	protected DeploymentCache<ProcessDefinitionCacheEntry> processDefinitionCache;
	protected List<Deployer> deployers;
	protected ProcessEngineConfigurationImpl processEngineConfiguration;

	/**
	 * 依次调用各部署器，把产生的流程定义放入缓存
	 */
	public List<ProcessDefinitionCacheEntry> deploy(DeploymentEntity deployment, Map<String, Object> deploymentSettings) {
		List<ProcessDefinitionCacheEntry> entries = new ArrayList<ProcessDefinitionCacheEntry>();
		// Deployers run in list order and a null result is skipped; each returned entry is offered
		// to the cache before being added to the result.
		for (Deployer deployer : deployers) {
			List<ProcessDefinitionCacheEntry> deployed = deployer.deploy(deployment, deploymentSettings);
			if (deployed != null) {
				for (ProcessDefinitionCacheEntry entry : deployed) {
					addToCache(entry);
				}
				entries.addAll(deployed);
			}
		}
		return entries;
	}

	protected void addToCache(ProcessDefinitionCacheEntry entry) {
		ProcessDefinition processDefinition = entry.getProcessDefinition();
		// Entries without a definition or id are left out of the cache but are still returned by
		// deploy.
		if (processDefinition != null && processDefinition.getId() != null) {
			// The cache version is the modify date as a millisecond string; for example, a modify
			// date at 1500 ms gives "1500". Definitions that are not a ProcessDefinitionEntity, or
			// that have no modify date, get null.
			String lastUpdateTime = processDefinition instanceof ProcessDefinitionEntity
					&& ((ProcessDefinitionEntity) processDefinition).getModifyDate() != null
							? String.valueOf(((ProcessDefinitionEntity) processDefinition).getModifyDate().getTime())
							: null;
			processDefinitionCache.add(processDefinition.getId(), entry, lastUpdateTime);
		}
	}

	public ProcessDefinition findDeployedProcessDefinitionById(Long processDefinitionId) {
		if (processDefinitionId == null) {
			throw new WFObjectNotFoundException("Invalid process definition id : null", ProcessDefinition.class);
		}
		ProcessDefinitionCacheEntry cacheEntry = processDefinitionCache.get(processDefinitionId);
		ProcessDefinition processDefinition = cacheEntry != null ? cacheEntry.getProcessDefinition() : null;
		// On a cache miss, or when the entry holds no definition, the row is loaded from the
		// database and its cache entry is rebuilt through resolveProcessDefinition.
		if (processDefinition == null) {
			processDefinition = processEngineConfiguration.getProcessDefinitionEntityManager().findById(processDefinitionId);
			if (processDefinition == null) {
				throw new WFObjectNotFoundException("no deployed process definition found with id '" + processDefinitionId + "'",
						ProcessDefinition.class);
			}
			processDefinition = resolveProcessDefinition(processDefinition).getProcessDefinition();
		}
		return processDefinition;
	}

	public ProcessDefinition findDeployedLatestProcessDefinitionByKey(String processDefinitionKey) {
		// There is no cache check here: the latest version is always read from the database, so a
		// newly deployed version is found. Its cached entry is then returned or built.
		ProcessDefinition processDefinition = processEngineConfiguration.getProcessDefinitionEntityManager()
				.findLatestProcessDefinitionByKey(processDefinitionKey);
		if (processDefinition == null) {
			throw new WFObjectNotFoundException("no processes deployed with key '" + processDefinitionKey + "'",
					ProcessDefinition.class);
		}
		return resolveProcessDefinition(processDefinition).getProcessDefinition();
	}

	/**
	 * 取流程定义的缓存项；不在缓存中时重新部署其所在的部署
	 */
	public ProcessDefinitionCacheEntry resolveProcessDefinition(ProcessDefinition processDefinition) {
		Long processDefinitionId = processDefinition.getId();
		ProcessDefinitionCacheEntry cachedProcessDefinition = processDefinitionCache.get(processDefinitionId);
		if (cachedProcessDefinition == null) {
			DeploymentEntity deployment = processEngineConfiguration.getDeploymentEntityManager()
					.findById(processDefinition.getDeploymentId());
			if (deployment == null) {
				throw new WFObjectNotFoundException("no deployment found for process definition '" + processDefinitionId + "'",
						ProcessDefinition.class);
			}
			// Marks the stored deployment as not new before handing it to the deployers again.
			deployment.setNew(false);
			Map<String, Object> deploymentSettings = new HashMap<String, Object>(2);
			deploymentSettings.put("processDefinitionId", processDefinitionId);
			List<ProcessDefinitionCacheEntry> entries = deploy(deployment, deploymentSettings);
			// The cache is checked again after deploying. If the entry was not kept there, the
			// returned entries are searched instead, and with several matches the last one wins
			// because the loop does not stop.
			cachedProcessDefinition = processDefinitionCache.get(processDefinitionId);
			if (cachedProcessDefinition == null) {
				for (ProcessDefinitionCacheEntry entry : entries) {
					if (entry.getProcessDefinition() != null && processDefinitionId.equals(entry.getProcessDefinition().getId())) {
						cachedProcessDefinition = entry;
					}
				}
			}
			if (cachedProcessDefinition == null) {
				throw new WFObjectNotFoundException("deployment '" + deployment.getId() + "' didn't put process definition '"
						+ processDefinitionId + "' in the cache", ProcessDefinition.class);
			}
		}
		return cachedProcessDefinition;
	}

	public DeploymentCache<ProcessDefinitionCacheEntry> getProcessDefinitionCache() {
		return processDefinitionCache;
	}

	public void setProcessDefinitionCache(DeploymentCache<ProcessDefinitionCacheEntry> processDefinitionCache) {
		this.processDefinitionCache = processDefinitionCache;
	}

	public List<Deployer> getDeployers() {
		return deployers;
	}

	public void setDeployers(List<Deployer> deployers) {
		this.deployers = deployers;
	}

	public ProcessEngineConfigurationImpl getProcessEngineConfiguration() {
		return processEngineConfiguration;
	}

	public void setProcessEngineConfiguration(ProcessEngineConfigurationImpl processEngineConfiguration) {
		this.processEngineConfiguration = processEngineConfiguration;
	}
}
