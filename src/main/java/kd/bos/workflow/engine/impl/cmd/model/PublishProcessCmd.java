/*
 * Publishes a single model after validating its BPMN, and returns either the validation items or
 * the new process definition id. The optional property map supplies a version description and a
 * flag that lets warnings be ignored. If validation blocks publication, the result is marked
 * unsuccessful and holds every reported item. Otherwise a per-model config is built and
 * PublishModelCmd is run. The definition id comes back through the processDefinitionId context
 * attribute, with a query by deployment id as a fallback.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.model.ProcPublishResult;
import kd.bos.workflow.api.model.ValidateResultItem;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.ValidateProcessByBpmnModelCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.validation.ValidationError;

/**
 * 发布流程,返回业务校验结果信息
 * 
 *
 */
public class PublishProcessCmd implements Command<ProcPublishResult> {
	private Long modelId;
	private Map<String, Object> deploymentProperty;
	private Log log = LogFactory.getLog(this.getClass());
	public PublishProcessCmd(Long modelId, Map<String, Object> deploymentProperty) {
		this.modelId = modelId;
		this.deploymentProperty = deploymentProperty;
	}

	@Override
	public ProcPublishResult execute(CommandContext commandContext) {

		String versionDescription = null;
		// Only a Boolean TRUE value enables this; a string such as "true" leaves it false.
		boolean ignoreValidateInfo = false;
		if(deploymentProperty != null) {
			versionDescription = (String) deploymentProperty.get("versionDescription");
			ignoreValidateInfo = Boolean.TRUE.equals(deploymentProperty.get("ignoreValidateInfo"));
		}
		ProcPublishResult result = new ProcPublishResult();

		ModelEntity model = commandContext.getModelEntityManager().findById(modelId);
		Long resourceId = model.getBPMNXMLID();
		ResourceEntity resource = commandContext.getResourceEntityManager().findById(resourceId);
		// A missing resource skips validation entirely and publishing still proceeds; only a debug
		// line records it.
		if (resource != null) {
            BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(resource.getData());
            List<ValidationError> errors = new ValidateProcessByBpmnModelCmd(bpmnModel, null).execute(commandContext);
            if ((errors != null && !errors.isEmpty())){
            	// Any item whose info type is not "warning" counts as an error that cannot be
            	// ignored.
            	boolean hasErrorInfo = false;
            	for(ValidationError error : errors) {
            		if(! "warning".equals(error.getInfoType())) {
            			hasErrorInfo = true;
            			break;
            		}
            	}
            	// Publication is blocked unless ignoring is requested and every item is a warning;
            	// for example, two warnings with ignoreValidateInfo true publish, and one error
            	// blocks regardless.
            	if(!ignoreValidateInfo || hasErrorInfo) {
	            	// 校验不通过,返回业务校验信息
	            	result.setSuccess(false);
	            	// All items are returned, warnings included, once publication is blocked.
	            	for(ValidationError vError : errors) {
	            		ValidateResultItem validateResultItem = new ValidateResultItem();
	            		validateResultItem.setNodeId(vError.getActivityId());
	            		validateResultItem.setProperty(vError.getProperty());
	            		validateResultItem.setMessage(vError.getInfo());
	            		validateResultItem.setNodeName(vError.getObjName());
	            		
	            		result.getValidateResult().add(validateResultItem);
	            	}
	            	
	            	return result;
            	}
            }
        }else {
        	log.debug(String.format("resource is null. %s", this.modelId));
        }
		
		Map<String, Map<String, Object>> deploymentProperties = new HashMap<String, Map<String, Object>>();
		Map<String, Object> config = new HashMap<String, Object>();
		if(WfUtils.isNotEmpty(versionDescription)) {
			config.put("versionDescription", versionDescription);
		}
		config.put("disableOtherProcess", true);  //新版本持图可用时同时禁用原来启用的
		config.put("disablePrevious", true); //禁用之前的相同表单和业务对象绑定的版本
		
		// Keyed by the string form of the model id, matching how PublishModelCmd's property map is
		// keyed.
		deploymentProperties.put(String.valueOf(this.modelId), config);
		try {
			// Presetting 0L asks PublishModelCmd to write the new definition id back, since it
			// writes only when this attribute is already set.
			commandContext.addAttribute("processDefinitionId", 0L);
			PublishModelCmd publishModelCmd = new PublishModelCmd(new Long[] {this.modelId}, deploymentProperties);
			// 校验成功,执行发布处理
			Long deploymentId = publishModelCmd.execute(commandContext);

			Long procDefId = (Long) commandContext.getAttribute("processDefinitionId");
			// A null or the unchanged 0L marker here means the id was not written back, so it is
			// looked up by deployment id instead, taking the first row found.
			if (WfUtils.isEmpty(procDefId)) {
				QFilter[] filters = {new QFilter("deploymentid", "=", deploymentId)}; 
				List<ProcessDefinitionEntity> procDefEntities = commandContext.getProcessDefinitionEntityManager()
						.findByQueryFilters(filters, "id", null);
				if (!procDefEntities.isEmpty()) {
					procDefId = procDefEntities.get(0).getId();
				}
			}
			result.setProcDefId(procDefId);
		} finally {
			// Removing the attribute in finally keeps it from leaking to later commands on the
			// same context, even when publishing throws.
			commandContext.removeAttribute("processDefinitionId");
		}
		return result;
	}

}
