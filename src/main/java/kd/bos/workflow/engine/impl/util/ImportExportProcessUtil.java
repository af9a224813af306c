/*
 * Imports workflow processes together with the records they depend on, and gathers those records
 * for export. The import side finds or creates cloud and app process categories, adds key
 * auditors, roles and shared base data that are not yet stored, and records how each source
 * process maps onto the model, definition and resource created for it. The export side scans model
 * JSON or scheme resources for references (ids, numbers, audit comment numbers, bill summary
 * numbers) and appends the matching records to a caller-supplied list. Methods that take or read a
 * command context need one active. Lists passed to the insert helpers are changed in place,
 * because records that already exist are removed from them.
 */
package kd.bos.workflow.engine.impl.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.IWorkflowService;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.bpmn.converter.BpmnJsonConverter;
import kd.bos.workflow.bpmn.converter.constants.ModelDataJsonConstants;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.bpmn.model.AuditComment;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BillSetting;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.BroadcastTask;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.WaitTask;
import kd.bos.workflow.engine.WfRoleDimensionUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.deployer.VersionUtils;
import kd.bos.workflow.engine.impl.calculator.RoleDimension;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.DesignConstants;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.KeyAuditorEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntity;

/**
 * Only static helpers; the logger and the field-name constants below are the only shared state.
 */
public class ImportExportProcessUtil {
	
	private static Log logger = LogFactory.getLog(ImportExportProcessUtil.class);
	
	/**
	 * Name of the child collection holding multilingual rows; those rows are marked dirty before
	 * saving.
	 */
	private static final String MULTILANGUAGETEXT = "multilanguagetext";
	
	/**
	 * Field list for loads that only need the primary key and the number to match references.
	 */
	private static final String IDNUMBER = "id,number";
	
	private static final String NUMBER = "number";
	
	/**
	 * These three prefixes get one dimension index character appended to form a column name; index
	 * character '2' gives "numberdimension2", "dimension2" and "mulilangdimension2".
	 */
	private static final String NUMBERDIMENSION = "numberdimension";

	private static final String DIMENSION = "dimension";

	private static final String MULILANGDIMENSION = "mulilangdimension";
	
	/**
	 * Returns the deepest category that can be resolved locally, and inserts any that are missing.
	 * With one entry, that entry must be a known cloud. With two or more, only the first two are
	 * read: the one flagged isleaf is the app and the other is the cloud. Falls back to the root
	 * when the cloud is unknown, and to the cloud category when the app is unknown. Each category
	 * is first looked up by application id, so importing the same category twice reuses it.
	 */
	public static ProcessCategoryEntity insertProcessCategoryIfNeed(CommandContext commandContext, List<DynamicObject> categories){
		
		Long rootCategoryId = 10000L;
		
		// The category with id 10000 is loaded first because every fallback branch returns it.
		ProcessCategoryEntity rootCategory = commandContext.getProcessCategoryEntityManager().findById(rootCategoryId);
		
		if(categories == null || categories.isEmpty()){
			logger.warn("类别信息为空或条目不符，默认返回根类别！");
			
			return rootCategory;
		}
		
		String cloudFormId = "bos_devportal_bizcloud";
		String appFormId = "bos_devportal_bizapp";
		
		// A single entry is checked only against the cloud form, never the app form, so a lone app
		// entry ends at the root.
		if(categories.size() == 1){
			String applicationId = categories.get(0).getString("applicationid");
			if(WfUtils.isEmpty(applicationId) || "0".equals(applicationId)){
				logger.debug("类别的应用ID为空，默认导入到根类别节点下！");
				return rootCategory;
			}
			
			if(!QueryServiceHelper.exists(cloudFormId, applicationId)){
				logger.debug(String.format("不存在ID为 %s 的云，默认导入到根类别节点下！", applicationId));
				return rootCategory;
			}
			
			ProcessCategoryEntity category = getProcateByApplicationId(commandContext, applicationId);
			if(category == null){
				category = insertProcessCategory(commandContext, categories.get(0));
			}
			return category;
			
		} else {
			DynamicObject cloudDynamicObject, appDynamicObject;
			// Order inside the list does not matter; for [app (isleaf=true), cloud], index 1
			// becomes the cloud and index 0 the app.
			if(categories.get(0).getBoolean("isleaf")){
				cloudDynamicObject = categories.get(1);
				appDynamicObject = categories.get(0);
			} else {
				cloudDynamicObject = categories.get(0);
				appDynamicObject = categories.get(1);
			}
			
			String cloudId = cloudDynamicObject.getString("applicationid");
			String applicationId = appDynamicObject.getString("applicationid");
			
			// If the cloud is unknown, the app entry is not examined at all.
			if(!QueryServiceHelper.exists(cloudFormId, cloudId)){
				return rootCategory;
			}
			
			ProcessCategoryEntity cloudCategory = getProcateByApplicationId(commandContext, cloudId);
			if(cloudCategory == null){
				cloudCategory = insertProcessCategory(commandContext, cloudDynamicObject);
			}
			
			if(!QueryServiceHelper.exists(appFormId, applicationId)){
				return cloudCategory;
			}

			ProcessCategoryEntity appCategory = getProcateByApplicationId(commandContext, applicationId);
			if(appCategory == null){
				// The new app category is hung under the local cloud category's id rather than the
				// imported parentid. The id and the multilingual pkids are cleared and those rows
				// marked dirty before insertion. A newly inserted cloud category keeps its
				// imported parentid unchanged.
				appDynamicObject.set("parentid", cloudCategory.getId());
				appDynamicObject.set("id", null);
				DynamicObjectCollection multilangCols = appDynamicObject.getDynamicObjectCollection(MULTILANGUAGETEXT);
				if(multilangCols != null){
					for(DynamicObject multilang : multilangCols){
						multilang.set("pkid", null);
						multilang.getDataEntityState().setDirty(true);
			        }
				}
				appCategory = insertProcessCategory(commandContext, appDynamicObject);
			}
			return appCategory;
		}
		
	}
	
