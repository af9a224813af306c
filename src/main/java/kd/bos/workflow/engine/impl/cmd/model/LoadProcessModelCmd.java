/*
 * Loads one process model by id and copies its stored fields into a ProcessModel. It then reads
 * the model's category. That sets either the cloud id directly, or the app id plus the cloud id
 * found through that app. Last, it attaches the stored diagram data, which is converted to no-code
 * JSON when the model is a no-code flow.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.workflow.api.model.ProcessModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.nocode.NoCodeFlowUtil;

public class LoadProcessModelCmd implements Command<ProcessModel> {
	private Long modelId;
	private Log log = LogFactory.getLog(getClass());

	public LoadProcessModelCmd(Long modelId) {
		this.modelId = modelId;
	}

	@Override
	public ProcessModel execute(CommandContext commandContext) {
		ProcessModel processModel = new ProcessModel();
		ModelEntity modelEntity = commandContext.getModelEntityManager().findById(modelId);
		processModel.setId(modelEntity.getId());
		processModel.setNumber(modelEntity.getNumber());
		processModel.setBusinessId(modelEntity.getBusinessId());
		processModel.setName(LocaleString.fromMap(modelEntity.getName()));
		processModel.setDescription(LocaleString.fromMap(modelEntity.getDescription()));
		processModel.setType(modelEntity.getType());
		processModel.setEntityId(modelEntity.getEntityId());
		processModel.setEntityNumber(modelEntity.getEntityNumber());
		processModel.setOrgId(modelEntity.getOrgId());
		processModel.setOperation(modelEntity.getOperation());
		// Category ids come from getCategory_2. Only id, parentid and applicationid are read, and
		// no order is given, so if several rows match, whichever comes first is used.
		QFilter[] filters = new QFilter[] {new QFilter("id", "in", modelEntity.getCategory_2())};
		String selectProperties = String.format("%s,%s,%s", new Object[] {"id", "parentid", "applicationid"});
		List<ProcessCategoryEntity> categories = commandContext.getProcessCategoryEntityManager()
				.findByQueryFilters(filters, selectProperties, null);
		if (!categories.isEmpty()) {
			// a category directly under this parent belongs to a cloud, otherwise to an app
			Long pid = Long.valueOf(10000L);
			ProcessCategoryEntity entity = categories.get(0);
			String appOrCloudId = entity.getApplicationId();
			if (pid.equals(entity.getParentId())) {
				processModel.setCloudId(appOrCloudId);
			} else {
				processModel.setAppId(appOrCloudId);
				DynamicObject bizApp = null;
				// A failed app lookup is only logged, so the model still returns with its app id
				// set and its cloud id left unset.
				try {
					bizApp = BizAppServiceHelp.getBizAppByID(appOrCloudId);
				} catch (Exception e) {
					this.log.error(WfUtils.getExceptionStacktrace(e));
				}
				if (bizApp != null) {
					// The app's bizcloud reference supplies the cloud id, so the result carries
					// both app and cloud ids.
					DynamicObject bizCloud = (DynamicObject) bizApp.get("bizcloud");
					processModel.setCloudId(bizCloud.getString("id"));
				}
			}
		}
		// The resource referenced by the model's BPMN XML id holds the diagram data returned to
		// the caller.
		ResourceEntity resourceEntity = commandContext.getResourceEntityManager()
				.findById(modelEntity.getBPMNXMLID());
		// No-code flows are stored as workflow JSON and converted to no-code JSON for the caller;
		// every other model type returns the stored data unchanged.
		if (ModelType.NoCodeFlow.name().equals(modelEntity.getType())) {
			JSONObject workflowJson = JSON.parseObject(resourceEntity.getData());
			JSONObject nocodeJson = NoCodeFlowUtil.convertWorkflowJsonToNoCodeJson(workflowJson);
			processModel.setData(nocodeJson.toJSONString());
		} else {
			processModel.setData(resourceEntity.getData());
		}
		return processModel;
	}
}
