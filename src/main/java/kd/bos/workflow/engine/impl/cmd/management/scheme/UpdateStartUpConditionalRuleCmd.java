/*
 * Removes or saves a process definition's start-up conditional rule and keeps the model JSON
 * stored in the definition's resource in step with it. execute loads the process definition by id
 * and then its resource. It parses the resource data and, under "properties.startupcondrule",
 * either deletes the property or writes the serialized rule. Base data references for the start-up
 * condition are cleared or recorded in the same branch, and the resource is written back in both
 * cases.
 */
package kd.bos.workflow.engine.impl.cmd.management.scheme;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.bpmn.model.basedata.BaseDataHelper;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntityManager;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class UpdateStartUpConditionalRuleCmd implements Command<Void>, Serializable {
	private static final long serialVersionUID = 1L;
	private Long procDefId;
	private ConditionalRuleEntity condRule;
	private boolean deleteFlag;
	/**
	 * Only read on the delete path, just as condRule is only read on the save path, so a caller
	 * needs to supply only the one that matches deleteFlag.
	 */
	private String condRuleId;

	public UpdateStartUpConditionalRuleCmd(Long procDefId, ConditionalRuleEntity condRule, boolean deleteFlag,
			String condRuleId) {
		this.procDefId = procDefId;
		this.condRule = condRule;
		this.deleteFlag = deleteFlag;
		this.condRuleId = condRuleId;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		ProcessDefinitionEntityManager procDefEntityManager = commandContext.getProcessDefinitionEntityManager();
		ProcessDefinitionEntity procDefEntity = procDefEntityManager.findById(this.procDefId);
		ResourceEntityManager resourceEntityManager = commandContext.getResourceEntityManager();
		// The resource is reached through the definition's resource id, so the definition must
		// exist and point at a resource for the JSON edit below to work.
		ResourceEntity resourceEntity = resourceEntityManager.findById(procDefEntity.getResourceId());
		JSONObject model = JSON.parseObject(resourceEntity.getData());
		if (deleteFlag) {
			// Delete order: the rule row in "wf_conditionalrule" goes first by its normalized id,
			// then the model property, then the recorded base data references.
			getRepositoryService().deleteEntity(WfUtils.normalizeId(condRuleId), "wf_conditionalrule");
			BpmnModelUtil.deleteProperty(model, "properties.startupcondrule");
			BaseDataHelper.deleteBaseDataRefForStartUpCond(this.procDefId, null);
		} else {
			getRepositoryService().saveOrUpdateEntity(condRule);

			// The rule is serialized with the platform serializer and parsed back with fastjson,
			// so the model property holds a JSON tree rather than an escaped string.
			String condRuleStr = SerializationUtils.toJsonString(condRule, true);
			Object value = JSON.parse(condRuleStr);
			BpmnModelUtil.setProperty(model, "properties.startupcondrule", value);

			BaseDataHelper.recordBaseDataRefForStartUpCond(condRule, this.procDefId, null);
		}
		// Written back in either branch, so the stored model always reflects the rule change just
		// made.
		resourceEntity.setData(model.toString());
		resourceEntityManager.update(resourceEntity);

		return null;
	}

	private RepositoryService getRepositoryService() {
		return ServiceFactory.getService(WorkflowService.class).getRepositoryService();
	}
}