	private static ProcessCategoryEntity getProcateByApplicationId(CommandContext commandContext, String applicationId){
		return commandContext.getProcessCategoryEntityManager().getProcessCategoryByApplicationId(applicationId);
	}
	
	/**
	 * Copies name, number, description, leaf flag, application id, parent id and process type from
	 * the record. The record's own id is not copied onto the entity.
	 */
	private static ProcessCategoryEntity insertProcessCategory(CommandContext commandContext, DynamicObject category){
		
		ProcessCategoryEntity entity = new ProcessCategoryEntityImpl();
		entity.setILocaleStringName(category.getLocaleString("name"));
		entity.setNumber(category.getString(NUMBER));
		entity.setDescription(category.getString("description"));
		entity.setLeaf(category.getBoolean("isleaf"));
		entity.setApplicationId(category.getString("applicationid"));
		entity.setParentId(category.getLong("parentid"));
		entity.setProcessType(category.getString("processtype"));
		
		commandContext.getProcessCategoryEntityManager().insert(entity);
		
		return entity;
	}
	
	
	/**
	 * Each key auditor keeps its imported id and is skipped if that id already exists. Org unit
	 * comes from the current request; create and modify dates come from the engine clock.
	 */
	public static void insertKeyAuditors(CommandContext commandContext, List<DynamicObject> keyAuditors){
		if(keyAuditors == null || keyAuditors.isEmpty()){
			return;
		}
		// 先查询数据库中是否存在相同id的人员组，若存在，则不导入
		
		for(DynamicObject keyAuditor : keyAuditors){
			boolean exist = QueryServiceHelper.exists("wf_keyauditor", new QFilter[]{new QFilter("id", "=", keyAuditor.get("id"))});
			if(exist) continue;
			
			KeyAuditorEntity keyAuditorEntity = commandContext.getKeyAuditorEntityManager().create();
			
		    keyAuditorEntity.setId(keyAuditor.getLong("id"));
		    keyAuditorEntity.setNumber(keyAuditor.getString(NUMBER));
		    keyAuditorEntity.setName(keyAuditor.getLocaleString("name"));
		    keyAuditorEntity.setOrgUnit(RequestContext.get().getOrgId());
		    keyAuditorEntity.setCreateDate(Context.getProcessEngineConfiguration().getClock().getCurrentTime());
			keyAuditorEntity.setModifyDate(Context.getProcessEngineConfiguration().getClock().getCurrentTime());
			keyAuditorEntity.setDescription(keyAuditor.getLocaleString("description"));
			
			commandContext.getKeyAuditorEntityManager().insert(keyAuditorEntity);
			
	        // The rows of the "keyauditor" collection are marked dirty and attached to the entity
	        // after its insert call.
	        DynamicObjectCollection roleentryCols = keyAuditor.getDynamicObjectCollection("keyauditor");
	        if(roleentryCols != null) {
	        	for(DynamicObject roleentry : roleentryCols){
	        		roleentry.getDataEntityState().setDirty(true);
	        	}
	        }
	        
	        keyAuditorEntity.setKeyAudit(keyAuditor.getDynamicObjectCollection("keyauditor"));
		}
		
	}
	/**
	 * Roles keep their imported id and are skipped when that id already exists. The current user
	 * becomes manager, the use count starts at 0, and roleType defaults to "user" when absent.
	 * Entries are prepared and attached before the insert.
	 */
	public static void insertRoles(CommandContext commandContext, List<DynamicObject> roles) {
		if(roles == null || roles.isEmpty()){
			return;
		}
		// 先查询数据库中是否存在相同id的人员组，若存在，则不导入
		for (DynamicObject role : roles) {
			boolean exist = QueryServiceHelper.exists("wf_role", new QFilter[]{new QFilter("id", "=", role.get("id"))});
			if(exist) continue;
			
			RoleEntity roleEntity = commandContext.getRoleEntityManager().create();
			String roleDimension = role.getString(ManagementConstants.ROLEDIMENSION);
			roleEntity.setId(role.getLong("id"));
			roleEntity.setNumber(role.getString(NUMBER));
			roleEntity.setName(role.getString("name"));
			roleEntity.setRoleDimension(role.getString(ManagementConstants.ROLEDIMENSION));
			roleEntity.setOrgUnit(RequestContext.get().getOrgId());
			roleEntity.setManager(RequestContext.get().getCurrUserId());
			roleEntity.setCreateDate(Context.getProcessEngineConfiguration().getClock().getCurrentTime());
			roleEntity.setModifyDate(Context.getProcessEngineConfiguration().getClock().getCurrentTime());
			roleEntity.setUseCount(0);
			roleEntity.setDescription(role.getString("description"));
			roleEntity.setRoleType(
					Optional.ofNullable(role.getString("roleType")).orElseGet(() -> "user"));

			DynamicObjectCollection roleentryCols = role.getDynamicObjectCollection(ManagementConstants.ROLEENTRY);
			// Dimension columns in the entries are re-resolved by number against local base data
			// before saving. Entries without a role dimension keep their imported values.
			if (WfUtils.isNotEmpty(roleDimension) && roleentryCols != null) {
				// 查询的角色维度
				Map<String, Object> dimensionInfos = WfRoleDimensionUtil.getDimensionInfos(roleDimension);
				List<RoleDimension> rdList = (List<RoleDimension>) dimensionInfos.get("dimensions");
				for (RoleDimension rd : rdList) {
					refreshSingleDimension(rd, roleentryCols);
				}
			}
			if (roleentryCols != null) {
				for (DynamicObject roleentry : roleentryCols) {
					// Each entry's id is cleared and the entry marked dirty, together with its
					// multilingual rows. An empty functiontype becomes "1".
					roleentry.set("id", null);
					if (WfUtils.isEmpty(roleentry.getString("functiontype"))) {
						roleentry.set("functiontype", "1");
					}
					DynamicObjectCollection multilangCols = roleentry.getDynamicObjectCollection(MULTILANGUAGETEXT);
					if (multilangCols != null) {
						for (DynamicObject multilang : multilangCols) {
							multilang.getDataEntityState().setDirty(true);
						}
					}
					roleentry.getDataEntityState().setDirty(true);
				}
				roleEntity.setRoleEntry(roleentryCols);
			}
			commandContext.getRoleEntityManager().insert(roleEntity);
		}
	}

