/*
 * Collects the names of parameters that hold users, tagged by where they come from. Fields of a
 * bill entity whose referenced entity id is contained in "bos_user" are prefixed "ENTI_" for the
 * main entity, or "ENTRY_<entry>." for entry rows. Process macros of data type "user" are prefixed
 * "PROC_". getExtractUserItems merges the main entity's fields, the fields of each top-level entry
 * and the process macros into one set, so duplicates collapse.
 */
package kd.bos.workflow.validation.validator.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IRefBillField;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.workflow.bpmn.model.Macro;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.engine.WfUtils;

/**
 * 人员\部门\岗位
 */
public class PartRelationValueCalcUtil {
	/**
	 * 提取【人员】类型参数名称.
	 * 
	 * 来源：实体所有【人员类型】字段(值类型为【基础资料】类型，基础资料实体为【BOS用户 bos_user】）
	 * 		流程信息属性集参数（数据类型为【人员】类型）
	 * @deprecated
	 * */
	@Deprecated
	public static Set<String> getExtractUserItems(Process process) {
		Set<String> ret = new HashSet<>();
		// 实体指定字段
		MainEntityType mainEntity = EntityMetadataCache.getDataEntityType(process.getEntraBill());
		Set<String> itemsFromEntity = extractUserItemsFromEntityCache(mainEntity);
		ret.addAll(itemsFromEntity);
		// Only entries that are direct properties of the main entity are scanned; collections
		// nested inside an entry are not visited.
		for (IDataEntityProperty prop : mainEntity.getProperties()) {
			if (prop instanceof EntryProp) {
				ret.addAll(extractUserItemsFromEntityCache(((EntryProp) prop).getDynamicCollectionItemPropertyType()));
			}
		}
		// 流程自定义的信息属性
		Set<String> itemsFromProcess = extractUserItemsFromProcess(process);
		ret.addAll(itemsFromProcess);
		return ret;
	}
	
	/**
	 * 从实体缓存/元数据中获取当前单据中字段类型为[用户类型]的字段集合
	 * */
	public static Set<String> extractUserItemsFromEntityCache(DynamicObjectType entityType) {
		Set<String> items = new HashSet<>();
		String valuePrefix = "ENTI_";
		// 实体类型
		if (entityType instanceof EntryType) {
			// 单据体的话就要加前缀
			valuePrefix = "ENTRY_" + entityType.getName() + ".";
		}
		String baseEntityId = null;
		boolean isUserProp = false;
		String refPersonType = "bos_user";
		for (IDataEntityProperty item : entityType.getProperties()) {
			// Reset for each property so an id from the previous field cannot carry over.
			baseEntityId = null;
			isUserProp = false;
			// 基础资料
			if (item instanceof BasedataProp) {
				baseEntityId = ((BasedataProp) item).getBaseEntityId();
			}
			// 多选基础资料
			if (item instanceof MulBasedataProp) {
				baseEntityId = ((MulBasedataProp) item).getBaseEntityId();
			}
			// 实体,值类型为【单据】
			if (item instanceof IRefBillField) {
				// 不管是单据类型的单选还是【单据】标准文本属性，都可以通过此方法获取到值
				baseEntityId = ((IRefBillField) item).getBillEntityId();
			}
			// This uses contains, not equals, so any non-empty id that is a substring of
			// "bos_user" counts, e.g. "bos_user" itself or "user".
			isUserProp = WfUtils.isNotEmpty(baseEntityId) && refPersonType.contains(baseEntityId);
			if (isUserProp) {
				String value = item.getName();
				// 排除系统自带字段modifier\auditor
				if("modifier".equals(value) || "auditor".equals(value)) { 
					continue;
				}
				String newValue = valuePrefix + value;
				items.add(newValue);
			}
		}
		return items;
	}
	
	/**
	 * 获取bizinfo中用户类型的信息属性
	 * */
	 public static Set<String> extractUserItemsFromProcess(Process process) {
		Set<String> items = new HashSet<>();
		// A null process gives an empty set, without the currentParticipant entry.
		if(WfUtils.isNullObject(process)) {
			return items;
		}
		for (Macro marco : process.getMacros()) {
			if ("user".equals(marco.getDataType())) {
				String value = marco.getName();
				items.add("PROC_" + value);
			}
		}
		// 流程的预置参数
		items.add("PROC_" + "currentParticipant");
		return items;
	}
}
