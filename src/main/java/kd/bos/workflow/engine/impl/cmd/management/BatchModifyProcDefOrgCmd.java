/*
 * Changes the organization unit of process definitions, and optionally of their models. For each
 * definition id, it rewrites properties.orgUnitId in the definition's JSON resource right away. It
 * records the change on the definition's default dynamic config scheme, if there is one. It queues
 * an update of the forgunitid column, which the entity managers run in batches when they flush.
 * The model resources are rewritten the same way, and their column updates are queued separately.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.management.scheme.LogDynamicConfigSchemeRecordCmd;
import kd.bos.workflow.engine.impl.db.BatchSQLInfo;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntityManager;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

/**
 * 批量修改流程定义组织部门id
 */
public class BatchModifyProcDefOrgCmd implements Command<Void> {

	private List<Long> ids;

	private Long newOrgId;

	/**
	 * When true, the model behind each definition is updated as well.
	 */
	private boolean updateModel = false;

	public BatchModifyProcDefOrgCmd(List<Long> ids, Long newOrgId, boolean updateModel) {
		this.ids = ids;
		this.newOrgId = newOrgId;
        this.updateModel = updateModel;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		// 没有数据更新
		if(WfUtils.isEmptyForCollection(ids)) {
			return null;
		}

		// Several definitions can share one model; this set makes each model update once. Example:
		// ids 1 and 2 both with model 9 give one model rewrite and one model parameter row.
		Set<Long> updatedModelIds = new HashSet<>();
		String orgField = "properties.orgUnitId";
		List<Object[]> updateParamsListForDefin = new ArrayList<>();
		List<Object[]> updateParamsListForModel = new ArrayList<>();
		String batchSqlForDefin = "update t_wf_procdef set forgunitid = ? where fid = ? ";
		String batchSqlForModel = "update t_wf_model set forgunitid = ? where fid = ? ";

		ProcessDefinitionEntityManager procDefEntityManager = commandContext.getProcessDefinitionEntityManager();
		ResourceEntityManager resourceEntityManager = commandContext.getResourceEntityManager();
		ModelEntityManager modelEntityManger = commandContext.getModelEntityManager();
		DynamicConfigSchemeEntityManager dynConfSchemeManager = commandContext.getDynamicConfigSchemeEntityManager();
		for(Long id : ids) {
			ProcessDefinitionEntity procDefEntity = procDefEntityManager.findById(id);
			// Ids with no definition are skipped.
			if(null != procDefEntity) {
				// 更新流程定义的资源数据
				ResourceEntity resourceEntity = resourceEntityManager.findById(procDefEntity.getResourceId());
				//修改记录日志
				String origModelJson = resourceEntity.getData();

				JSONObject defModel = JSON.parseObject(origModelJson);
				//设置新的组织id
				BpmnModelUtil.setProperty(defModel, orgField, newOrgId);
				String modelJson = defModel.toJSONString();
				resourceEntity.setData(modelJson);
				resourceEntityManager.update(resourceEntity);
				//流程定义存在默认动态配置方案时记录修改日志
				List<DynamicConfigSchemeEntity> schemes = dynConfSchemeManager.findByQueryFilters(
						new QFilter[] {new QFilter("processdefinitionid","=", id),
								new QFilter("isdefault", "=", Character.valueOf('1'))});
				// Only the first default scheme found is logged.
				if(WfUtils.isNotEmptyForCollection(schemes)){
					new LogDynamicConfigSchemeRecordCmd(schemes.get(0), modelJson, origModelJson,new HashSet<String>()).execute(commandContext);
				}
				// Array order matches the placeholders: the new org id first, then fid.
				updateParamsListForDefin.add(new Object[] {newOrgId, id});
                if (updateModel && !updatedModelIds.contains(procDefEntity.getModelId())){
                    // 更新流程模型的资源数据
                    ModelEntity modelEntity = modelEntityManger.findById(procDefEntity.getModelId());
                    if(null != modelEntity) {
                        ResourceEntity modelResource = resourceEntityManager.findById(modelEntity.getBPMNXMLID());
                        JSONObject modelData = JSON.parseObject(modelResource.getData());
                        BpmnModelUtil.setProperty(modelData, orgField, newOrgId);
                        modelResource.setData(modelData.toJSONString());
                        resourceEntityManager.update(modelResource);
                        updateParamsListForModel.add(new Object[] {newOrgId, procDefEntity.getModelId()});
                        updatedModelIds.add(procDefEntity.getModelId());
                    }
                }
			}
		}
		// 批量更新流程定义的组织部门id，默认以1000批量提交记录
		batchUpdateForDefin(commandContext, batchSqlForDefin, updateParamsListForDefin, 1000);
		// 批量更新流程模型的组织部门id，默认以1000批量提交记录
		batchUpdateForModel(commandContext, batchSqlForModel, updateParamsListForModel, 1000);
		return null;
	}

	/**
	 * Skips empty lists so that no empty batch is queued.
	 */
	private void batchUpdateForDefin(CommandContext commandContext, String batchSql, List<Object[]> paramsList,
			Integer batchCount) {
		if(paramsList == null || paramsList.isEmpty()) {
			return;
		}
		BatchSQLInfo batchSQLInfo = new BatchSQLInfo(batchSql, paramsList, batchCount);
		// 通过processDef的实体管理类把更新数据sql放到缓冲类中，等到flush的时候才开始批量更新
		commandContext.getProcessDefinitionEntityManager().addBatchSQLInfo(batchSQLInfo);
	}

	private void batchUpdateForModel(CommandContext commandContext, String batchSql, List<Object[]> paramsList, Integer batchCount) {
		if(paramsList == null || paramsList.isEmpty()) {
			return;
		}
		BatchSQLInfo batchSQLInfo = new BatchSQLInfo(batchSql, paramsList, batchCount);
		// 通过model的实体管理类把更新数据sql放到缓冲类中，等到flush的时候才开始批量更新
		commandContext.getModelEntityManager().addBatchSQLInfo(batchSQLInfo);
	}
}