	/**
	 * The last character of the dimension index picks the column suffix. Rows are grouped by their
	 * number in that dimension; rows with no number have their id and name columns cleared here.
	 * Example: row 0 and row 2 have number "A01" and row 1 has none, giving {A01:[0,2]} with row 1
	 * cleared.
	 */
	private static void refreshSingleDimension(RoleDimension rd, DynamicObjectCollection roleentry) {
		int count = roleentry.size();
		String index = rd.getIndex();
		char dimensionIndex = index.charAt(index.length() - 1);
		Map<String, List<Integer>> numberMap = new HashMap<>();
		for (int i = 0; i < count; i++) {
			DynamicObject role = roleentry.get(i);
			String numberDimension = role.getString(NUMBERDIMENSION + dimensionIndex);
			if (WfUtils.isNotEmpty(numberDimension)) {
				List<Integer> indexList = numberMap.containsKey(numberDimension) ? numberMap.get(numberDimension)
						: new ArrayList<>(1);
				indexList.add(i);
				numberMap.put(numberDimension, indexList);
			} else {
				// 清空
				role.set(DIMENSION + dimensionIndex, null);
				role.set(MULILANGDIMENSION + dimensionIndex, null);
			}
		}
		refreshSingleDimensionValue(rd, numberMap, roleentry);
	}
	
	/**
	 * Resolves each grouped number to a local base data record and writes its primary key, number
	 * and localized name into every row of that group. If the dimension's entity type cannot be
	 * obtained, all three columns are cleared on every grouped row instead.
	 */
	private static void refreshSingleDimensionValue(RoleDimension rd, Map<String, List<Integer>> numberMap,
			DynamicObjectCollection roleentry) {
		if (numberMap.isEmpty()) {
			return;
		}
		String entityNumber = rd.getEntityNumber();
		String index = rd.getIndex();
		char dimensionIndex = index.charAt(index.length() - 1);
		DynamicObject dynObject = WfRoleDimensionUtil.getObjectType(entityNumber);
		// 标准基础资料不存在的情况
		if (WfUtils.isNullObject(dynObject)) {
			for (List<Integer> value : numberMap.values()) {
				for (int i : value) {
					DynamicObject role = roleentry.get(i);
					role.set(DIMENSION + dimensionIndex, null);
					role.set(NUMBERDIMENSION + dimensionIndex, null);
					role.set(MULILANGDIMENSION + dimensionIndex, null);
				}
			}
		} else {
			// 获取唯一键fieldName
			BasedataEntityType basedataEntityTaype = (BasedataEntityType) dynObject.getDataEntityType();
			// 编码
			String numberProperty = basedataEntityTaype.getNumberProperty();
			// 名称(多语言)
			String nameProperty = basedataEntityTaype.getNameProperty();
			
			// One load covers all distinct numbers, reading only the number and name properties of
			// the base data type.
			QFilter qFilter = new QFilter(numberProperty, "in", numberMap.keySet());
			
			DynamicObject[] dimensionDymObject = BusinessDataServiceHelper.load(entityNumber , String.format("%s,%s", numberProperty, nameProperty),
					new QFilter[]{qFilter});
			for(DynamicObject obj : dimensionDymObject) {
				Object pkValue = obj.getPkValue();
				Object number = obj.get(numberProperty);
				ILocaleString name = obj.getLocaleString(nameProperty);
				if (numberMap.containsKey(number)) {
					List<Integer> list = numberMap.get(number);
					for (int i : list) {
						DynamicObject role = roleentry.get(i);
						role.set(DIMENSION + dimensionIndex, pkValue);
						role.set(NUMBERDIMENSION + dimensionIndex, number);
						role.set(MULILANGDIMENSION + dimensionIndex, name);
					}
					// Matched numbers are removed so the loop below sees only numbers with no
					// local record. Example: {A01:[0,2], B02:[1]} with only A01 found gives rows 0
					// and 2 the local key, and row 1 is cleared.
					numberMap.remove(number);
				}
			}
			// 若依然存在，则清空角色的当前维度信息
			for (List<Integer> value : numberMap.values()) {
				for (int i : value) {
					DynamicObject role = roleentry.get(i);
					role.set(DIMENSION + dimensionIndex, null);
					role.set(NUMBERDIMENSION + dimensionIndex, null);
					role.set(MULILANGDIMENSION + dimensionIndex, null);
				}
			}
		}

	}
	/**
	 * With isCoverSummaryCfg false, nothing happens. With true, stored configs sharing an imported
	 * number are deleted first. With null, nothing is deleted, so only configs whose id is absent
	 * get saved. Runtime metadata is then rebuilt for "mobileSummary"-scene entries of the list,
	 * which by then holds only the records actually saved, because insertCommonBaseData removes
	 * existing ones from it.
	 */
	public static void insertMobileBillSummaryCfg(Boolean isCoverSummaryCfg, List<DynamicObject> mobileBillSummaryCfgs) {
		if(mobileBillSummaryCfgs == null || mobileBillSummaryCfgs.isEmpty()){
			return;
		}
		if (isCoverSummaryCfg != null && !isCoverSummaryCfg) {
			return;
		}
		
		if (isCoverSummaryCfg != null && isCoverSummaryCfg) {
			// The delete uses the first record's entity type for all keys.
			List<Object> mobileBillSummaryCfgPks = getMobileBillSummaryCfgPks(mobileBillSummaryCfgs);
			if(!mobileBillSummaryCfgPks.isEmpty()) {
				DeleteServiceHelper.delete(mobileBillSummaryCfgs.get(0).getDataEntityType(),
						mobileBillSummaryCfgPks.toArray());
			}
		}
		insertCommonBaseData(mobileBillSummaryCfgs, "wf_mbillsummary_cfg", true, true,true, "entryentity");
		
		rebuildBillSummaryConfigRuntimeMeta(mobileBillSummaryCfgs);
	}
	
