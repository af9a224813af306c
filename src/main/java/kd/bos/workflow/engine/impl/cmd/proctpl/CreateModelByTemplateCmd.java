/*
 * Creates a process model from a process template and returns the model id. It loads the template
 * and its resource. It then either records the latest release version on the model, or, for an
 * enabled preset template that has no release yet, creates a version-1 release from a snapshot of
 * the resource. The model is inserted, and the template's BPMN graph is copied under the model's
 * key, name, business id and description. That copy is stored as a new resource linked to the
 * model, followed by multilingual word extraction and an operation log entry.
 */
package kd.bos.workflow.engine.impl.cmd.proctpl;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DuplicateModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntity;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateReleaseLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateReleaseLogEntityManager;
import kd.bos.workflow.engine.impl.util.ExtractMultiLanguageWordsUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 根据模板创建业务流程 .
 */
public class CreateModelByTemplateCmd implements Command<Long> {

	private Long templateId;
	private ModelEntity model;

	public CreateModelByTemplateCmd(Long templateId, ModelEntity model) {
		super();
		this.templateId = templateId;
		this.model = model;
	}

	@Override
	public Long execute(CommandContext commandContext) {
		ResourceEntityManager resourceManager = commandContext.getResourceEntityManager();
		// Created up front but only filled and inserted once the copied graph is ready further
		// down.
		ResourceEntity resource = resourceManager.create();
		// preset and status are loaded alongside the copy fields because the release branch below
		// reads isPreset and isEnable.
		String fields = String.format("%s,%s,%s,%s,%s,%s,%s,%s", "resourceid", "org", "number", "name", "description",
				"identification", "preset", "status");
		ProcTemplateEntity template = commandContext.getProcTemplateEntityManager().findById(templateId, fields);

		model.setTemplateId(templateId);
		model.setTemplateNumber(template.getNumber());

		ResourceEntity templateResource = resourceManager.findById(template.getResourceId());
		ProcTemplateReleaseLogEntity releaseLog = commandContext.getProcTemplateReleaseLogEntityManager().getLatestReleaseLog(templateId);
		// With no release and a template that is not an enabled preset, no release is made and the
		// model gets no template version.
		if (releaseLog == null) {
			// 如果是预置模板，暂无发布记录，复制资源并创建发布记录
			if (template.isPreset() && template.isEnable()) {
				ProcTemplateReleaseLogEntityManager releaseLogManager = commandContext.getProcTemplateReleaseLogEntityManager();
				releaseLog = releaseLogManager.create();
				releaseLog.setProcTplId(templateId);
				// A separate resource holds the snapshot, so the release log points at its own
				// copy rather than the template's live resource.
				ResourceEntity newResource = resourceManager.create();
				newResource.setData(templateResource.getData());
				newResource.setContent(templateResource.getContent());
				newResource.setName(templateResource.getName_2());
				resourceManager.insert(newResource);
				// 创建新的发版记录
				releaseLog.setVersion(1);
				releaseLog.setNewResourceId(newResource.getId());
				releaseLogManager.insert(releaseLog);
			}
		} else {
			// 如果模板存在发布版本，保存模板版本
			model.setTemplateVersion(releaseLog.getVersion());
		}
		// 插入流程信息
		commandContext.getModelEntityManager().insert(model);
		// 获取模板最新的bpmn配置信息
		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(templateResource.getData());
		// 调整后的模型修改为当前模板信息
		DuplicateModel duplicateModel = new DuplicateModel();
		// The model's values form the New side of the copy; the template's values below are the
		// old side.
		duplicateModel.setModelKey(model.getKey());
		duplicateModel.setModelName(model.getName());
		duplicateModel.setModelBusinessId(model.getBusinessId());
		duplicateModel.setModelDescription(model.getDescription());
		// Comparing with the literal first keeps a null primary subprocess from throwing; only
		// "sub" sets the flag.
		duplicateModel.setSubprocess("sub".equals(model.getPrimarySubprocess()));
		// model.getOrgUnitId() must be non-null; the org is only passed when it differs from the
		// template's.
		if (!model.getOrgUnitId().equals(template.getOrgId()))
			duplicateModel.setModelOrgunitid(model.getOrgUnitId());
		// 原模板的信息设置
		duplicateModel.setModelKeyOld(template.getNumber());
		duplicateModel.setModelNameOld(template.getName());
		duplicateModel.setModelDescriptionOld(template.getDescription());
		duplicateModel.setModelBusinessIdOld(template.getIdentification());
		BpmnModel newModel = bpmnModel.copy(duplicateModel);

		kd.bos.workflow.bpmn.model.Process newProcess = newModel.getMainProcess();
		// Only NoCodeFlow models put the model id on the main process; the id exists because the
		// model was inserted above.
		if (ModelType.NoCodeFlow.name().equals(model.getType()))
			newProcess.setResourceId(String.valueOf(model.getId()));

		// The model's operation is taken from the copied process's trigger mode.
		model.setOperation(newProcess.getTriggerMode());

		String data = GraphCodecUtils.convertBpmnModelToJSON(newModel);
		resource.setData(data);
		// For example, template number T01 gives the resource name T01.graph_json.
		resource.setName(String.format("%s.%s", template.getNumber(), "graph_json"));
		// 插入资源信息
		resourceManager.insert(resource);
		Long resourceId = resource.getId();

		// 设置流程关联资源ID，更新流程
		model.setBPMNXMLID(resourceId);
		// The second write is needed because the resource id only exists after
		// resourceManager.insert.
		commandContext.getModelEntityManager().update(model);

		// 提取多语言
		String name = String.valueOf(model.getName());
		ExtractMultiLanguageWordsUtil.extractWordsAndSaveOrUpdate(resourceId, name, model.getId(), "",
				model.getKey());

		// The log goes to bpm for BizFlow models and to wf for every other type.
		String appType = "wf";
		if ("BizFlow".equals(model.getType())) {
			appType = "bpm";
		}

		// The log message carries the template number and the new model key.
		WfUtils.addLog("wf_model",
				ResManager.loadKDString("通过引用流程模板创建流程", "CreateModelByTemplateCmd_1", "bos-wf-engine", new Object[0]),
				String.format(
						ResManager.loadKDString("模板流程[%1$s]，新建流程[%2$s]", "CreateModelByTemplateCmd_2", "bos-wf-engine",
								new Object[0]),
				template.getNumber(), model.getKey()), appType);
		
		return model.getId();
	}

}
