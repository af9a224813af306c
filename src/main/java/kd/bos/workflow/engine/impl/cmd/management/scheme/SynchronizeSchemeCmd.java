/*
 * Copies each custom (non-default) scheme of one process definition onto another process
 * definition. execute loads the schemes whose processdefinitionid equals procDefId and whose
 * isdefault is false. For each one, syncCustomScheme creates a new scheme that carries over
 * number, name, description, state and flags, points at the target definition and takes
 * defSchemeId as its parent. The JSON resource, the JSON patch resource and the condition are
 * duplicated first, so their new ids are on the scheme before it is inserted. Afterwards the new
 * scheme's BPMN JSON drives dynamic-reference handling, base-data reference recording and
 * process-info creation.
 */
package kd.bos.workflow.engine.impl.cmd.management.scheme;

import java.io.Serializable;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.BaseConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.DynamicSchemeUtil;
import kd.bos.workflow.engine.management.batchsetting.BatchSettingUtil;

/**
 * 同步流程定义的自定义方案
 * 根据已有的自定义方案，为新的流程定义创建自定义方案实体
 */
public class SynchronizeSchemeCmd implements Command<Void>, Serializable {

	private static final long serialVersionUID = -5547923154869906278L;

	private Log log = LogFactory.getLog(getClass());

	/**
	 * Definition whose custom schemes are the source; the copies are attached to processDefinition
	 * instead.
	 */
	private Long procDefId;

	/**
	 * Becomes the parent scheme id of every copied scheme.
	 */
	private Long defSchemeId;

	private ProcessDefinitionEntity processDefinition;

	public SynchronizeSchemeCmd(ProcessDefinitionEntity processDefinition, Long procDefId, Long defSchemeId) {
		this.procDefId = procDefId;
		this.defSchemeId = defSchemeId;
		this.processDefinition = processDefinition;
	}

	@Override
	public Void execute(CommandContext commandContext) {

		// 查询所有自定义方案
		QFilter[] filters = new QFilter[2];
		filters[0] = new QFilter("processdefinitionid", "=", procDefId);
		filters[1] = new QFilter("isdefault", "=", Boolean.FALSE);
		List<DynamicConfigSchemeEntity> customSchemes = commandContext.getDynamicConfigSchemeEntityManager()
				.findByQueryFilters(filters);
		// No custom schemes is logged at debug level and ends the command without writing
		// anything.
		if (customSchemes == null || customSchemes.isEmpty()) {
			log.debug(String.format("同步流程定义 %s 的自定义方案失败，原因：该流程定义没有自定义方案！", procDefId));
			return null;
		}

		// 复制方案
		for (DynamicConfigSchemeEntity scheme : customSchemes) {
			syncCustomScheme(commandContext, scheme);
		}
		return null;
	}

	/**
	 * 同步自定义方案,根据已有自定义方案，创建新的自定义方案
	 *
	 * @param commandContext
	 * @param scheme         被复制的自定义方案
	 */
	private void syncCustomScheme(CommandContext commandContext, DynamicConfigSchemeEntity scheme) {
		DynamicConfigSchemeEntity newScheme = commandContext.getDynamicConfigSchemeEntityManager().create();
		String number = scheme.getNumber();
		// The number is derived through DynamicSchemeUtil from the source number rather than
		// copied as is.
		number = DynamicSchemeUtil.getSynchronizeSchemeNumber(commandContext, number);
		newScheme.setNumber(number);
		newScheme.setName(scheme.getName());
		newScheme.setDescription(scheme.getDescription());
		newScheme.setProcDefId(processDefinition.getId());
		newScheme.setParentSchemeId(defSchemeId);
		newScheme.setState(scheme.getState());
		newScheme.setAcquiescence(scheme.isAcquiescence());
		newScheme.setSourceKey(scheme.getSourceKey());
		String sourceKey = scheme.getSourceKey();
		// When the source has no source key, the source's number is used instead.
		if (WfUtils.isEmpty(sourceKey)) {
			sourceKey = scheme.getNumber();
		}
		newScheme.setSourceKey(sourceKey);

		// 生成json资源
		copySchemeResource(commandContext, newScheme, scheme);
		// 复制条件
		copySchemeCondition(commandContext, newScheme, scheme);
		// 保存方案
		commandContext.getDynamicConfigSchemeEntityManager().insert(newScheme);
		// 取新方案的BPMN json
		String content = new GetConfigSchemeBpmnJsonStringCmd(newScheme.getId(), null).execute(commandContext);

		// 处理动态引用
		BpmnModelUtil.disposeDynamicPartial(content, newScheme);
		// 记录基础资料引用
		BpmnModelUtil.recordBaseDataRef(content, newScheme.getProcDefId(), newScheme.getId());
		// 创建流程信息
		BatchSettingUtil.createProcessInfo(commandContext, newScheme, content);
	}

	/**
	 * 复制条件
	 *
	 * @param commandContext
	 * @param newScheme
	 * @param scheme         被复制的自定义方案
	 */
	private void copySchemeCondition(CommandContext commandContext, DynamicConfigSchemeEntity newScheme,
			DynamicConfigSchemeEntity scheme) {
		// 先复制条件
		ConditionalRuleEntity condition = commandContext.getConditionRuleEntityManager()
				.findById(scheme.getConditionId());
		// The clone's id is cleared so the insert saves it as a separate condition, and the new
		// scheme takes the id the insert leaves on it. Text and expression are copied from the
		// source scheme, not from the condition.
		ConditionalRuleEntity newCondition = (ConditionalRuleEntity) ((BaseConditionalRuleEntity) condition).clone();
		newCondition.setId(null);
		commandContext.getConditionRuleEntityManager().insert(newCondition);
		newScheme.setConditionId(newCondition.getId());
		newScheme.setConditionText(scheme.getConditionText());
		newScheme.setConditionExpression(scheme.getConditionExpression());
	}

	/**
	 * 复制资源
	 *
	 * @param commandContext
	 * @param newScheme
	 * @param scheme         被复制的自定义方案
	 */
	private void copySchemeResource(CommandContext commandContext, DynamicConfigSchemeEntity newScheme,
			DynamicConfigSchemeEntity scheme) {
		ResourceEntityManager resourceManager = commandContext.getResourceEntityManager();
		// 生成json资源
		ResourceEntity resource = resourceManager.findById(scheme.getJsonResourceId());
		ResourceEntity newResource = resourceManager.create();
		copyResource(newResource, resource);
		resourceManager.insert(newResource);
		newScheme.setJsonResourceId(newResource.getId());

		// 生成json补丁资源
		ResourceEntity patch = resourceManager.findById(scheme.getJsonPatchId());
		ResourceEntity newPatch = resourceManager.create();
		copyResource(newPatch, patch);
		resourceManager.insert(newPatch);
		newScheme.setJsonPatchId(newPatch.getId());

	}

	private void copyResource(ResourceEntity newResource, ResourceEntity resource) {
		// Name, data, content and current language are carried over; the id comes from create.
		newResource.setName(resource.getName_2());
		newResource.setData(resource.getData());
		newResource.setContent(resource.getContent());
		newResource.setCurrentLanguage(resource.getCurrentLanguage());
	}

}