	/**
	 * Queries primary keys by number, one query per config, with 20 as the row limit per number.
	 * Keys for repeated numbers may appear more than once.
	 */
	private static List<Object> getMobileBillSummaryCfgPks(List<DynamicObject> mobileBillSummaryCfgs) {
		List<Object> mobileBillSummaryCfgPks = new ArrayList<>(mobileBillSummaryCfgs.size());
		for (DynamicObject mobileBillSummaryCfg : mobileBillSummaryCfgs) {
			String summaryNumber = mobileBillSummaryCfg.getString(NUMBER);
			QFilter[] filters = new QFilter[] { new QFilter(NUMBER, "=", summaryNumber) };
			List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("wf_mbillsummary_cfg", filters, null, 20);
			mobileBillSummaryCfgPks.addAll(primaryKeys);
		}
		return mobileBillSummaryCfgPks;
	}

	private static void rebuildBillSummaryConfigRuntimeMeta(List<DynamicObject> mobileBillSummaryCfgs) {
		IWorkflowService wfService = ServiceFactory.getService(IWorkflowService.class);
		for (DynamicObject mobileBillSummaryCfg : mobileBillSummaryCfgs) {
			if (BillSummaryType.mobileSummary.name().equals(mobileBillSummaryCfg.get("scene"))) {// 导入单据摘要配置时，重新生成运行时元数据
				wfService.rebuildBillSummaryConfigRuntimeMeta(mobileBillSummaryCfg);
			}
		}
	}

	/**
	 * Before the shared insert, an empty decisiontype becomes "approve" and every record's status
	 * is set to "C". A null or empty list passes straight through to insertCommonBaseData, which
	 * returns.
	 */
	public static void insertCommonAuditComment(List<DynamicObject> commonAudits, String entityNumber, boolean hasMultiLangText, boolean hasEntryEntity,
			boolean hasEntryEntityMultiLangText, String entryEntityName) {
		if(commonAudits != null && !commonAudits.isEmpty()){
			for (DynamicObject dynamicObject : commonAudits) {
				String decisionType = dynamicObject.getString("decisiontype");
				String status = dynamicObject.getString("status");
				if(WfUtils.isEmpty(decisionType)) {
					dynamicObject.set("decisiontype", "approve");
				}
				if(!"C".equals(status)) {
					dynamicObject.set("status", "C");
				}
			}
		}
		insertCommonBaseData(commonAudits, entityNumber, hasMultiLangText, hasEntryEntity, hasEntryEntityMultiLangText, entryEntityName);
	}

	/**
	 * Drops records whose id already exists in entityNumber, then marks each remaining record
	 * dirty so the save treats its fields as changed. The flags decide whether the multilingual
	 * rows, the named entry rows and the entry multilingual rows are marked too. All records go to
	 * one save call typed by the first record, so they must share an entity type.
	 */
	public static void insertCommonBaseData(List<DynamicObject> dynamicObjects, String entityNumber, boolean hasMultiLangText, boolean hasEntryEntity,
			boolean hasEntryEntityMultiLangText, String entryEntityName) {
		if (dynamicObjects == null || dynamicObjects.isEmpty()) {
			return ;
		}
		// Removal can empty the list, so it is checked again before reading element 0.
		removeExist(dynamicObjects, entityNumber);
		if (dynamicObjects.isEmpty()) {
			return ;
		}

		for (DynamicObject dynamicObject : dynamicObjects) {
			dynamicObject.getDataEntityState().setDirty(true);
			if (hasMultiLangText) {
				DynamicObjectCollection multilangCols = dynamicObject.getDynamicObjectCollection(MULTILANGUAGETEXT);
				if (multilangCols != null) {
					for (DynamicObject multilang : multilangCols) {
						multilang.getDataEntityState().setDirty(true);
					}
				}
			}
			if (hasEntryEntity) {
				DynamicObjectCollection entryentityCols = dynamicObject.getDynamicObjectCollection(entryEntityName);
				if (entryentityCols != null) {
					for (DynamicObject entryentity : entryentityCols) {
						entryentity.getDataEntityState().setDirty(true);
						if(hasEntryEntityMultiLangText) {
							DynamicObjectCollection entryentityMultilangCols = entryentity.getDynamicObjectCollection(MULTILANGUAGETEXT);
							if (entryentityMultilangCols != null) {
								for (DynamicObject entryentityMultilang : entryentityMultilangCols) {
									entryentityMultilang.getDataEntityState().setDirty(true);
								}
							}								
						}
					}
				}
			}
		}
		SaveServiceHelper.save(dynamicObjects.get(0).getDataEntityType(), dynamicObjects.toArray());
	}

