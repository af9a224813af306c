/*
 * Reads business field values for a workflow task from the bill's business object and turns them
 * into display values with optional formatting hints. getValue loads the object through
 * WfUtils.findBusinessObject, passes each requested field path to calcValue, and joins several
 * results with semicolons, or as locale strings when the target is multilingual. calcValue takes
 * the first path segment, then recurses through base data objects and entry collections with the
 * rest of the path, turning booleans, combo keys and locale strings into text. When isFormat is
 * on, numeric and date values also carry precision, currency and date settings in a JSON format.
 */
package kd.bos.workflow.feature.taskfield.datasource;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.feature.taskfield.TaskBusinessFieldInfo;

/**
 * 通过动态对象--获取相关业务字段
 * 
 */
public class TaskExtendFieldsFromDynamicObject implements ITaskExtendFieldsDataSource {

	/**
	 * 日志打印
	 */
	private static Log logger = LogFactory.getLog(TaskExtendFieldsFromDynamicObject.class);

	private static final String STR_VALUE = "value";
	private static final String STR_FORMAT = "format";
	private static final String STR_TYPE = "type";
	private static final String STR_SCALE = "scale";
	private static final String STR_CURRENCYNUMBER = "currencyNumber";
	private static final String STR_NUMBER = "number";
	private static final String STR_ZEROSHOW = "zeroShow";

	/**
	 * 查找业务数据对象，通过业务字段拼接比如 billstatus,sale.org,entry.material和模板ID
	 * 
	 */
	@Override
	public TaskBusinessFieldInfo getValue(String billNo, String billId, Map<String, Object> params, String... fields) {
		TaskBusinessFieldInfo info = new TaskBusinessFieldInfo();
		DynamicObject dynObj = WfUtils.findBusinessObject(billId, billNo);
		// When the business object cannot be found, the result has neither value nor format.
		if (dynObj == null) {
			return info;
		}
		Boolean isFormat = (Boolean) params.get("isFormat");
		// isMulField defaults to false when absent; isFormat is taken as given.
		Boolean isMulField = (Boolean) Optional.ofNullable(params.get("isMulField")).orElse(Boolean.FALSE);
		List<Object> valueList = new ArrayList<>();
		JSONObject formatObj = new JSONObject();
		for (String fieldName : fields) {
			try {
				// Each path is resolved on its own, and its format keys are merged into one flat
				// object, so a key such as scale from a later path replaces the same key from an
				// earlier one.
				Map<String, Object> result = calcValue(dynObj, fieldName, billNo, isFormat, isMulField);
				valueList.add(result.get(STR_VALUE));
				if (StringUtils.isNotBlank(result.get(STR_FORMAT))) {
					formatObj.putAll((Map) result.get(STR_FORMAT));
				}
			} catch (Exception e) {
				// A null placeholder keeps one entry per path, and with formatting on the failed
				// path gets an empty format under its own name.
				logger.info("calc field [" + fieldName + "],errorinfo is :" + e.getMessage());
				if (isFormat) {
					formatObj.put(fieldName, new JSONObject());
				}
				valueList.add(null);
			}

		}
		info.setFormat(formatObj);
		Object value;
		// With several paths, locale strings are chained with semicolons; plain values drop blanks
		// and join the rest, so A01 and B give A01;B.
		if (valueList.size() > 1) {
			if (isMulField) {
				ILocaleString tmp = new LocaleString();
				for (Object obj : valueList) {
					tmp = WfMultiLangUtils.jointILocaleString(tmp, (ILocaleString) obj, ";");
				}
				value = tmp;
			} else {
				value = valueList.stream().filter(StringUtils::isNotBlank).map(String::valueOf)
						.collect(Collectors.joining(";"));
			}
		} else {
			// A single path passes its value through with its own type, such as BigDecimal or a
			// locale string.
			value = valueList.get(0);
		}
		info.setValue(value);
		return info;
	}

