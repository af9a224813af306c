/*
 * Finds the records linked to one business record through custom bill relations, meaning enabled
 * relation models that are not of type botp or dap and have the entity as source or target. Models
 * are grouped by relation type. For each type, the JSON in its parseclass field names a plugin
 * class and an app id, and that plugin is called remotely through the workflow service to get
 * direct targets or sources of the record. Found ids go into one card per relation type. The
 * result also carries the type names and every entity that itself takes part in such relations.
 */
package kd.bos.workflow.engine.impl.bpm.cmd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.IWorkflowService;
import kd.bos.workflow.bizflow.graph.model.CustomRelationCardData;
import kd.bos.workflow.bizflow.graph.model.CustomRelationDatas;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillRelationModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillRelationTypeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillRelationTypeManager;

/**
 * 获取指定业务数据所关联的二开关联业务数据
 *
 */
public class GetCustomRelationDatasCmd implements Command<CustomRelationDatas> {

	/**
	 * Entity of the record being examined; it decides for each model whether the other side is the
	 * source or the target.
	 */
	private String entityNumber;
	/**
	 * Record id; plugins receive it as the only element of a list.
	 */
	private String businessKey;
	private Log log = LogFactory.getLog(getClass());

	public GetCustomRelationDatasCmd(String entityNumber, String businessKey) {
		this.entityNumber = entityNumber;
		this.businessKey = businessKey;
	}