	/**
	 * Runs one existence query per record by id and removes hits through the iterator; the
	 * caller's list must support removal.
	 */
	private static void removeExist(List<DynamicObject> dynamicObjects, String entityNumber) {
		Iterator<DynamicObject> iterator = dynamicObjects.iterator();
		while(iterator.hasNext()) {
			DynamicObject dynamicObject = iterator.next();
			Long id = dynamicObject.getLong("id");
			boolean exist = QueryServiceHelper.exists(entityNumber, new QFilter[]{new QFilter("id", "=", id)});
			if (exist) {
				iterator.remove();
			}
		}
	}

	/**
	 * Stores or refreshes the mapping from a source process, keyed by original resource id,
	 * process key and original version, to the new version, model, definition and resource. A null
	 * newModel stores version "" and model id 0. When no mapping matches or isCover is false, a
	 * new row is inserted; otherwise only the new-side fields of the first match are updated.
	 * Needs an active command context.
	 */
	public static void insertOrUpdateResRelation(DynamicObject dynamicObject,Long originalResourceId,ModelEntity newModel, Long newProcdefId,Long newResourceId, boolean isCover) {
		String newVersion = "";
		Long newModelId = 0L;
		if(newModel != null) {
			newVersion = newModel.getVersion();
			newModelId = newModel.getId();
		}
		ResourceRelationEntityManager relationEntityManager = Context.getCommandContext().getResourceRelationEntityManager();
		QFilter oriResIdQFilter = new QFilter(DesignConstants.ORIGINALRESOURCEID, "=", originalResourceId);
		String procNumber = dynamicObject.getString("key");
		QFilter numberQFilter = new QFilter(DesignConstants.PROCNUMBER, "=", procNumber);
		String originalVersion = dynamicObject.getString("version");
		Long originalModelId = dynamicObject.getLong("id");
		Long originalProcdefId = 0L;
		// A process definition record is stored under the version after its own. Its model id
		// comes from "modelid" and its own id becomes the original definition id. A model record
		// uses its version and id directly, with definition id 0.
		if("wf_processdefinition".equals(dynamicObject.getDataEntityType().getName())) {
			originalVersion = VersionUtils.getNextVersion(originalVersion);
			originalModelId = dynamicObject.getLong("modelid");
			originalProcdefId = dynamicObject.getLong("id");
		} 
		QFilter versionQFilter = new QFilter(DesignConstants.ORIGINALVERSION, "=", originalVersion);
		List<ResourceRelationEntity> resRelations = relationEntityManager.findByQueryFilters(new QFilter[] {oriResIdQFilter, numberQFilter,versionQFilter});
		if(resRelations == null || resRelations.isEmpty() || !isCover) {
			ResourceRelationEntity relationEntity = relationEntityManager.create();
			relationEntity.setId(null);
			relationEntity.setProcNumber(procNumber);
			relationEntity.setOriginalVersion(originalVersion);
			relationEntity.setOriginalModelId(originalModelId);
			relationEntity.setOriginalProcdefId(originalProcdefId);
			relationEntity.setOriginalResourceId(originalResourceId);
			relationEntity.setNewVersion(newVersion);
			relationEntity.setNewModelId(newModelId);
			relationEntity.setNewProcdefId(newProcdefId);
			relationEntity.setNewResourceId(newResourceId);
			relationEntityManager.insert(relationEntity);
		} else {
			ResourceRelationEntity resRelation = resRelations.get(0);
			resRelation.setNewVersion(newVersion);
			resRelation.setNewModelId(newModelId);
			resRelation.setNewProcdefId(newProcdefId);
			resRelation.setNewResourceId(newResourceId);
			relationEntityManager.update(resRelation);
		}
	}

	public static void loadBaseDataForModel(String entityNumber, String data, boolean hasIdOnBpmbJson, String numberPrefix,
			List<DynamicObject> lists) {
		// Finds referenced base data in one model JSON and appends the full records to lists.
		Set<Long> ids = matchesBasedataPkIds(entityNumber, data, hasIdOnBpmbJson, numberPrefix);
		addDynamicObjects(entityNumber, lists, ids);
	}

	/**
	 * Unions matches over every non-empty resource "data" and every rule "expression", then loads
	 * them once. Returns without loading when nothing matched.
	 */
	public static void loadBaseDataForScheme(String entityNumber, DynamicObject[] resources, DynamicObject[] conditionalRules,
			boolean hasIdOnBpmnJson, String numberPrefix, List<DynamicObject> lists) {
		Set<Long> ids = new HashSet<>();
		for (DynamicObject resource : resources) {
			String data = resource.getString("data");
			if (WfUtils.isEmpty(data)) {
				continue;
			}
			ids.addAll(matchesBasedataPkIds(entityNumber, data, hasIdOnBpmnJson, numberPrefix));
		}
		
		for (DynamicObject conditionalRule : conditionalRules) {
			String expression = conditionalRule.getString("expression");
			ids.addAll(matchesBasedataPkIds(entityNumber, expression, hasIdOnBpmnJson, numberPrefix));
		}
		
		if (ids.isEmpty()) {
			return ;
		}
		addDynamicObjects(entityNumber, lists, ids);
	}

