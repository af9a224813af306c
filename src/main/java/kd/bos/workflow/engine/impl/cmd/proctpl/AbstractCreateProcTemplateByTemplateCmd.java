/*
 * Creates a new process template from an existing one. The constructor wraps the incoming
 * DynamicObject as the template entity, and execute drives createProcTemplate. That method inserts
 * the template, builds the resource data through the subclass hook, stores it as a new resource,
 * extracts multilingual words, and links the resource back to the template. Subclasses name the
 * source entity and its fields. getCopiedBpmnModel then loads that source's graph and copies it
 * under the new template's number, name, business id, description and, where it differs, org.
 */
package kd.bos.workflow.engine.impl.cmd.proctpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DuplicateModel;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.DesignerEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntity;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntityImpl;
import kd.bos.workflow.engine.impl.util.ExtractMultiLanguageWordsUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 基于引用模板的创建操作
 */
public abstract class AbstractCreateProcTemplateByTemplateCmd<T extends DesignerEntity>
		implements Command<Long> {

	/**
	 * Built once in the constructor and changed by createProcTemplate, which fills in the id on
	 * insert and later the resource id; execute reads the id back from it.
	 */
	protected ProcTemplateEntity template;

	public AbstractCreateProcTemplateByTemplateCmd(DynamicObject dynamicObject) {
		this.template = new ProcTemplateEntityImpl(dynamicObject);
	}

	@Override
	public Long execute(CommandContext commandContext) {
		createProcTemplate(commandContext);
		// The id is assigned by the insert in createProcTemplate, so it is only valid after that
		// call.
		return template.getId();
	}

	/**
	 * The order matters: the template is inserted first so it has an id for word extraction, and
	 * it is updated last so the resource id from the later insert is saved.
	 */
	protected void createProcTemplate(CommandContext commandContext) {
		// 插入流程模板信息，得到ID
		commandContext.getProcTemplateEntityManager().insert(template);
		// 新规资源信息
		ResourceEntityManager resourceManager = commandContext.getResourceEntityManager();
		ResourceEntity resource = resourceManager.create();
		// The subclass hook decides the content; copying subclasses can build it with
		// getCopiedResourceData.
		String data = getNewTemplateResourceData(commandContext);
		resource.setData(data);
		resourceManager.insert(resource);
		// 提取多语言
		Long resourceId = resource.getId();
		// String.valueOf turns a null name into the text "null" rather than failing.
		String name = String.valueOf(this.template.getName());
		ExtractMultiLanguageWordsUtil.extractWordsAndSaveOrUpdate(resourceId, name, this.template.getId(), "",
				this.template.getNumber());
		// Only set after resourceManager.insert, because the resource id exists from that point
		// on.
		this.template.setResourceId(resourceId);
		// 更新模板，关联资源ID
		commandContext.getProcTemplateEntityManager().update(this.template);
	}

	/**
	 * 获取复制的原模型的配置信息，并更新相关联的北向key、名称等数据
	 */
	protected String getCopiedResourceData(CommandContext commandContext) {
		BpmnModel newModel = getCopiedBpmnModel(commandContext);
		return GraphCodecUtils.convertBpmnModelToJSON(newModel);
	}

	protected BpmnModel getCopiedBpmnModel(CommandContext commandContext) {
		// Joins the six subclass field names with commas, in resource, org, number, name,
		// description, identification order, so getBeCopiedEntity loads just those columns.
		String fields = String.format("%s,%s,%s,%s,%s,%s", getBeCopiedEntityResourceField(),
				getBeCopiedEntityOrgField(), getBeCopiedEntityNumberField(), getBeCopiedEntityNameField(),
				getBeCopiedEntityDescriptionField(), getBeCopiedEntityIdentificationField());
		T beCopiedEntity = getBeCopiedEntity(commandContext, fields);
		// The source's graph is read from its resource row, not from the entity itself.
		ResourceEntity beCopiedResource = commandContext.getResourceEntityManager().findById(beCopiedEntity.getResourceId());
		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(beCopiedResource.getData());// 原模板的模型
		// 复制
		// 调整后的模型修改为当前模板信息
		DuplicateModel duplicateModel = new DuplicateModel();
		// The new template's values go into the New side of DuplicateModel.
		duplicateModel.setModelKey(this.template.getNumber());
		duplicateModel.setModelName(this.template.getName());
		duplicateModel.setModelBusinessId(this.template.getIdentification());
		duplicateModel.setModelDescription(this.template.getDescription());
		// The org is only passed when the orgs differ; template.getOrgId() must be non-null here
		// or equals throws.
		if (!this.template.getOrgId().equals(beCopiedEntity.getOrgId()))
			duplicateModel.setModelOrgunitid(this.template.getOrgId());
		// 原模板的信息设置
		duplicateModel.setModelKeyOld(beCopiedEntity.getNumber());
		duplicateModel.setModelNameOld(beCopiedEntity.getName());
		duplicateModel.setModelDescriptionOld(beCopiedEntity.getDescription());
		duplicateModel.setModelBusinessIdOld(beCopiedEntity.getIdentification());
		// copy receives both the new values and the source's old key, name, description and
		// business id set above.
		return bpmnModel.copy(duplicateModel);
	}

	/** 获取新增模板资源时，资源的数据 */
	protected abstract String getNewTemplateResourceData(CommandContext commandContext);

	/** 获取复制的模板对象 */
	protected abstract T getBeCopiedEntity(CommandContext commandContext, String fields);

	/** 被复制的模板的resourceid字段名 */
	protected abstract String getBeCopiedEntityResourceField();

	/** 被复制的模板的org字段名 */
	protected abstract String getBeCopiedEntityOrgField();

	/** 被复制的模板的number字段名 */
	protected abstract String getBeCopiedEntityNumberField();

	/** 被复制的模板的name字段名 */
	protected abstract String getBeCopiedEntityNameField();

	/** 被复制的模板的description字段名 */
	protected abstract String getBeCopiedEntityDescriptionField();

	/** 被复制的模板的identification字段名 */
	protected abstract String getBeCopiedEntityIdentificationField();

}