	@Override
	public CustomRelationDatas execute(CommandContext commandContext) {
		CustomRelationDatas datas = new CustomRelationDatas();
		// The three filters keep models that are enabled, not of relation type botp or dap, and
		// have entityNumber as either source or target bill.
		QFilter[] filters = new QFilter[] {
				new QFilter("enable",QCP.equals,true), 
				new QFilter("relationtype",QCP.not_in,new String[] {"botp", "dap"}),
				new QFilter("srcbill",QCP.equals, entityNumber).or(new QFilter("targetbill",QCP.equals, entityNumber))};
		String fields = String.format("%s,%s,%s,%s", "srcbill", "targetbill", "relationtypeid", "paramjson");
		List<BillRelationModelEntity> relationModelEntities = commandContext.getBillRelationModelManager().findByQueryFilters(filters, fields, null);
		// With no matching model the fresh result is returned with none of its maps set.
		if(relationModelEntities.isEmpty()) {
			log.debug(String.format("no relationmodel. EntityNumber: %s", entityNumber));
			return datas;
		}
		
		// Grouping by relation type id lets each type's parse config be read once and yields one
		// card per type.
		Map<Long, List<BillRelationModelEntity>> relationModelMap = new HashMap<>(relationModelEntities.size());
		for(BillRelationModelEntity relationModel : relationModelEntities) {
			Long relationTypeId = relationModel.getRelationTypeId();
			List<BillRelationModelEntity> relationModels = relationModelMap.get(relationTypeId);
			if(relationModels == null) {
				relationModels = new ArrayList<>();
				relationModelMap.put(relationTypeId, relationModels);
			}
			relationModels.add(relationModel);
		}
		
		BillRelationTypeManager relationTypeManager = commandContext.getBillRelationTypeManager();
		EntityQueryBuilder<BillRelationTypeEntity> relationTypeQuery = relationTypeManager.createQueryBuilder();
		relationTypeQuery.addFilter("id",QCP.in,relationModelMap.keySet());
		relationTypeQuery.setSelectFields(String.format("%s,%s,%s", "id", "name", "parseclass"));
		List<BillRelationTypeEntity> relationTypes = relationTypeManager.findByQueryBuilder(relationTypeQuery);
		// Names are stored through String.valueOf, so a type with a null name maps to the text
		// "null".
		int size = relationTypes.size();
		Map<Long, BillRelationTypeEntity> relationTypeMap = new HashMap<>(size);
		Map<Long, String> relationTypeNameMap = new HashMap<>(size);
		for(BillRelationTypeEntity relationType : relationTypes) {
			relationTypeMap.put(relationType.getId(), relationType);
			relationTypeNameMap.put(relationType.getId(), String.valueOf(relationType.getName()));
		}
		List<String> billIds = new ArrayList<>();
		billIds.add(businessKey);
		
		Set<String> entities = new HashSet<>(16);
		// Insertion order follows iteration of the relationModelMap HashMap, not ascending type
		// id.
		Map<Long, CustomRelationCardData> datasMap = new LinkedHashMap<>(relationModelMap.size());
		for (Entry<Long, List<BillRelationModelEntity>> entry : relationModelMap.entrySet()) {
			Long relationTypeId = entry.getKey();
			List<BillRelationModelEntity> relationModels = entry.getValue();
			BillRelationTypeEntity relationType = relationTypeMap.get(relationTypeId);
			String parseClass = relationType.getParseClass();
			// A type without a parse config gets no card and is skipped, though its name is still
			// in relationTypeNameMap.
			if(WfUtils.isEmpty(parseClass)) {
				log.debug(String.format("BillRelationType %s parseClass is null.", relationTypeId));
				continue;
			}
			// The parse config is JSON whose "class" entry names the plugin class and whose
			// "appid" entry routes the remote call.
			Map<String, String> config = (Map<String, String>) SerializationUtils.fromJsonString(parseClass, Map.class);
			String clazz = config.get("class");
			String appId = config.get("appid");
			
			Map<String, Set<String>> ret = null;
			
			CustomRelationCardData data = new CustomRelationCardData();
			data.setRelationTypeId(relationTypeId);
			// The card is registered before any plugin runs, so a type whose plugins find nothing
			// still yields an empty card.
			datasMap.put(relationType.getId(), data);
			
			for(BillRelationModelEntity relationModel : relationModels) {
				String expectantEntity = null;
				// Each model's own paramJson becomes the plugin parameters, or an empty map when
				// absent; the other side's entity is then added under targetEntityNumber or
				// sourceEntityNumber.
				Map<String, Object> params = WfUtils.isNotEmpty(relationModel.getParamJson())
						? (Map<String, Object>) SerializationUtils.fromJsonString(relationModel.getParamJson(), Map.class) : new HashMap<>();
				// Direction depends on which side matches: for entity A and a model A→B, the
				// plugin is asked for targets of A and B is expected; for a model B→A it is asked
				// for sources and B is again expected.
				if(entityNumber.equals(relationModel.getSrcbill())) {
					expectantEntity = relationModel.getTargetbill();
					
					params.put("targetEntityNumber", expectantEntity);
					ret = (Map<String, Set<String>>) DispatchServiceHelper.invokeBOSServiceByAppId(appId,
							IWorkflowService.class.getSimpleName(), "invokeBillRelationMethod",
							new Object[] { clazz, "getDirectTargetBillBySrcBill",
									new Object[] { entityNumber, billIds, params } });
				} else {
					expectantEntity = relationModel.getSrcbill();
					
					params.put("sourceEntityNumber", expectantEntity);
					ret = (Map<String, Set<String>>) DispatchServiceHelper.invokeBOSServiceByAppId(appId,
							IWorkflowService.class.getSimpleName(), "invokeBillRelationMethod",
							new Object[] { clazz, "getDirectSrcBillByTargetBill",
									new Object[] { entityNumber, billIds, params } });
				}

				if (ret == null || ret.isEmpty()) {
					log.debug(String.format("result is null. invoke plugin: %s, entityNumber: %s, businessKey: %s", clazz, entityNumber, businessKey));
					continue;
				}
				
				// Only the result entry keyed by the expected entity is used; other entities the
				// plugin returns are ignored, and an entity is added to entities only if it has at
				// least one id.
				for (Entry<String, Set<String>> retEntry : ret.entrySet()) {
					String entity = retEntry.getKey();
					if(expectantEntity.equals(entity)) {
						Set<String> ids = retEntry.getValue();
						for (String id : ids) {
							entities.add(entity);
							
							data.addBillInfo(entity, id);
						}
					}
				}
			}
		}
		
		datas.setDatasMap(datasMap);
		datas.setTypeMap(relationTypeNameMap);
		datas.setCustomRelationEntities(getCustomRelationEntityNumbers(commandContext, entities));
		return datas;
	}

	/**
	 * Collects both source and target of every enabled, non-botp, non-dap model touching any given
	 * entity, so the given entities themselves are included whenever such a model exists.
	 */
	private Set<String> getCustomRelationEntityNumbers(CommandContext commandContext, Set<String> entityNumbers) {
		QFilter[] filters = new QFilter[] {
				new QFilter("enable",QCP.equals,true), 
				new QFilter("relationtype",QCP.not_in,new String[] {"botp", "dap"}),
				new QFilter("srcbill",QCP.in,entityNumbers).or(new QFilter("targetbill",QCP.in,entityNumbers))};
		String fields = String.format("%s,%s", "srcbill", "targetbill");
		List<BillRelationModelEntity> relationModels = commandContext.getBillRelationModelManager().findByQueryFilters(filters, fields, null);
		Set<String> ret = new HashSet<>(relationModels.size());
		for(BillRelationModelEntity relationModel : relationModels) {
			ret.add(relationModel.getSrcbill());
			ret.add(relationModel.getTargetbill());
		}
		return ret;
	}

}