	/**
	 * Loads every record of the entity (id and number only) and tests each against the text. With
	 * ids in the JSON, the decimal form of the key must occur anywhere in data; for key 123, any
	 * "123" in data matches. Otherwise the number must start with numberPrefix and occur in data.
	 * With prefix "R", "R01" is kept while "X01" is skipped even when present. Returns an empty
	 * set when the entity has no records.
	 */
	private static Set<Long> matchesBasedataPkIds(String entityNumber, String data, boolean hasIdOnBpmnJson, String numberPrefix) {
		Set<Long> ids = new HashSet<>();
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(entityNumber, IDNUMBER, null);
		if (dynamicObjects == null || dynamicObjects.length <= 0) {
			return ids;
		}
		
		for (DynamicObject dynamicObject : dynamicObjects) {
			Long pkId = (Long) dynamicObject.getPkValue();
			if (hasIdOnBpmnJson) {
				// 有 id 的需要全匹配
				if (data.indexOf(String.valueOf(pkId)) > -1) {
					ids.add(pkId);
				}
			} else {
				// 类似 role 单据导出
				String number = dynamicObject.getString(NUMBER);
				if (number.startsWith(numberPrefix) && data.indexOf(number) > -1) {
					ids.add(pkId);
				}
			}
		}
		return ids;
	}

	/**
	 * Parses the model JSON and collects summary config ids referenced by its main process.
	 */
	public static void loadMobileBillSummaryForModel(String entityNumber, String data, List<DynamicObject> lists) {
		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(data);
		Set<Long> ids = findIdsWhenMatchForBillSummary(entityNumber, bpmnModel);
		addDynamicObjects(entityNumber, lists, ids);
	}
	
	/**
	 * The returned ids can be passed to loadAuditCommentGroupForSchemeOrModel to add the comments'
	 * groups.
	 */
	public static Set<Long> loadCommonAuditCommentForModel(String entityNumber, String data, List<DynamicObject> lists) {
		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(data);
		Set<Long> ids = findIdsWhenMatchForAuditComment(entityNumber, bpmnModel);
		addDynamicObjects(entityNumber, lists, ids);
		return ids;
	}
	
	/**
	 * Every patch resource with data is applied to the default model JSON and scanned. Each other
	 * resource, including the default one itself, scans the unpatched default, so it may be
	 * scanned several times; the set removes duplicates. Patch resources with empty data are
	 * skipped.
	 */
	public static void loadMobileBillSummaryForScheme(String entityNumber, DynamicObject[] resources,
			List<DynamicObject> lists) {
		Set<Long> ids = new HashSet<>();
		String defaultResource = getDefaultSchemeResource(resources);
		BpmnModel bpmnModel = null;
		for (DynamicObject resource : resources) {
			String data = resource.getString("data");
			String name = resource.getString("name");
			if (name.endsWith(ModelDataJsonConstants.MODEL_PATCH_JSON)) {
				if(WfUtils.isEmpty(data)) {
					continue;
				}
				bpmnModel = new BpmnJsonConverter().convertToBpmnModel(BpmnDiffUtil.applyPatch(defaultResource, data));
			} else {
				bpmnModel = ProcessDefinitionUtil.getBpmnModel(defaultResource);
			}
			
			ids.addAll(findIdsWhenMatchForBillSummary(entityNumber, bpmnModel));
		}
		addDynamicObjects(entityNumber, lists, ids);
	}
	
	/**
	 * Same resource walk as loadMobileBillSummaryForScheme, matching audit comment numbers; the
	 * ids are also returned for the group lookup.
	 */
	public static Set<Long> loadCommonAuditCommentForScheme(String entityNumber, DynamicObject[] resources,
			List<DynamicObject> lists) {
		Set<Long> ids = new HashSet<>();
		String defaultResource = getDefaultSchemeResource(resources);
		BpmnModel bpmnModel = null;
		for (DynamicObject resource : resources) {
			String data = resource.getString("data");
			String name = resource.getString("name");
			if (name.endsWith(ModelDataJsonConstants.MODEL_PATCH_JSON)) {
				if(WfUtils.isEmpty(data)) {
					continue;
				}
				bpmnModel = new BpmnJsonConverter().convertToBpmnModel(BpmnDiffUtil.applyPatch(defaultResource, data));
			} else {
				bpmnModel = ProcessDefinitionUtil.getBpmnModel(defaultResource);
			}
			
			ids.addAll(findIdsWhenMatchForAuditComment(entityNumber, bpmnModel));
		}
		addDynamicObjects(entityNumber, lists, ids);
		return ids;
	}

