/*
 * Mixin for entities that track attribute changes. gatherAttributeModifyRecord compares a new
 * value with the value stored on the entity object. When they differ, it puts an old/new record
 * into the implementor's map, keyed by attribute, so a later change to the same attribute replaces
 * the earlier record.
 */
package kd.bos.workflow.engine.task;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;

public interface AttributeModifyRecordWare {
	Map<String, AttributeModifyRecord> getAttributesModifyRecords();

	void clearAttributesModifyRecords();

	default void gatherAttributeModifyRecord(DynamicObject entityObject, String attribute, Object newValue) {
		try {
			// Only entities with a non-empty id are compared. Any exception, including one from a
			// null entity object here, is logged and swallowed.
			boolean isEntityUpdate = WfUtils.isNotEmpty(entityObject.getLong("id"));
			// 数据库表与实体对象不一致时会有null值，过滤处理
			if (null != entityObject && isEntityUpdate) {
				Object oldValue = entityObject.get(attribute);
				boolean isValueChange = true;
				if (null == newValue || null == oldValue) {
					if ("endTime".equals(attribute))// endtime结束时间有空值时总视为变化
						isValueChange = true;
					else if (null == newValue && null == oldValue)
						isValueChange = false;// 都为空时
					else
						isValueChange = true;// 前后有一个为空
				} else if (newValue instanceof Boolean || newValue instanceof String || newValue instanceof Long) {
					String nv = String.valueOf(newValue), ov = String.valueOf(oldValue);
					isValueChange = !nv.equalsIgnoreCase(ov);
				} else if (newValue instanceof Date) {
					Date nv = (Date) newValue, ov = (Date) oldValue;
					isValueChange = !nv.equals(ov);
				}

				if (isValueChange)
					getAttributesModifyRecords().put(attribute,
							new AttributeModifyRecord(attribute, oldValue, newValue));
			}
		} catch (Exception e) {
			LogFactory.getLog(getClass()).error(WfUtils.getExceptionStacktrace(e));
		}
	}
}