	/**
	 * 
	 * @param dynObj
	 * @param fieldName
	 * @return
	 */
	private Map<String, Object> calcValue(DynamicObject dynObj, String fieldName, String billNo, Boolean isFormat,
			Boolean isMulField) {
		Map<String, Object> map = new HashMap<>(2);
		String fieldn = null;
		String fieldp = null;
		// The path is split at its first dot: entry.material.name gives fieldn entry and fieldp
		// material.name, the remainder used for nested objects and collections.
		if (fieldName.contains(".")) {
			// 表达式
			fieldn = fieldName.split("\\.")[0];
			fieldp = fieldName.replaceFirst(fieldn + ".", "");
		} else {
			fieldn = fieldName;
		}
		// Both the value and its property metadata are looked up by the first segment only.
		Object tmp = dynObj.get(fieldn);
		// 是否有精度
		JSONObject format = new JSONObject();
		// 获取属性
		IDataEntityProperty property = dynObj.getDynamicObjectType().getProperties().get(fieldn);
		// Read for the current user; only the date branch uses it, for its time area.
		FormatObject userFormat = InteServiceHelper.getUserFormat(RequestContext.get().getCurrUserId());
		if (tmp instanceof BigDecimal && isFormat) {
			// Amount fields take scale and currency from the control currency, using
			// priceprecision for price fields; if the control property is set but empty, only type
			// and zeroShow are written.
			if (property instanceof AmountProp) {
				AmountProp p = (AmountProp) property;
				String controlPropName = p.getControlPropName();
				if (StringUtils.isNotBlank(controlPropName)) {
					DynamicObject currency = (DynamicObject) dynObj.get(controlPropName);
					if (currency != null) {
						Integer scale = (Integer) currency.get("amtprecision");
						if (property instanceof PriceProp) {
							scale = (Integer) currency.get("priceprecision");
						}
						format.put(STR_SCALE, scale);
						format.put(STR_CURRENCYNUMBER, currency.get(STR_NUMBER));
						format.put("currencySign", currency.get("sign"));
					}

				} else {
					// With no control property, fixed CNY defaults apply with scale 4 for prices
					// and 2 for other amounts.
					format.put("currencySign", "￥");
					format.put(STR_CURRENCYNUMBER, "CNY");
					format.put(STR_SCALE, property instanceof PriceProp ? 4 : 2);
				}
				format.put(STR_TYPE, "amountProp");
				format.put(STR_ZEROSHOW, p.isZeroShow());
			} else if (property instanceof QtyProp) {
				// Quantity fields take scale and number from the unit object named by the control
				// property, otherwise scale 2.
				QtyProp p = (QtyProp) property;
				String controlPropName = p.getControlPropName();
				if (StringUtils.isNotBlank(controlPropName)) {
					DynamicObject currency = (DynamicObject) dynObj.get(controlPropName);
					if (currency != null) {
						format.put(STR_SCALE, currency.get("precision"));
						format.put(STR_CURRENCYNUMBER, currency.get(STR_NUMBER));
					}
				} else {
					format.put(STR_SCALE, 2);
				}
				format.put(STR_TYPE, "qtyProp");
				format.put(STR_ZEROSHOW, p.isZeroShow());

			} else {
				// Any other BigDecimal property is treated as a plain decimal field with its own
				// scale.
				DecimalProp p = (DecimalProp) property;
				format.put(STR_ZEROSHOW, p.isZeroShow());
				format.put(STR_SCALE, p.getScale());
				format.put(STR_TYPE, "numberProp");
				// 防止精度超过服务端
				tmp = p.getScale() > 10 ? ((BigDecimal) tmp).setScale(10, RoundingMode.HALF_UP) : tmp;

				tmp = p.getPrecision() > 23 ? ((BigDecimal) tmp).round(new MathContext(23, RoundingMode.HALF_UP)) : tmp;
			}

		} else if (tmp instanceof Date && isFormat) {

			// Dates carry display format, mask, region and time zone type from the property, plus
			// the user's time area only when one is set.
			DateTimeProp p = (DateTimeProp) property;
			format.put("format", p.getDisplayFormatString());
			format.put("mask", p.getMask());
			format.put("regionType", p.getRegionType());
			format.put("timeZone", p.getTimeZoneTransType());
			format.put(STR_TYPE, "dateProp");
			if (userFormat.getDateFormat().getTimeArea() != null) {
				format.put("timeArea", userFormat.getDateFormat().getTimeArea());
			}
		} else if (tmp instanceof DynamicObject) {
			// Item-class fields ignore the path the user gave and use the property's display
			// property, as does a base data field named without a path.
			if (property instanceof ItemClassProp || fieldp == null) {
				fieldp = ((BasedataProp) property).getDisplayProp();
			}
			// The nested call resolves the rest of the path on the base data object, and its
			// format is merged into this one.
			Map<String, Object> tmpMap = calcValue((DynamicObject) tmp, fieldp, billNo, isFormat, isMulField);
			if (tmpMap != null) {
				tmp = tmpMap.get(STR_VALUE);
				format.putAll((Map<? extends String, ? extends Object>) tmpMap.get(STR_FORMAT));
			}
		} else if (tmp instanceof DynamicObjectCollection) {
			Set<Object> set = new HashSet<>(20);
			DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) tmp;
			// Only the first 20 rows are read; non-blank row values are deduplicated in a hash
			// set, so rows M1, M2, M1 give M1 and M2 in no fixed order, joined with commas, and
			// row formats are dropped.
			for (int i = 0; i < dynamicObjectCollection.size() && i != 20; i++) {
				DynamicObject dynamicObject = dynamicObjectCollection.get(i);
				Map<String, Object> resultMap = calcValue(dynamicObject, fieldp, billNo, isFormat, isMulField);
				Optional.ofNullable(resultMap).ifPresent(tmpMap -> {
					if (StringUtils.isNotBlank(tmpMap.get(STR_VALUE))) {
						set.add(tmpMap.get(STR_VALUE));
					}
				});
			}
			if (isMulField) {
				ILocaleString ls = new LocaleString();
				for (Object value : set) {
					ls = WfMultiLangUtils.jointILocaleString(ls, (ILocaleString) value, ",");
				}
				tmp = ls;
			} else {
				tmp = StringUtils.join(set.toArray(), ',');
			}
		} else if (tmp instanceof Boolean) {
			// Booleans become the localized yes or no text from the bos-wf-engine resources,
			// whether or not formatting is on.
			tmp = (boolean) tmp ? ResManager.loadResFormat("是", "TaskBusinessFieldInfo_0", "bos-wf-engine")
					: ResManager.loadResFormat("否", "TaskBusinessFieldInfo_1", "bos-wf-engine");
		} else if ((tmp instanceof Long || tmp instanceof Integer) && isFormat) {
			// Whole numbers are turned into BigDecimal with scale 0 so they format like decimal
			// fields.
			DecimalProp p = (DecimalProp) property;
			format.put(STR_ZEROSHOW, p.isZeroShow());
			format.put(STR_SCALE, 0);
			format.put(STR_TYPE, "numberProp");
			if (tmp instanceof Long) {
				tmp = new BigDecimal((long) tmp);
			} else {
				tmp = new BigDecimal((int) tmp);
			}
		} else if (tmp instanceof ILocaleString) {
			// Multilingual targets keep all languages; others get only the current locale's text.
			tmp = isMulField ? (ILocaleString) tmp : ((ILocaleString) tmp).getLocaleValue();
		} else if (property instanceof MulComboProp || property instanceof ComboProp) {
			// Reached only for values not matched above, such as a combo's key string; its keys
			// are replaced by their captions.
			ComboProp p = (ComboProp) property;
			tmp = getDisPlayCaptionOfComboxByKey(p, tmp);

		}
		// A multilingual target always receives a locale string, with null becoming an empty one,
		// so getValue can chain the results.
		if (isMulField && !(tmp instanceof ILocaleString)) {
			tmp = new LocaleString((tmp != null) ? tmp.toString() : "");
		}
		map.put(STR_VALUE, tmp);
		map.put(STR_FORMAT, format);
		return map;
	}

	/**
	 * 下拉框和多选下拉框值转换
	 * 
	 * @param property
	 * @param key
	 * @return
	 */
	private String getDisPlayCaptionOfComboxByKey(ComboProp property, Object key) {
		// Splits the key on commas and adds the caption of each matching item in key order: with
		// items A to Alpha and B to Beta, key A,C gives Alpha, as unmatched keys are dropped; a
		// blank key or no items gives an empty string.
		StringJoiner sj = new StringJoiner(",");
		List<ValueMapItem> comboItems = property.getComboItems();

		if (comboItems != null && !comboItems.isEmpty() && StringUtils.isNotBlank(key)) {
			String[] keys = ((String) key).split(",");
			for (int i = 0; i < keys.length; i++) {
				for (final ValueMapItem map : comboItems) {
					if (StringUtils.isNotBlank(keys[i]) && keys[i].equals(map.getValue())) {
						sj.add(map.getName().toString());
					}
				}
			}
		}
		return sj.toString();
	}

}
