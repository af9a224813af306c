/*
 * Converts conditional-rule entities to and from JSON, using the platform's DcJsonSerializer with
 * the "wf_conditionalrule" entity metadata. Serializing writes out the entity's backing
 * DynamicObject. Deserializing first builds a DynamicObject from the JSON. packageConfig then
 * copies its fields into a target entity: a new ConditionalRuleEntityImpl, or, in the query
 * variant, the stored entity found by id. packageConfig picks expression mode (expression plus
 * condition rows) when the expression is non-empty, and plugin mode otherwise.
 */
package kd.bos.workflow.engine.management.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 条件规则实体与JSON互转
 */
public class ConditionalRuleConvertUtil {
	/**
	 * Entity number used both for the metadata lookup in getDynamicObject and for the repository
	 * lookup by id.
	 */
	private static final String WF_CONDITIONALRULE = "wf_conditionalrule";
	private static final String ID = "id";
	private static final String SHOWTEXT = "showtext";
	private static final String TYPE = "type";
	private static final String DESCRIPTION = "description";
	private static final String ELEMENTID = "elementid";
	private static final String VERSION = "version";
	private static final String ENTRY = "entryentity";
	private static final String LEFTBRACKET = "leftbracket";
	private static final String PARAMTYPE = "paramtype";
	private static final String PARAM = "param";
	private static final String PARAMNUMBER = "paramnumber";
	private static final String PARAMDATATYPE = "paramdatatype";
	private static final String OPERATION = "operation";
	private static final String VALUE = "value";
	private static final String RIGHTBRACKET = "rightbracket";
	private static final String LOGIC = "logic";
	private static final String VALUETYPE = "valueType";
	private static final String ENTITYNUMBER = "entitynumber";
	private static final String EXPRESSION = "expression";
	private static final String PLUGIN = "plugin";

	/**
	 * 条件规则实体转换字符串
	 *
	 * @param conditionalRuleModel
	 */
	public static String conditionalRuleToJson(ConditionalRuleEntity conditionalRuleModel) {
		DynamicObject dynamicObject = conditionalRuleModel.getDynamicObject();
		// The binder is built from the entity's own DynamicObjectType, so the written JSON follows
		// whatever type the entity carries rather than the cached metadata.
		DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(dynamicObject.getDynamicObjectType());
		DcJsonSerializer jser = new DcJsonSerializer(binder);
		jser.setIsLocaleValueFull(true);
		jser.setSerializeComplexProperty(true);
		// Set before serializeToString runs, so properties without a database column are also
		// written to the JSON.
		binder.setOnlyDbProperty(false);
		return jser.serializeToString(dynamicObject, null);
	}

	/**
	 * 条件规则实体转换
	 *
	 * @param json
	 */
	public static ConditionalRuleEntity jsonToConditionalRuleModel(String json) {
		// Always produces a new entity; an id present in the JSON is copied across but nothing is
		// read from the repository.
		DynamicObject dataEntity = getDynamicObject(json);
		return getCondRuleModel(dataEntity);
	}

	/**
	 * 条件规则实体转换（已有id时先查询）
	 *
	 * @param json
	 */
	public static ConditionalRuleEntity jsonConditionalRuleModelWithQuery(String json) {
		DynamicObject dataEntity = getDynamicObject(json);
		ConditionalRuleEntity condRuleModel = getCondRuleModelWithQuery(dataEntity);
		condRuleModel.getDynamicObject();
		return condRuleModel;
	}