	/**
	 * Adds the groups of the given comments plus all their ancestor groups. Each group's
	 * longnumber is split on "." and every segment is looked up as a group number. Example:
	 * longnumber "01.02.03" adds the groups numbered 01, 02 and 03. The records are loaded from
	 * entityNumber, not from the group table queried here.
	 */
	public static void loadAuditCommentGroupForSchemeOrModel(String entityNumber, Set<Long> commonAuditCommentIds,
			List<DynamicObject> lists) {
		Set<Long> groupIds = new HashSet<Long>();
		Set<String> longNumbers = new HashSet<String>();
		QFilter[] filters = new QFilter[]{new QFilter("id", "in", commonAuditCommentIds)};
		DynamicObjectCollection auditComments = QueryServiceHelper.query(
				"wf_commonauditcommenttree", "id,group",filters);
		if(auditComments != null && !auditComments.isEmpty()) {
			for (DynamicObject auditComment : auditComments) {
				Long groupId = auditComment.getLong("group");
				if(!WfUtils.isEmpty(groupId)) {
					groupIds.add(groupId);
				}
			}
		}
		QFilter[] groupFilters = new QFilter[]{new QFilter("id", "in", groupIds)};
		DynamicObjectCollection auditCommentGroups = QueryServiceHelper.query(
				"wf_auditcommentgroup", "longnumber",groupFilters);
		if(auditCommentGroups != null && !auditCommentGroups.isEmpty()) {
			for (DynamicObject auditCommentGroup : auditCommentGroups) {
				String longNumber = auditCommentGroup.getString("longnumber");
				String[] num = longNumber.split("\\.");
				if (num != null && num.length > 0) {
					for (String numString : num) {
						longNumbers.add(numString);
					}
				}
			}
		}
		
		QFilter[] groupFiltersForId = new QFilter[]{new QFilter(NUMBER, "in", longNumbers)};
		DynamicObjectCollection auditCommentGroupsForIds = QueryServiceHelper.query(
				"wf_auditcommentgroup", "id",groupFiltersForId);
		if(auditCommentGroupsForIds != null && !auditCommentGroupsForIds.isEmpty()) {
			for (DynamicObject auditCommentGroupsForId: auditCommentGroupsForIds) {
				long groupId = auditCommentGroupsForId.getLong("id");
				groupIds.add(groupId);
			}
		}
		
		addDynamicObjects(entityNumber, lists, groupIds);
	}

	/**
	 * Returns the data of the first resource whose name ends with the model JSON name and whose
	 * data is non-empty, or "" if none.
	 */
	private static String getDefaultSchemeResource(DynamicObject[] resources) {
		String defaultResource = "";
		for (DynamicObject resource : resources) {
			String data = resource.getString("data");
			String name = resource.getString("name");
			if (!WfUtils.isEmpty(data) && name.endsWith(ModelDataJsonConstants.MODEL_JSONNAME)) {
				defaultResource = data;
				break;
			}
		}
		return defaultResource;
	}

	/**
	 * Collects summary numbers from the main process, then keeps every record of entityNumber
	 * whose number is among them. Returns an empty set when there is no main process or no flow
	 * elements. For process types other than AuditFlow and BizFlow no numbers are gathered, so the
	 * result is empty.
	 */
	private static Set<Long> findIdsWhenMatchForBillSummary(String entityNumber, BpmnModel bpmnModel) {
		Set<Long> ids = new HashSet<>();
		kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();
		if (WfUtils.isNullObject(process)) {
			return ids;
		}
		List<FlowElement> flowElementList = process.getFlowElementList();
		if (CollectionUtil.isEmpty(flowElementList)) {
			return ids;
		}

		Set<String> billSummaryNumbers = new HashSet<>();
		String processType = process.getProcessType();
		if (ProcessType.AuditFlow.name().equals(processType)) {
			List<AuditTask> auditTasks = process.findFlowElementsOfType(AuditTask.class);
			for (AuditTask auditTask : auditTasks) {
				BillSetting billSetting = auditTask.getBillSetting();
				// Only mobile form keys ending in "$" name a summary config; see
				// getBillSummeryNumber.
				String mobilFormKey = billSetting.getMobilFormKey();
				if (!WfUtils.isEmpty(mobilFormKey)) {
					String billSummeryNumber = getBillSummeryNumber(mobilFormKey);
					if (WfUtils.isNotEmpty(billSummeryNumber)) {
						billSummaryNumbers.add(billSummeryNumber);
					}
				}
			}
		} else if (ProcessType.BizFlow.name().equals(processType)) {
			for (FlowElement flowElement : flowElementList) {
				if (flowElement instanceof UserTask) {
					UserTask userTask = (UserTask) flowElement;
					String bizFlowBillSummary = userTask.getBizFlowBillSummary();
					if (WfUtils.isNotEmpty(bizFlowBillSummary)) {
						billSummaryNumbers.add(bizFlowBillSummary);
					}
					String floatLayerBillSummary = userTask.getFloatLayerBillSummary();
					if (WfUtils.isNotEmpty(floatLayerBillSummary)) {
						billSummaryNumbers.add(floatLayerBillSummary);
					}
				} else if (flowElement instanceof CallActivity) {
					CallActivity callActivity = (CallActivity) flowElement;
					String bizFlowBillSummary = callActivity.getBizFlowbillSummary();
					if (WfUtils.isNotEmpty(bizFlowBillSummary)) {
						billSummaryNumbers.add(bizFlowBillSummary);
					}
					String floatLayerBillSummary = callActivity.getFloatLayerBillSummary();
					if (WfUtils.isNotEmpty(floatLayerBillSummary)) {
						billSummaryNumbers.add(floatLayerBillSummary);
					}
				}
			}

			// Beyond the summaries named on tasks, adds relation-card and stacked-card summary
			// configs for every bill type the flow touches.
			Set<String> billNumbers = getBillNumbersInProcess(flowElementList);
			QFilter billNumberFilter = new QFilter("billtype", "in", billNumbers);
			Set<String> scenes = new HashSet<>();
			scenes.add(BillSummaryType.billRelationCardSummary.name());
			scenes.add(BillSummaryType.billRelationStackedCardSummary.name());
			QFilter sceneFilter = new QFilter("scene", "in", scenes);
			// Sorted newest first, so bills.add keeps only the most recently modified config per
			// scene and bill type. Two configs for the same pair modified at t1<t2 yield only t2's
			// number.
			DynamicObject[] billSummarys = BusinessDataServiceHelper.load("wf_mbillsummary_cfg", "scene,number,billtype",
					new QFilter[] { billNumberFilter, sceneFilter }, "modifytime desc");
			if (billSummarys != null && billSummarys.length > 0) {
				Set<String> bills = new HashSet<>(billSummarys.length);
				for (DynamicObject billSummary : billSummarys) {
					String billType = billSummary.getString("billtype_id");
					String scene = billSummary.getString("scene");
					String key = String.format("%s_%s", scene, billType);
					if (bills.add(key)) {
						billSummaryNumbers.add(billSummary.getString(NUMBER));
					}
				}
			}
		}

		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(entityNumber, IDNUMBER, null);
		for (DynamicObject dynamicObject : dynamicObjects) {
			String number = dynamicObject.getString(NUMBER);
			if (billSummaryNumbers.contains(number)) {
				ids.add((Long) dynamicObject.getPkValue());
			}
		}

		return ids;
	}

