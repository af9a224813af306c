/*
 * Creates or updates a workflow model from a ProcessModel and returns the model id. With no id, it
 * builds a new model and graph_json resource, first converting no-code flow data to workflow JSON.
 * It then resolves the business organization, inserts the resource, links it and inserts the
 * model. With an id, it loads the model and its resource, replaces the graph data only when new
 * data is supplied, writes name, description, business id and org into the graph properties, and
 * updates both rows. Both paths copy non-empty ProcessModel fields onto the entity through
 * updateModelEntityFields.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.workflow.api.model.ProcessModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.nocode.NoCodeFlowUtil;

public class SaveProcessModelCmd implements Command<Long> {

	// 流程模型
	private ProcessModel processModel;

	private Log logger = LogFactory.getLog(this.getClass());

	public SaveProcessModelCmd(ProcessModel processModel) {
		this.processModel = processModel;
	}

	@Override
	public Long execute(CommandContext commandContext) {
		ModelEntity entity = null;
		Long id = processModel.getId();

		ModelEntityManager modelManager = commandContext.getModelEntityManager();
		ResourceEntityManager resourceManager = commandContext.getResourceEntityManager();

		if (WfUtils.isEmpty(id)) {//id is null or empty
			logger.debug(String.format("insert ProcessModel. %s", processModel.getNumber()));

			entity = commandContext.getModelEntityManager().create();
			entity.setKey(processModel.getNumber());

			Long modelId = ORM.create().genLongId("wf_model");
			entity.setId(modelId);

			// 创建ResourceEntity
			ResourceEntity resource = resourceManager.create();
			if (ModelType.NoCodeFlow.name().equals(processModel.getType())) {// 将节点占位ID替换为模型ID
				// No-code data uses the quoted literal node_1 as a placeholder id. Every quoted
				// occurrence is replaced by the new model id before conversion, so for id 123 it
				// becomes "123".
				String data = processModel.getData().replaceAll("\"node_1\"", String.format("\"%s\"", modelId));
				resource.setData(getWorkflowJsonFromNoCodeJson(data));
			} else {
				resource.setData(processModel.getData());
			}
			resource.setName(String.format("%s.%s", processModel.getNumber(), "graph_json"));
			resource.setCurrentLanguage(RequestContext.get().getLang().toString());

			// Org precedence: orgUnitId in the graph properties, else the request's org, else the
			// root org. updateModelEntityFields may still override this with the ProcessModel org.
			Long orgId = RequestContext.get().getOrgId();
			String resourceData = resource.getData();
			// 从bpmn中获取业务组织Id
			if (WfUtils.isNotEmpty(resourceData)) {
				JSONObject data = JSON.parseObject(resourceData);
				JSONObject properties = data.getJSONObject("properties");
				Long orgUnitId = properties.getLong("orgUnitId");
				if (WfUtils.isNotEmpty(orgUnitId)) {
					orgId = orgUnitId;
				}
			}
			// 模型未设置业务组织时，使用租户根组织
			if (WfUtils.isEmpty(orgId)) {
				orgId = OrgUnitServiceHelper.getRootOrgId();
			}
			// 新增时，设置业务组织Id
			entity.setOrgUnitId(orgId);

			// The resource is inserted before the model so its id can be stored as the model's
			// BPMN resource id.
			resourceManager.insert(resource);
			Long resourceId = resource.getId();
			entity.setBPMNXMLID(resourceId);

			// 设置流程实体变量
			updateModelEntityFields(commandContext, entity);

			modelManager.insert(entity);

			// Returns the id generated above, so the caller learns the new model's id.
			id = entity.getId();
		}
		else {//id is not empty, update
			logger.debug(String.format("update ProcessModel. %s", id));
			entity = modelManager.findById(id);
			// The model and its BPMN resource are expected to exist for the given id.
			ResourceEntity resource = resourceManager.findById(entity.getBPMNXMLID());
			String resourceData = resource.getData();
			// Stored graph data is kept as is unless new data is supplied. New data for a no-code
			// model is converted to workflow JSON, choosing by the stored entity type.
			if (WfUtils.isNotEmpty(processModel.getData())) {// 未传入流程图数据时沿用数据库中的数据
				if (ModelType.NoCodeFlow.name().equals(entity.getType())) {
					resourceData = getWorkflowJsonFromNoCodeJson(processModel.getData());
				} else {
					resourceData = processModel.getData();
				}
			}
			// Properties are edited on the parsed object and serialized back into the resource, so
			// only non-empty ProcessModel values overwrite stored ones.
			JSONObject data = JSON.parseObject(resourceData);
			JSONObject properties = data.getJSONObject("properties");
			// 更新目标对象内部的流程名称、描述
			if (WfUtils.isNotEmpty(processModel.getName())) {
				// Only the current-locale text goes into the graph, while updateModelEntityFields
				// gives the entity the whole locale string.
				properties.put("name", processModel.getName().getLocaleValue());
			}
			if (WfUtils.isNotEmpty(processModel.getDescription())) {
				properties.put("documentation", processModel.getDescription().getLocaleValue());
			}
			if (WfUtils.isNotEmpty(processModel.getBusinessId())) {
				properties.put("businessId", processModel.getBusinessId());
			}
			// 更新目标对象内部的业务组织
			if (WfUtils.isNotEmpty(processModel.getOrgId())) {
				properties.put("orgUnitId", processModel.getOrgId());
			}
			resource.setData(data.toJSONString());
			resourceManager.update(resource);

			// 设置流程实体变量
			updateModelEntityFields(commandContext, entity);
			// Read after updateModelEntityFields, so non-empty graph values for bill id, bill and
			// trigger mode override what was copied from the ProcessModel.
			String entraBillId = properties.getString("entraBillId");
			String entraBill = properties.getString("entraBill");
			String triggerMode = properties.getString("triggerMode");
			if (WfUtils.isNotEmpty(entraBillId)) {
				entity.setEntraBillId(entraBillId);
			}
			if (WfUtils.isNotEmpty(entraBill)) {
				entity.setEntraBill(entraBill);
			}
			if (WfUtils.isNotEmpty(triggerMode)) {
				entity.setOperation(triggerMode);
			}
			modelManager.update(entity);
		}

		return id;
	}

	private String getWorkflowJsonFromNoCodeJson(String noCodeJsonString) {
		JSONObject noCodeJson = JSON.parseObject(noCodeJsonString);
		JSONObject workflowJson = NoCodeFlowUtil.convertNoCodeJsonToWorkflowJson(noCodeJson);
		return workflowJson.toJSONString();
	}

	/**
	 * Copies each non-empty ProcessModel field onto the entity and leaves empty ones untouched.
	 * The category is resolved only when a cloud id or app id is given. It uses the ProcessModel
	 * type, or the entity's current type when that is empty.
	 */
	private void updateModelEntityFields(CommandContext commandContext, ModelEntity entity) {
		String processType = processModel.getType();
		if (WfUtils.isEmpty(processType)) {
			processType = entity.getType();
		}

		// 设置流程分类字段
		if ((WfUtils.isNotEmpty(processModel.getCloudId())) || (WfUtils.isNotEmpty(processModel.getAppId()))) {
			entity.setCategory(getOrCreateCategory(commandContext, processModel.getCloudId(), processModel.getAppId(), processType));
		}

		// 设置单据id字段，和从单据id推出的应用id字段
		if (WfUtils.isNotEmpty(processModel.getEntityId())) {
			entity.setEntraBillId(processModel.getEntityId());
			// The application id is derived from the entity id, so both are always set together.
			String applicationId = WfUtils.getApplicationIdByBillId(processModel.getEntityId());
			entity.setApplicationId(applicationId);
		}

		if (WfUtils.isNotEmpty(processModel.getEntityNumber())) {
			entity.setEntraBill(processModel.getEntityNumber());
		}

		// 设置管理组织
		if (WfUtils.isNotEmpty(processModel.getOrgId())) {
			entity.setOrgUnitId(processModel.getOrgId());
		}

		// 更新操作发起（即触发模式）
		if (WfUtils.isNotEmpty(processModel.getOperation())) {
			entity.setOperation(processModel.getOperation());
		}
		// 更新类型
		if (WfUtils.isNotEmpty(processModel.getType())) {
			entity.setType(processModel.getType());
		}
		// 更新名称
		if (WfUtils.isNotEmpty(processModel.getName())) {
			entity.setName(processModel.getName());
		}
		// 更新说明
		if (WfUtils.isNotEmpty(processModel.getDescription())) {
			entity.setDescription(processModel.getDescription());
		}
		// 更新业务对象
		if (WfUtils.isNotEmpty(processModel.getBusinessId())) {
			entity.setBusinessId(processModel.getBusinessId());
		}
	}

	/**
	 * Delegates to the process category manager, which returns the category id for this cloud, app
	 * and type.
	 */
	private Long getOrCreateCategory(CommandContext commandContext, String cloudId, String appId, String processType) {
		return commandContext.getProcessCategoryEntityManager().getOrCreateCategory(cloudId, appId, processType);
	}
}
