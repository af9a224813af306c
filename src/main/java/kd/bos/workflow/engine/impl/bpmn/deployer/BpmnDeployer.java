/*
 * Turns a deployment into process definition cache entries, in one of two modes chosen by
 * deployment.isNew(). For a new deployment, deploy reads the resource and model-id maps from
 * params and hands each resource to deployNewResource. That method stores the resource, parses and
 * optionally validates the model, and inserts a definition at the next version for its key. It
 * then writes start configurations, one info row per watched entity operation, a default scheme
 * and its process info. An existing deployment only reloads one definition and its resource and
 * parses them. Both modes parse through parse(String), and all persistence goes through the
 * running command's CommandContext.
 */
package kd.bos.workflow.engine.impl.bpmn.deployer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.parser.BpmnParser;
import kd.bos.workflow.engine.impl.cmd.DeploymentSettings;
import kd.bos.workflow.engine.impl.cmd.management.InitProcessInfoEntityCmd;
import kd.bos.workflow.engine.impl.cmd.management.scheme.CreateDynamicConfigSchemeCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.deploy.Deployer;
import kd.bos.workflow.engine.impl.persistence.deploy.ProcessDefinitionCacheEntry;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DeploymentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionInfoEntityImpl;
import kd.bos.workflow.engine.impl.util.DynamicProcessDefinitionHelper;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.validator.impl.BpmnModelValidator;

/**
 * 流程模型部署器。新部署：为部署中的每个模型资源建流程定义（版本为同一流程标识最新版本的下一个）、流程启动配置，并记下流程关注的实体操作；
 * 已有部署（缓存失效后重新部署）：读出流程定义的模型资源。两种情况都解析模型、设置节点行为，返回缓存项。
 */
public class BpmnDeployer implements Deployer {

	private static final Log logger = LogFactory.getLog(BpmnDeployer.class);

	/** 部署设置中的资源：资源名 -> 资源 */
	public static final String RESOURCES = "resources";
	/** 部署设置中资源所属的模型：资源名 -> 模型 id */
	public static final String MODELIDS = "modelIds";
	/**
	 * Params key for a redeploy: the Long id of the definition to reload. When it is absent, the
	 * deployment's latest definition is used.
	 */
	public static final String PROCESSDEFINITIONID = "processDefinitionId";

	/**
	 * Supplies a fresh parse for each call of parse(BpmnModel).
	 */
	protected BpmnParser bpmnParser;

