/*
 * Copies a dynamic config scheme's JSON into the BPMN XML resource of the model behind the
 * scheme's process definition, then pushes selected JSON properties and person participant values
 * onto that model. Ids are resolved in a chain: scheme, then its JSON resource and process
 * definition, then the definition's model id, then the model and its BPMN XML resource. Each
 * lookup only reads the previous step's result, and a null result leaves every later id null.
 * Nothing is written unless the model, its resource and non-empty scheme JSON are all found. The
 * result reports whether that write happened.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * 将流程配置方案的流程方向数据及节点设置同步到对应的流程模型中
 */
public class SyncToModelCmd implements Command<Boolean>, Serializable {

	private static final long serialVersionUID = -8571813453633412452L;

	private Long schemeId;

	public SyncToModelCmd(Long schemeId) {
		this.schemeId = schemeId;
	}

	@Override
	public Boolean execute(CommandContext commandContext) {
		if (schemeId == null) {
			throw new WFIllegalArgumentException("schemeId is null");
		}

		String dataFrom = null;
		Long defId = null;
		Long jsonResourceId = null;
		Long modelId = null;
		Long bpmnXmlId = null;
		JSONObject properties = null;
		String documentation = null;
		String businessId = null;
		Long orgUnitId = null;
		String orgViewId = null;

		// 根据方案id找到那个方案下的json
		DynamicConfigSchemeEntity scheme = commandContext.getDynamicConfigSchemeEntityManager().findById(schemeId,
				"jsonresourceid,processdefinitionid");
		if (null != scheme) {
			defId = scheme.getProcDefId();
			jsonResourceId = scheme.getJsonResourceId();
		}
		// 找到流程方向数据
		ResourceEntityManager resourceEntityManager = commandContext.getResourceEntityManager();
		ResourceEntity resourceFrom = resourceEntityManager.findById(jsonResourceId, "data");
		if (null != resourceFrom) {
			dataFrom = resourceFrom.getData();
		}

		// 根据方案定义ID 找到模板id
		ProcessDefinitionEntity procDef = commandContext.getProcessDefinitionEntityManager().findById(defId, "modelid");

		if (null != procDef) {
			modelId = procDef.getModelId();
		}
		ModelEntityManager modelEntityManger = commandContext.getModelEntityManager();
		ModelEntity model = modelEntityManger.findById(modelId);

		if (null != model) {
			bpmnXmlId = model.getBPMNXMLID();
		}

		ResourceEntity modelResource = resourceEntityManager.findById(bpmnXmlId);

		// All three must be present. Otherwise no update runs and FALSE is returned, even when the
		// scheme itself was found.
		if (null != model && null != modelResource && WfUtils.isNotEmpty(dataFrom)) {
			// 1.需要同步流程坐标数据
			modelResource.setData(dataFrom);
			resourceEntityManager.update(modelResource);

			// 2.同步流程简述，流程业务单据，业务模型，财务组织等信息到模型
			JSONObject data = JSON.parseObject(dataFrom);
			if (null != data) {
				properties = data.getJSONObject("properties");
			}
			if (null != properties) {
				documentation = properties.getString("documentation");
				businessId = properties.getString("businessId");
				orgUnitId = properties.getLong("orgUnitId");
				orgViewId = properties.getString("orgViewId");
			}
			// The description is always overwritten, so a missing "documentation" key clears it.
			// The other three fields below are only set when non-empty and otherwise keep their
			// old model values.
			model.setDescription(documentation);
			if (WfUtils.isNotEmpty(businessId)) {
				model.setBusinessId(businessId);
			}
			if (WfUtils.isNotEmpty(orgUnitId)) {
				// 设置财务组织
				model.setOrgUnitId(orgUnitId);
			}
			if (WfUtils.isNotEmpty(orgViewId)) {
				// 设置业务模型
				model.setOrgViewId(orgViewId);
			}

			modelEntityManger.update(model);

			// 3.同步人员岗位类型数据节点设置(方案处修改了启用值后,需同步到模板中)
			/*******************
			 * 需要同步的数据需同时满足以下3个条件：
			 * 1.modelJsonPartId、taskActivityId和property就是能判断，当前流程参与者所属的模型节点
			 * 2.type = person--人员岗位类型
			 * 3.procDefId = 方案所属流程定义的id
			 ******************/
			QFilter filter1 = new QFilter("type", "=", "person");
			QFilter filter2 = new QFilter("procdefid", "=", procDef.getId());
			ParticipantModelEntityManager participantModelEntityManager = commandContext
					.getParticipantModelEntityManager();
			List<ParticipantModelEntity> pModels = participantModelEntityManager.findByQueryFilters(new QFilter[] { filter2, filter1 });

			if (CollectionUtils.isNotEmpty(pModels)) {
				QFilter filter3 = new QFilter("modelid", "=", modelId);
				// Person participant rows bound to the model are the targets; they are fetched
				// only when at least one source row exists.
				List<ParticipantModelEntity> mmodels = participantModelEntityManager.findByQueryFilters(new QFilter[] { filter3, filter1 });
				if (CollectionUtils.isNotEmpty(mmodels)) {
					for (ParticipantModelEntity mmodel : mmodels) {
						for (ParticipantModelEntity pModel : pModels) {
							// A target matches a source only when model JSON part id, task
							// activity id and property are all non-null and equal. The first
							// matching source wins, and each matched target is saved on its own.
							if (pModel.getModelJsonPartId() != null
									&& pModel.getModelJsonPartId().equals(mmodel.getModelJsonPartId())
									&& pModel.getTaskActivityId() != null
									&& pModel.getTaskActivityId().equals(mmodel.getTaskActivityId())
									&& pModel.getProperty() != null
									&& pModel.getProperty().equals(mmodel.getProperty())) {
								mmodel.setValue(pModel.getValue());
								participantModelEntityManager.update(mmodel);
								break;
							}
						}
					}
				}
			}
			// TRUE is returned once the resource and model are written, whether or not any
			// participant row matched.
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

}
