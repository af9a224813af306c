/*
 * Copies values from a bill's business object into reserved business fields of a workflow task's
 * dynamic object. setTaskBizField finds the bill subject model for the task's entity number and
 * reads its JSON mapping list. For each mapping it asks the dynobject data source from
 * TaskExtendFieldsFactory for the value of one or more semicolon-separated business fields. Values
 * for the reserved text and multilingual fields are cut to 255 characters before being set on the
 * task field, and any returned formats are gathered into a JSON object stored under bizformat.
 */
package kd.bos.workflow.feature.taskfield;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.feature.taskfield.datasource.ITaskExtendFieldsDataSource;

/**
 * 任务中扩展字段方法
 */
public class TaskExtendFieldHelper {
	private static Log logger = LogFactory.getLog(TaskExtendFieldHelper.class);
	private static final String STR_ISFORMAT = "isFormat";
	// 业务预留文本字段
	private static final String[] BUSINESSPRESETSTRFIELD = { "biz_str1", "biz_str2" };
	// 业务预留多语文本字段
	private static final String[] BUSINESSMULFIELD = { "biz_strmul1", "biz_strmul2" };

	/**
	 * wf_task
	 * 
	 * @param entity
	 */
	public static void setTaskBizField(TaskEntity entity) {
		setTaskBizField(entity, "wf_task");
	}

	/**
	 * 
	 * @param entity
	 * @param entityName
	 */
	public static void setTaskBizField(Entity entity, String entityName) {

		// The task's dynamic object must carry entityNumber and businessKey, which together
		// identify the bill whose values are copied.
		DynamicObject dynamicObject = entity.getDynamicObject();
		BillSubjectModelEntity billSubjectModel = Context.getCommandContext().getBillSubjectModelEntityManager()
				.findBillSubjectByEntityNumber(dynamicObject.getString("entityNumber"));
		// With no bill subject model or a blank mapping text nothing is configured, so the task is
		// left unchanged.
		if (billSubjectModel == null) {
			return;
		}
		String billId = billSubjectModel.getBillId();
		String businessFieldMappingInfo = billSubjectModel.getBusinessFieldMappingInfo();
		if (StringUtils.isBlank(businessFieldMappingInfo)) {
			return;
		}
		// Any failure inside, such as an unknown data source type or malformed mapping JSON, is
		// logged at info level and swallowed; task fields set before the failure keep their new
		// values, while the cache entry and bizformat are left untouched.
		try {
			ITaskExtendFieldsDataSource extendFieldsDataSource = TaskExtendFieldsFactory.getInstance()
					.createTaskExtendFieldsDataSource("dynobject");
			// One params map is shared by every mapping: entry stays empty, entityId carries the
			// bill id, and isMulField and isFormat are overwritten for each mapping before its
			// lookup.
			Map<String, Object> params = new HashMap<>();
			Map<String, String> entryArr = new HashMap<>(3);
			params.put("entry", entryArr);
			params.put("entityId", billId);
			// Each mapping item names the target task field in fieldlist, the source paths in
			// mapping and an optional Boolean isFormat.
			List<Map<String, Object>> mappingInfos = SerializationUtils.fromJsonString(businessFieldMappingInfo,
					List.class);
			JSONObject fieldFormat = new JSONObject();
			mappingInfos.forEach(map -> {
				String businessFields = (String) map.get("mapping");
				String taskField = (String) map.get("fieldlist");
				Boolean isMulField = (ArrayUtils.contains(BUSINESSMULFIELD, taskField)) ? Boolean.TRUE : Boolean.FALSE;
				params.put("isMulField", isMulField);
				Boolean isFormat = map.get(STR_ISFORMAT) != null ? (Boolean) map.get(STR_ISFORMAT) : Boolean.FALSE;
				params.put(STR_ISFORMAT, isFormat);
				// A mapping such as billno;remark yields two paths, which the data source resolves
				// one by one and joins into a single value.
				String[] arr = businessFields.split(";");
				TaskBusinessFieldInfo info = extendFieldsDataSource.getValue(dynamicObject.getString("entityNumber"),
						dynamicObject.getString("businessKey"), params, arr);
				/**
				 * 当前仅实现了单据标题获取获取值
				 * 动态对象依赖于业务对象，业务对象依赖于持久化，因此会将库中此刻的值拉取过来，也就是冗余的字段
				 * 下面的一些判断将直接从业务对象的值中拉取，所以需要判断是否简化值
				 * 这次简化主要使用在预留的两个标题字段（biz_str1、biz_str2）
				 */
				Object value = info.getValue();
				// Only biz_str1 and biz_str2 are cut to their first 255 characters; other plain
				// text fields are set as returned.
				if (StringUtils.isNotBlank(value) && ArrayUtils.contains(BUSINESSPRESETSTRFIELD, taskField)) {
					value = StringUtils.substring((String) value, 0, 255);
				}
				// For biz_strmul1 and biz_strmul2 the value is a locale string: unsupported
				// languages are stripped from it in place first, then WfUtils.subILocaleString
				// limits it to 255.
				if (StringUtils.isNotBlank(value) && isMulField) {
					removeNoUseLanguage((ILocaleString) value);
					value = WfUtils.subILocaleString((ILocaleString) value, 255);
				}
				// 根据field设置值
				dynamicObject.set(taskField, value);
				// Formats are keyed by task field, so two mappings to the same task field keep
				// only the later format.
				if (info.getFormat() != null && !info.getFormat().isEmpty()) {
					fieldFormat.put(taskField, info.getFormat());
				}
			});
			// cacheKey生成 参考 WfUtils.findBusinessObject
			String cacheKey = String.format("findbizobj_%s.%s", dynamicObject.getString("entityNumber"),
					dynamicObject.getString("businessKey"));
			// The entry is removed once after all mappings are processed, not between them.
			Context.getCommandContext().getCachedDynamicObj().remove(cacheKey);
			// bizformat is written only when some mapping produced a non-empty format; otherwise
			// its current value is kept.
			if (!fieldFormat.isEmpty()) {
				dynamicObject.set("bizformat", SerializationUtils.toJsonString(fieldFormat));
			}
		} catch (Exception e) {
			logger.info("setTaskBizField_fail: " + e.getMessage());
		}

	}

	/**
	 * Removes from the given locale string every language key that matches no name in
	 * WfUtils.getSupportLangs(); the caller keeps using the same, now smaller, object.
	 */
	private static void removeNoUseLanguage(ILocaleString ls) {

		Lang[] supportLangs = WfUtils.getSupportLangs();
		Iterator<String> iterator = ls.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			boolean supported = false;
			for (Lang lang : supportLangs) {
				if (lang.name().equals(key)) {
					supported = true;
					break;
				}
			}
			if (!supported) {
				// Removing through the iterator lets keys be dropped while the key set is being
				// walked.
				iterator.remove();
			}
		}
	}

}