	/**
	 * BillTask contributes its entity and source entity numbers, and that check runs independently
	 * of the else-if chain that follows. Auto and broadcast tasks hold an entity id, which is
	 * turned into a number through the metadata lookup.
	 */
	private static Set<String> getBillNumbersInProcess(List<FlowElement> flowElementList) {
		Set<String> billNumbers = new HashSet<>();
		if (CollectionUtil.isNotEmpty(flowElementList)) {
			for (FlowElement flowElement : flowElementList) {
				if (flowElement instanceof BillTask) {
					BillTask billTask = (BillTask)flowElement;
					billNumbers.add(billTask.getEntityNumber());
					billNumbers.add(billTask.getSourceEntityNumber());
				}
				if (flowElement instanceof UserTask) {
					billNumbers.add(((UserTask)flowElement).getEntityNumber());
				} else if (flowElement instanceof CallActivity) {
					billNumbers.add(((CallActivity)flowElement).getEntityNumber());
				} else if (flowElement instanceof AutoTask) {
					AutoTask autoTask = (AutoTask) flowElement;
					String entityId = autoTask.getEntityId();
					String entityNumber = MetadataDao.getNumberById(entityId);
					billNumbers.add(entityNumber);
				} else if (flowElement instanceof WaitTask) {
              		billNumbers.add(((WaitTask) flowElement).getEntityNumber());
				} else if (flowElement instanceof BroadcastTask) {
					BroadcastTask broadcastTask = (BroadcastTask) flowElement;
					String entityId = broadcastTask.getEntityId();
					String entityNumber = MetadataDao.getNumberById(entityId);
					billNumbers.add(entityNumber);
				}
			}
		}
		return billNumbers;
	}

	/**
	 * Strips a trailing "$": "abc$" gives "abc", while "abc" or an empty key gives "".
	 */
	private static String getBillSummeryNumber(String mobilFormKey) {
		if (WfUtils.isNotEmpty(mobilFormKey) && mobilFormKey.endsWith("$")) {
			return mobilFormKey.substring(0, mobilFormKey.length() - 1);
		}
		return "";
	}
	
	/**
	 * Keeps the id of every record whose number equals the number of any audit comment on any
	 * audit task of the main process. Tasks without a comment model are ignored, and a missing
	 * main process gives an empty set.
	 */
	private static Set<Long> findIdsWhenMatchForAuditComment(String entityNumber, BpmnModel bpmnModel) {
		Set<Long> ids = new HashSet<>();
		kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();
		if (!WfUtils.isNullObject(process)) {
			List<AuditTask> auditTasks = process.findFlowElementsOfType(AuditTask.class);
			DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(entityNumber, IDNUMBER, null);
			for (DynamicObject dynamicObject : dynamicObjects) {
				Long pkId = (Long) dynamicObject.getPkValue();
				String number = dynamicObject.getString(NUMBER);
				for (AuditTask auditTask : auditTasks) {
					if (auditTask.getAuditCommentModel() != null) {
						List<AuditComment> auditComments = auditTask.getAuditCommentModel().getAuditComments();
						for (AuditComment auditComment : auditComments) {
							if (number.equals(auditComment.getNumber())) {
								ids.add(pkId);
							}
						}
					}
				}
			}
		}
		
		return ids;
	}

	/**
	 * Loads the full records for the ids using the entity's metadata and appends them; nothing
	 * already in lists is checked, so repeated calls can add the same record twice.
	 */
	private static void addDynamicObjects(String entityNumber, List<DynamicObject> lists, Set<Long> ids) {
		DynamicObject[] objects = BusinessDataReader.load(ids.toArray(new Long[ids.size()]),
				EntityMetadataCache.getDataEntityType(entityNumber), Boolean.FALSE);
		if (objects != null && objects.length > 0) {
			for (DynamicObject object : objects) {
				lists.add(object);
			}
		}
	}

	/**
	 * Rejects an import when the target store already holds the same process key with a different
	 * type. The manage center checks process definitions, otherwise models are checked. The
	 * message names the existing kind as the opposite of processType: a business flow when
	 * importing an AuditFlow, otherwise an approval flow.
	 */
	public static void checkProcessTypeConsistent(String processNumber, String processType, boolean manageCenter) {
		QFilter[] filters = new QFilter[] { new QFilter("key", "=", processNumber),
				new QFilter("type", "!=", processType) };
		String entity = manageCenter ? "wf_processdefinition" : "wf_model";
		if(QueryServiceHelper.exists(entity, filters)) {
			String text = ModelType.AuditFlow.name().equals(processType) ? ResManager.loadKDString("业务流", "ImportExportProcessUtil_1", "bos-wf-engine") : ResManager.loadKDString("审批流", "ImportExportProcessUtil_2", "bos-wf-engine");
			throw new KDBizException(String.format(ResManager.loadKDString("已存在流程编码为“%1$s”的“%2$s”，流程类型不一致，不能导入。", "ImportExportProcessUtil_3", "bos-wf-engine"),
					processNumber, text));
		}
	}
	
}