	public BpmnDeployer(BpmnParser bpmnParser) {
		this.bpmnParser = bpmnParser;
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<ProcessDefinitionCacheEntry> deploy(DeploymentEntity deployment, Map<String, Object> params) {
		List<ProcessDefinitionCacheEntry> entries = new ArrayList<ProcessDefinitionCacheEntry>();
		CommandContext commandContext = Context.getCommandContext();
		if (deployment.isNew()) {
			Map<String, ResourceEntity> resources = params == null ? null : (Map<String, ResourceEntity>) params.get(RESOURCES);
			Map<String, Long> modelIds = params == null ? null : (Map<String, Long>) params.get(MODELIDS);
			// With no resources, including null params, an empty list is returned. This return
			// also guarantees that params is non-null when the validation flag is read next.
			if (resources == null) {
				return entries;
			}
			// Validation runs only when the flag equals Boolean.TRUE; a missing or null value
			// skips it.
			boolean validate = Boolean.TRUE.equals(params.get(DeploymentSettings.IS_PROCESS_VALIDATION_ENABLED));
			for (Map.Entry<String, ResourceEntity> entry : resources.entrySet()) {
				// A resource with no model id is deployed with a null model, so its key becomes
				// the process id.
				Long modelId = modelIds == null ? null : modelIds.get(entry.getKey());
				entries.add(deployNewResource(commandContext, deployment, entry.getValue(), modelId, validate));
			}
		} else {
			ProcessDefinitionEntityManager processDefinitionEntityManager = commandContext.getProcessDefinitionEntityManager();
			Long processDefinitionId = params == null ? null : (Long) params.get(PROCESSDEFINITIONID);
			ProcessDefinitionEntity processDefinition = processDefinitionId != null
					? processDefinitionEntityManager.findById(processDefinitionId)
					: processDefinitionEntityManager.findLatestProcessDefinitionByDeploymentId(deployment.getId());
			// A missing definition yields an empty list, whereas a definition whose resource is
			// missing raises an error.
			if (processDefinition == null) {
				return entries;
			}
			ResourceEntity resource = commandContext.getResourceEntityManager().findById(processDefinition.getResourceId());
			if (resource == null) {
				throw new WFEngineException("no resource found for process definition " + processDefinition.getId());
			}
			BpmnModel bpmnModel = parse(resource.getData());
			entries.add(new ProcessDefinitionCacheEntry(processDefinition, bpmnModel, bpmnModel.getMainProcess()));
		}
		return entries;
	}

	protected ProcessDefinitionCacheEntry deployNewResource(CommandContext commandContext, DeploymentEntity deployment,
			ResourceEntity resource, Long modelId, boolean validate) {
		// 模型已有的资源复制一份归入本次部署，新加的资源直接归入
		if (resource.getId() != null) {
			// The copy carries only the name and the data; the original entity is left unchanged.
			ResourceEntity copy = commandContext.getResourceEntityManager().create();
			copy.setName(resource.getName_2());
			copy.setData(resource.getData());
			resource = copy;
		}
		resource.setDeploymentId(deployment.getId());
		resource.setModelId(modelId);
		// The definition below reads resource.getId() after this insert.
		commandContext.getResourceEntityManager().insert(resource);
		BpmnModel bpmnModel = parse(resource.getData());
		Process process = bpmnModel.getMainProcess();
		ModelEntity model = modelId == null ? null : commandContext.getModelEntityManager().findById(modelId);

		ProcessDefinitionEntityManager processDefinitionEntityManager = commandContext.getProcessDefinitionEntityManager();
		// The key drives validation, the version lookup and the business id fallback.
		String key = model != null ? model.getKey() : process.getId();
		if (validate) {
			validate(bpmnModel, key);
		}
		// The lookup runs before the new definition exists. For example, a latest version of 0003
		// for key leave gives 0004, and no earlier definition gives 0001.
		ProcessDefinitionEntity latest = processDefinitionEntityManager.findLatestProcessDefinitionByKey(key);

		ProcessDefinitionEntity processDefinition = processDefinitionEntityManager.create();
		Date now = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
		processDefinition.setKey(key);
		processDefinition.setName(new LocaleString(process.getName()));
		processDefinition.setDeploymentId(deployment.getId());
		processDefinition.setResourceId(resource.getId());
		processDefinition.setModelId(modelId);
		processDefinition.setVersion(VersionUtils.getNextVersion(latest == null ? null : latest.getVersion()));
		processDefinition.setVersionState(ManagementConstants.NEWEST);
		processDefinition.setCategory(deployment.getCategory());
		processDefinition.setType(process.getProcessType());
		processDefinition.setEntraBill(process.getEntraBill());
		processDefinition.setEntraBillId(process.getEntraBillId());
		// The business id falls back to the key when the process carries none.
		processDefinition.setBusinessId(WfUtils.isEmpty(process.getBusinessId()) ? key : process.getBusinessId());
		processDefinition.setGraphicalDefined(true);
		processDefinition.setEnable("enable");
		// Organisation, creator and modifier come from the current request. The create and modify
		// dates share one reading of the engine clock.
		processDefinition.setOrgUnitId(RequestContext.get().getOrgId());
		processDefinition.setCreatorId(RequestContext.get().getCurrUserId());
		processDefinition.setModifierId(RequestContext.get().getCurrUserId());
		processDefinition.setCreateDate(now);
		processDefinition.setModifyDate(now);
		// Without a model, these three fields stay unset.
		if (model != null) {
			processDefinition.setOperation(model.getOperation());
			processDefinition.setApplicationId(model.getApplicationId());
			processDefinition.setParentProcId(model.getParentprocid());
		}
		// The definition is inserted before the configs, info rows, scheme and process info, which
		// all refer to processDefinition.getId().
		processDefinitionEntityManager.insert(processDefinition);
		// 流程启动配置：每个启动项（实体、操作、是否允许启动、启动条件）一行
		BizFlowUtil.addBizFlowProcessConfigs(commandContext, processDefinition, process);
		logger.debug(String.format("deployed process definition %s, key %s, version %s", processDefinition.getId(), key,
				processDefinition.getVersion()));

		// One info row is written per collected operation; the activity id is null when the
		// operation has no element.
		for (ProcessOperation operation : new BpmnDeploymentHelper().getAllProcessOperations(bpmnModel)) {
			ProcessDefinitionInfoEntityImpl info = new ProcessDefinitionInfoEntityImpl();
			info.setActId(operation.getElement() == null ? null : operation.getElement().getId());
			info.setEntityNumber(operation.getEntityNumber());
			info.setOperation(operation.getOp());
			info.setProcessDefinitionId(processDefinition.getId());
			commandContext.getProcessDefinitionInfoEntityManager().insert(info);
		}
		// 发布时创建默认方案及其流程信息
		DynamicConfigSchemeEntity scheme = new CreateDynamicConfigSchemeCmd(processDefinition.getId(), true).execute(commandContext);
		// This runs after the scheme command because it needs the scheme id.
		new InitProcessInfoEntityCmd(processDefinition, scheme.getId()).execute(commandContext);
		return new ProcessDefinitionCacheEntry(processDefinition, bpmnModel, process);
	}

	/**
	 * 部署校验（部署构建器未关闭校验时）：流程须有标识，且须通过模型级校验（BpmnModelValidator：可执行、标识与名称长度等），否则不部署。
	 * 节点与连线的设计校验由发布前的流程校验完成（无代码流程可有多个结束节点）。
	 */
	protected void validate(BpmnModel bpmnModel, String key) {
		// All problems are gathered into one exception. For example, an empty key plus one
		// validator error gives both texts joined by "; ".
		List<String> problems = new ArrayList<String>();
		if (WfUtils.isEmpty(key)) {
			problems.add("the process has no id (process_id)");
		}
		BpmnModelValidator validator = new BpmnModelValidator();
		List<ValidationError> errors = new ArrayList<ValidationError>();
		validator.validate(bpmnModel, errors);
		for (ValidationError error : errors) {
			// Only entries of info type error block the deployment; other types are ignored.
			if ("error".equals(error.getInfoType())) {
				problems.add(error.getInfo());
			}
		}
		if (!problems.isEmpty()) {
			throw new WFEngineException("the process model is not valid: " + String.join("; ", problems));
		}
	}

	/**
	 * 把模型 JSON 解析为模型，并为各节点设置运行期行为。
	 */
	public BpmnModel parse(String modelJson) {
		BpmnModel bpmnModel = DynamicProcessDefinitionHelper.getBpmnModel(modelJson);
		// A model that cannot be read stops the deployment with an exception rather than returning
		// null.
		if (bpmnModel == null) {
			throw new WFEngineException("cannot read the process model");
		}
		parse(bpmnModel);
		return bpmnModel;
	}

	/**
	 * 为模型的各节点设置运行期行为（方案、流程实例的模型也经此设置）。
	 */
	public void parse(BpmnModel bpmnModel) {
		// A new parse is created per call, bound to this model and executed at once.
		bpmnParser.createParse().bpmnModel(bpmnModel).execute();
	}

}