	/**
	 * 条件规则实体组装
	 *
	 * @param dynamicObject
	 */
	public static ConditionalRuleEntity getCondRuleModel(DynamicObject dynamicObject) {
		ConditionalRuleEntity condRule = new ConditionalRuleEntityImpl();
		packageConfig(dynamicObject,condRule);
		return condRule;
	}
	/**
	 * 条件规则实体组装（已有id时先查询）
	 *
	 * @param dynamicObject
	 */
	private static ConditionalRuleEntity getCondRuleModelWithQuery(DynamicObject dynamicObject) {
		ConditionalRuleEntity condRule = null;
		// When the JSON carries an id that WfUtils treats as non-empty, the stored entity is
		// loaded and then overlaid; fields absent from the JSON keep their stored values.
		if (WfUtils.isNotEmpty(Long.valueOf(dynamicObject.getLong(ID)))) {
			condRule = (ConditionalRuleEntity) getRepositoryService().findEntityById(Long.valueOf(dynamicObject.getLong(ID)), WF_CONDITIONALRULE);
		} else {
			condRule = new ConditionalRuleEntityImpl();
		}
		packageConfig(dynamicObject,condRule);
		return condRule;
	}
	/**
	 * 组装条件规则内容
	 *
	 * @param dynamicObject
	 * @param condRule
	 */
	private static void packageConfig(DynamicObject dynamicObject,ConditionalRuleEntity condRule) {
		// Showtext, type, description, elementid and version are only overwritten when present.
		// Id, procdefid and validtime below are always assigned, even when missing from the JSON.
		if (dynamicObject.get(SHOWTEXT) != null)
			condRule.setShowtext((ILocaleString) dynamicObject.get(SHOWTEXT));
		if (dynamicObject.get(TYPE) != null)
			condRule.setType(dynamicObject.get(TYPE).toString());
		if (dynamicObject.get(DESCRIPTION) != null)
			condRule.setDescription((ILocaleString) dynamicObject.get(DESCRIPTION));
		if (dynamicObject.get(ELEMENTID) != null)
			condRule.setElementid(dynamicObject.get(ELEMENTID).toString());
		if (dynamicObject.get(VERSION) != null)
			condRule.setVersion(dynamicObject.get(VERSION).toString());
		// Must come before the entry rows are built, because each condition row is linked to
		// condRule.getId().
		condRule.setId(dynamicObject.getLong(ID));
		condRule.setProcdefid(dynamicObject.getLong("procdefid"));
		condRule.setValidtime(dynamicObject.getDate(ManagementConstants.VALIDTIME));
		String expression = null;
		// The assignment inside the condition captures the text for use below. A null or empty
		// expression (for example "") falls through to plugin mode. In that branch, expression,
		// property and entry rows are left as they are.
		if (dynamicObject.get(EXPRESSION) != null && WfUtils.isNotEmpty(expression = dynamicObject.get(EXPRESSION).toString())) {
			/**
			 * 添加表达式方式
			 */
			condRule.setExpression(expression);
			if (dynamicObject.get("property") != null) {
				condRule.setProperty(dynamicObject.get("property").toString());
			}
			// The entry list is always replaced in expression mode, with an empty list when the
			// JSON has no rows.
			List<ConditionalEntity> conditionals = new ArrayList<>();
			DynamicObjectCollection entity = dynamicObject.getDynamicObjectCollection(ENTRY);
			if (!entity.isEmpty()) {
				String id = null;
				String value = null;
				for (DynamicObject dynObj : entity) {
					id = dynObj.getString(ID);
					value = dynObj.getString(VALUE);
					// A row that already has a non-empty id keeps it. A row without one uses the
					// constructor that takes no row id. Otherwise the two calls pass the same
					// fields.
					if (id != null && WfUtils.isNotEmpty(id)) {
						// "seq" is passed through so each condition row keeps its position in the
						// rule.
						conditionals.add(new ConditionalEntityImpl(id, condRule.getId(),
								dynObj.getString(LEFTBRACKET),
								dynObj.getString(PARAMNUMBER),
								dynObj.getString(OPERATION), value,
								dynObj.getString(RIGHTBRACKET), dynObj.getString(LOGIC),
								dynObj.getString(VALUETYPE),
								dynObj.getString(ENTITYNUMBER),
								dynObj.getInt("seq")));
					} else {
						conditionals.add(new ConditionalEntityImpl(condRule.getId(),
								dynObj.getString(LEFTBRACKET),
								dynObj.getString(PARAMNUMBER),
								dynObj.getString(OPERATION), value,
								dynObj.getString(RIGHTBRACKET), dynObj.getString(LOGIC),
								dynObj.getString(VALUETYPE),
								dynObj.getString(ENTITYNUMBER),
								dynObj.getInt("seq")));
					}
				}
			}
			condRule.setEntryentity(conditionals);
		} else {
			/**
			 * 添加插件方式
			 */
			if (dynamicObject.get(PLUGIN) != null) {
				condRule.setPlugin(dynamicObject.get(PLUGIN).toString());
			}
		}
	}

	/**
	 * 获取条件规则DynamicObject
	 *
	 * @param json
	 */
	private static DynamicObject getDynamicObject(String json) {
		// Deserialization always uses the cached wf_conditionalrule metadata, whatever type the
		// serialized side used.
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(WF_CONDITIONALRULE);
		DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(mainEntityType);
		DcJsonSerializer jser = new DcJsonSerializer(binder);
		return (DynamicObject) jser.deserializeFromString(json, null);
	}

	/**
	 * 获取RepositoryService
	 */
	private static RepositoryService getRepositoryService() {
		// The workflow service is looked up on every call; nothing is cached here.
		WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
		return wfService.getRepositoryService();
	}
}
