/*
 * Creates process info records that link a process definition to its schemes and diagram
 * resources, handing each record to the inherited createProcessInfo. The constructor picks the
 * mode: given a definition entity, one default-scheme record is built from the definition's own
 * resource; given only procDefId, existing records are deleted and one is rebuilt per scheme. With
 * no schemes configured, a WFException with a localized message is thrown, in the requested
 * language when one is set.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.management.scheme.GetConfigSchemeBpmnJsonStringCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoEntityManager;
import kd.bos.workflow.exception.WFException;

/**
 * 初始化流程实体信息Cmd
 *
 */
public class InitProcessInfoEntityCmd extends CreateProcessInfoEntityCmd {

	private Long procDefId;
	private String language;
	private Long defaultSchemeId; // 默认方案ID

	/**
	 * When non-null, execute takes the publish branch and ignores procDefId and language.
	 */
	private ProcessDefinitionEntity processDefinition;

	public InitProcessInfoEntityCmd(Long procDefId) {
		this.procDefId = procDefId;
	}

	public InitProcessInfoEntityCmd(Long procDefId, String language) {
		this.procDefId = procDefId;
		this.language = language;
	}

	/**
	 * 发布流程时处理方案：获取发布时创建的默认方案
	 * 
	 * @param processDefinition
	 *            流程定义实体对象
	 * @param schemeId
	 *            方案ID
	 */
	public InitProcessInfoEntityCmd(ProcessDefinitionEntity processDefinition, Long schemeId) {
		this.defaultSchemeId = schemeId;
		this.processDefinition = processDefinition;
	}

	@Override
	public Void execute(CommandContext commandContext) {

		ResourceEntity resource = null;
		ProcessInfoEntity processInfo = null;
		ResourceEntityManager resourceManager = commandContext.getResourceEntityManager();
		ProcessInfoEntityManager processInfoManager = commandContext.getProcessInfoEntityManager();

		// 发布时处理方案
		if (processDefinition != null) {
			// 获取该流程的默认流程图
			resource = resourceManager.findById(processDefinition.getResourceId());
			// 创建相关默认方案信息
			processInfo = processInfoManager.create();
			// The publish record is always marked as the default scheme and shares the
			// definition's resource id.
			processInfo.setProcdefId(processDefinition.getId());
			processInfo.setSchemeId(defaultSchemeId);
			processInfo.setIsDefaultScheme(true);
			processInfo.setResourceId(processDefinition.getResourceId());
			createProcessInfo(commandContext, processInfo, resource);
		} else {
			// Only the scheme id, JSON resource id and default flag are loaded, which is all the
			// loop reads.
			String fields = String.format("%s,%s,%s", "id", "jsonresourceid", "isdefault");
			List<DynamicConfigSchemeEntity> schemes = commandContext.getDynamicConfigSchemeEntityManager()
					.getSchemesByProcDefId(procDefId, fields, true);
			if (schemes.isEmpty()) {
				String tip = null;
				// The message text for the given language is chosen, falling back to the current
				// locale value; if both are null, tip stays null. The %s is filled with procDefId.
				if (WfUtils.isNotEmpty(language)) {
					ILocaleString msgMap = ResManager.getLocaleString("流程“%s”没有配置方案。", "InitProcessInfoEntityCmd_1",
							"bos-wf-engine");
					String msg = msgMap.getOrDefault(language, msgMap.getLocaleValue());
					tip = msg == null ? null : String.format(msg, procDefId);
				} else {
					tip = String.format(ResManager.loadKDString("流程“%s”没有配置方案。",
							"InitProcessInfoEntityCmd_1", "bos-wf-engine"),
							procDefId);
				}
				throw new WFException(tip);
			}
			// Existing records are removed only after schemes are confirmed to exist, so a failing
			// call leaves them untouched.
			processInfoManager.deleteProcessInfoByProcDefId(procDefId);
			Long schemeId = null;
			for (DynamicConfigSchemeEntity scheme : schemes) {
				schemeId = scheme.getId();
				processInfo = processInfoManager.create();
				processInfo.setProcdefId(procDefId);
				processInfo.setSchemeId(schemeId);
				processInfo.setIsDefaultScheme(scheme.isAcquiescence());
				processInfo.setResourceId(scheme.getJsonResourceId());
				
				resource = resourceManager.findById(scheme.getJsonResourceId());
				// 默认方案不需要刷新流程图数据
				if(!scheme.isAcquiescence()) {
					// Non-default schemes get a new ResourceEntityImpl carrying the stored
					// resource's content and freshly generated BPMN JSON as data, so the looked-up
					// resource is never modified.
					String data = new GetConfigSchemeBpmnJsonStringCmd(schemeId,null).execute(commandContext);
					ILocaleString content = resource.getContent();
					resource = new ResourceEntityImpl();
					resource.setContent(content);
					resource.setData(data);
				}
				createProcessInfo(commandContext, processInfo, resource);
			}
		}
		
		return null;
	}
	
}
