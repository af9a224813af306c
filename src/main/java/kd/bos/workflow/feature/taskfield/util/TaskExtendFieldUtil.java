/*
 * Finds business fields on workflow task entities and uses them to build SQL select lists, copy
 * values between objects, format values for display and filter field maps. There are two kinds of
 * business field: eight built-in biz_ names, and developer extension fields in table group A whose
 * names contain the developer prefix plus _biz_. A configuration-center JSON lists, per bill,
 * fields that are not yet repaired, which the select builder skips, and whether participant repair
 * is still pending. JSON format info stored in a bizformat property drives formatValue, and
 * formatTaskBusinessFieldVlue writes the resulting display values into companion fields named by
 * the caller. All methods are static and keep no state beyond the logger and constants.
 */
package kd.bos.workflow.feature.taskfield.util;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.Format;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.format.CurrencyFormatObject;
import kd.bos.entity.format.DateFormatObject;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.format.NumberFormatObject;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;

public class TaskExtendFieldUtil {

    private static final String STR_ITEMS = "items";
    private static final String STR_ITEM  = "item";
    /**
     * Suffix added to a field key to name the column or companion field that holds its formatted
     * value, for example biz_date becomes biz_date_format.
     */
    private static final String STR_FORMAT = "_format";
    /**
     * Table group that extension business fields must belong to in order to be picked up by the
     * name-prefix tests below.
     */
    private static final String STR_A      = "A";
    private static Log logger             = LogFactory.getLog(TaskExtendFieldUtil.class);
    /**
     * Built-in business field names; isBusinessMappingField accepts a property only when its name
     * is exactly one of these eight.
     */
    private static final String[] DEFAULT_BUSINESSFIELD = { "biz_date", "biz_number", "biz_str1", "biz_str2",
        "biz_date2", "biz_number2", "biz_strmul1", "biz_strmul2" };
    /**
     * Subset of the built-in fields that getTaskBusinessSelectFields selects through the
     * multi-language SQL helper instead of a plain table column.
     */
    private static final String[] BUSINESSMULFIELD = { "biz_strmul1", "biz_strmul2" };

    /**
     * @description 获取动态表单属性信息(日期)
     * @param entityNumber 单据标识
     * @param fieldName 字段密钥
     * @return Object
     */
    public static Object getDateFormaByEntityNumber(String entityNumber, String fieldName, String property) {
        // Returns the value of the given key from the "item" map of the form control whose id
        // equals fieldName, or null when the client form metadata has no "items" array or no
        // control matches.
        MetadataService metaService = ServiceFactory.getService(MetadataService.class);
        // 获取表单元数据信息
        String metadata = metaService.loadClientFormMeta(entityNumber);
        JSONObject json = SerializationUtils.fromJsonString(metadata, JSONObject.class);
        Map<String, Object> map = new HashMap<>();
        // getPropertyByFieldName fills map with every key of the matching control, so a non-empty
        // map means a match was found and its "item" entry is present.
        if (json.get(STR_ITEMS) != null) {
            getPropertyByFieldName(json.get(STR_ITEMS), fieldName, map);
            if (!map.isEmpty()) {
                Map<String, Object> item = (Map<String, Object>)map.get(STR_ITEM);
                return item.get(property);
            }
        }
        return null;
    }

    /**
     * @description 根据字段密钥获取目标属性
     * @param jsonObj 父级属性
     * @param fieldName 字段密钥
     * @param result 获取目标属性
     * @return void
     */
    private static void getPropertyByFieldName(Object jsonObj, String fieldName, Map<String, Object> result) {
        // Depth-first walk over the nested "items" lists of the form metadata; anything that is
        // not a List is ignored, so the recursion stops at leaves. fieldName must be non-null
        // because equals is called on it.
        if (jsonObj instanceof List) {
            List<Map<String, Object>> obj = (List<Map<String, Object>>)jsonObj;
            for (Map<String, Object> map : obj) {
                // Children are searched before the node's own id is tested, and every match is
                // merged with putAll, so when several controls share the id, the last match
                // visited supplies the values for shared keys.
                Object item = map.get(STR_ITEMS);
                if (item != null) {
                    getPropertyByFieldName(item, fieldName, result);
                }
                // A node counts only if it has a non-null "item" entry and its "id" equals
                // fieldName; the id is cast to String.
                if (map.get(STR_ITEM) != null && (fieldName.equals(((String)map.get("id"))))) {
                    result.putAll(map);
                }
            }
        }
    }


    /**
     * Copies every extension business field from source to target by property name, matching on
     * table group A and a name containing the developer prefix joined to "biz". This test is
     * looser than isBusinessMappingExtField, since it has no type check and no trailing
     * underscore. Null arguments or a disabled switch leave target unchanged.
     */
    public static void setExtendTaskBusinessField(DynamicObject target,DynamicObject source){
        if(target==null || source==null){
            return;
        }
        try {
            if(WfConfigurationUtil.isAllowExtendTaskFields()){
                String isv = AppMetaServiceHelper.getDeveloperInfo();
                // With developer prefix "abc" the joiner yields "abc_biz", which is matched with
                // contains, so both "abc_bizflag" and "abc_biz_amount" pass.
                StringJoiner sj = new StringJoiner("_");
                sj.add(isv).add("biz");
                DataEntityPropertyCollection properties = source.getDataEntityType().getProperties();
                properties.forEach(p ->{
                    if(p.getName().contains(sj.toString())&&STR_A.equals(p.getTableGroup())){
                        target.set(p.getName(),source.get(p.getName()));
                    }
                });
            }
        } catch (Exception e) {
            // Any failure, such as target lacking a property that source has, is logged at info
            // level and swallowed, so fields already copied before the error stay set on target.
            logger.info("WfUtils_setExtendTaskBusinessField:任務實體設置二開的業務字段出錯，請檢查:"+e.getMessage());
        }
    }

    /**
     * 根据实体查询扩展业务新增的字段
     * @param entityNumber
     * @return  ,bizField,bizField1,bizField2
     */
    public static String getExtBusinessFieldByEntityNumber(String entityNumber){
        // Returns the matching property names joined by commas with a leading comma so the caller
        // can append them to an existing field list. With prefix "abc" and fields abc_biz_amt and
        // abc_biz_date it returns ",abc_biz_amt,abc_biz_date"; with no matches, a blank entity
        // number or the switch off it returns "".
        StringJoiner extBusinessFieldStr = new StringJoiner(",");
        if(WfUtils.isNotEmpty(entityNumber) && WfConfigurationUtil.isAllowExtendTaskFields()){
            String isv = AppMetaServiceHelper.getDeveloperInfo();
            StringJoiner sj = new StringJoiner("_");
            sj.add(isv).add("biz");
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            dataEntityType.getProperties().forEach(p -> {
                if (p.getName().contains(sj.toString()) && STR_A.equals(p.getTableGroup())) {
                    extBusinessFieldStr.add(p.getName());
                }
            });
        }
        // StringJoiner.length reports the joined length, so zero means no field was added and no
        // leading comma is emitted.
        if(extBusinessFieldStr.length()>0){
            return ","+extBusinessFieldStr.toString();
        }
        return extBusinessFieldStr.toString();
    }

    public static JSONObject getTaskBusinessSelectFields(String entityNumber, String tableAlias) {
        // Passing null as billEntityNumber makes getNotRepairedBusinessMappingField return an
        // empty map, so no field is skipped as unrepaired in this overload.
        return getTaskBusinessSelectFields(entityNumber,null, tableAlias,null,null);
    }
    /**
     * 获取二开的业务字段的sql查询字符串
     * @param entityNumber
     * @param billEntityNumber 单据实体
     * @param tableAlias
     * @param groupTableAlias 分组附表别名
     * @return 扩展的业务字段需要查询流程实例表的字段
     */
    public static JSONObject getTaskBusinessSelectFields(String entityNumber,String billEntityNumber, String tableAlias,String mulTableAlias,String groupTableAlias) {
        // Builds a JSON with three entries. taskBusinessFieldStr holds SQL select fragments,
        // fieldRelateFormatField maps each decimal or datetime key to its key + "_format" alias,
        // and businessFiledMap maps each selected key to itself. Note that entityNumber is passed
        // as the scope argument and billEntityNumber as the bill key to
        // getNotRepairedBusinessMappingField.
        JSONObject result = new JSONObject();
        JSONObject fieldRelateFormatField = new JSONObject();
        JSONObject businessFiledMap = new JSONObject();
        StringBuilder sb = new StringBuilder();
        // A blank entity number returns the three entries empty rather than null.
        if (WfUtils.isNotEmpty(entityNumber)) {
            Boolean allowExtendTaskFields = WfConfigurationUtil.isAllowExtendTaskFields();
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
            Map<String, String> notRepairedBusinessMappingField = getNotRepairedBusinessMappingField(entityNumber,billEntityNumber);
            String isv = AppMetaServiceHelper.getDeveloperInfo();
            // Built-in fields are always considered; extension fields are considered only when the
            // global switch is on and the property passes the table group, prefix and type test.
            for (Map.Entry<String,IDataEntityProperty> entry : allFields.entrySet()) {
                if(!isBusinessMappingField(entry.getValue())) {
                    if(!allowExtendTaskFields||!isBusinessMappingExtField(isv,entry.getValue())){
                        continue;
                    }
                }
                //未修复的数据，不直接回写到流程实例表
                if(notRepairedBusinessMappingField.containsKey(entry.getKey())){
                    continue;
                }
                businessFiledMap.put(entry.getKey(),entry.getKey());
                IDataEntityProperty property = entry.getValue();
                // Multi-language fields get their SQL from the language helper and are followed by
                // "," while plain fields are followed by ", ". Either way the string ends with a
                // trailing separator that the caller must deal with.
                if(ArrayUtils.contains(BUSINESSMULFIELD,entry.getKey())){
                    sb.append(WfMultiLangUtils.getGeneralLangSQL(entityNumber, tableAlias, mulTableAlias,property.getAlias(),entry.getKey(),entry.getKey())).append(",");
                }else {
                    // Properties with a table group read from the group table alias, others from
                    // the main alias. For key biz_number with column alias fnumber, no group and
                    // tableAlias t, the fragment is "t.fnumber biz_number, ".
                    sb.append(entry.getValue().getTableGroup() != null ? groupTableAlias : tableAlias).append(".")
                            .append(property.getAlias()).append(" ").append(entry.getKey()).append(", ");
                }
                // Decimal and datetime fields also select the fbillno column of the main alias
                // under the key + "_format" alias, and the pairing is recorded so callers know
                // which column receives the formatted value.
                if(property instanceof DecimalProp || property instanceof DateTimeProp){
                    sb.append(tableAlias).append(".")
                            .append("fbillno").append(" ").append(entry.getKey()).append(STR_FORMAT).append(", ");
                    fieldRelateFormatField.put(entry.getKey(), entry.getKey() + STR_FORMAT);
                }
            }
        }
        result.put("fieldRelateFormatField", fieldRelateFormatField);
        result.put("taskBusinessFieldStr", sb.toString());
        result.put("businessFiledMap",businessFiledMap);
        return result;
    }

    //判断是否需要查询二开的单据体的字段
    public static boolean isNeedQueryBusinessField(String entitynumber){
        // True when the cache holds a non-empty business field string for the entity.
        String fields = WfCacheHelper.getBusinessField(entitynumber);
        return !WfUtils.isEmpty(fields);
    }

    //获取二开的单据体的字段
    public static JSONObject getTaskBusinessEntityFields(String entityNumber,String billEntityNumber) {
        // Same selection rules as getTaskBusinessSelectFields, but the fragments are bare field
        // keys for an ORM-style select instead of table.column pairs. For decimal biz_number the
        // fragment is "biz_number,billno biz_number_format, ". The extension test here uses the
        // overload that looks up the developer prefix per property.
        JSONObject result = new JSONObject();
        JSONObject fieldRelateFormatField = new JSONObject();
        JSONObject businessFiledMap = new JSONObject();
        StringBuilder sb = new StringBuilder();
        if (WfUtils.isNotEmpty(entityNumber)) {
            Boolean allowExtendTaskFields = WfConfigurationUtil.isAllowExtendTaskFields();
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
            Map<String, String> notRepairedBusinessMappingField = getNotRepairedBusinessMappingField(entityNumber,billEntityNumber);
            for (Map.Entry<String,IDataEntityProperty> entry : allFields.entrySet()) {
                if(!isBusinessMappingField(entry.getValue())) {
                    if(!allowExtendTaskFields||!isBusinessMappingExtField(entry.getValue())){
                        continue;
                    }
                }
                //未修复的数据，不直接回写到流程实例表
                if(notRepairedBusinessMappingField.containsKey(entry.getKey())){
                    continue;
                }
                businessFiledMap.put(entry.getKey(),entry.getKey());
                IDataEntityProperty property = entry.getValue();

                sb.append(entry.getKey()).append(",");

                if(property instanceof DecimalProp || property instanceof DateTimeProp){
                    sb.append("billno").append(" ").append(entry.getKey()).append(STR_FORMAT).append(", ");
                    fieldRelateFormatField.put(entry.getKey(), entry.getKey() + STR_FORMAT);
                }
            }
        }
        result.put("fieldRelateFormatField", fieldRelateFormatField);
        result.put("taskBusinessFieldStr", sb.toString());
        result.put("businessFiledMap",businessFiledMap);
        return result;
    }

    /**
     * @description 动态表单字段格式化
     * @param value 值
     * @param formatInfo 字段格式化信息
     * @return Object
     */
    @Deprecated
    public static Object formatValue(Object value, Map<String, Object> formatInfo) {
        // Uses the current user's format settings and changes them in place on the object returned
        // by InteServiceHelper before building the formatter. Blank values and missing or empty
        // formatInfo come back unchanged.
        if (StringUtils.isBlank(value) || formatInfo == null || formatInfo.isEmpty()) {
            return value;
        }
        Object copyValue = value;
        FormatObject formatObject = InteServiceHelper.getUserFormat(RequestContext.get().getCurrUserId());
        String type = (String)formatInfo.get("type");
        // 默认精度为0
        int scale = formatInfo.get("scale") != null ? (int)formatInfo.get("scale") : 0;
        String zeroShow =
            formatInfo.get("zeroShow") != null ? String.valueOf(formatInfo.get("zeroShow")) : "false";
        FormatTypes formatTypes = null;
        if ("dateProp".equals(type)){
            formatTypes = FormatTypes.Date;
            Object format = formatInfo.get("format");
            Object regionType = formatInfo.get("regionType");
            Object mask = formatInfo.get("mask");
            DateFormatObject userSettingDateFormat = formatObject.getDateFormat();
            Object dateFormat;
            // 日期控件格式化，单据上format有优先，没有掩码为第二优先级，最后使用用户自定义格式
            if (StringUtils.isNotBlank(format)) {
                dateFormat = formatInfo.get("format");
            } else if (StringUtils.isNotBlank(mask)) {
                dateFormat = formatInfo.get("mask");
            } else if (StringUtils.isNotBlank(regionType) && 2 == (int)regionType) {
                dateFormat = new StringBuilder(userSettingDateFormat.getDateFormat()).append(" ")
                    .append(formatObject.getTimeFormat().getTimeFormat()).toString();
            } else {
                dateFormat = userSettingDateFormat.getDateFormat();
            }
            formatObject.getDateFormat().setDateFormat((String)dateFormat);
        } else if ("qtyProp".equals(type) || "numberProp".equals(type)) {
            formatTypes = FormatTypes.Number;
            formatObject.getNumberFormat().setMinimumFractionDigits(scale);
            formatObject.getNumberFormat().setZeroShow(zeroShow);
        } else if ("amountProp".equals(type)) {
            formatTypes = FormatTypes.Currency;
            Object currencyNumber = formatInfo.get("currencyNumber");
            if (StringUtils.isNotBlank(currencyNumber)) {
                formatObject.getCurrencyFormat().setCurrencyNumber((String)currencyNumber);
            }
            Object currencySign = formatInfo.get("currencySign");
            if (StringUtils.isNotBlank(currencySign)) {
                formatObject.getCurrencyFormat().setCurrencySymbols((String)currencySign);
            }
            formatObject.getCurrencyFormat().setMinimumFractionDigits(scale);
            formatObject.getCurrencyFormat().setZeroShow(zeroShow);
        } else {
            // 其他类型不格式化，零值返回空
            if (copyValue instanceof BigDecimal && ((BigDecimal)copyValue).doubleValue() == 0) {
                return null;
            }
            return value;
        }

        try {
            Format format = FormatFactory.get(formatTypes).getFormat(formatObject);
            // A null formatter leaves the value unformatted. A zero BigDecimal still returns null
            // when zeroShow is "false", so with amountProp, no zeroShow and value 0.00 the result
            // is null even though formatting ran.
            value = format == null ? value : format.format(value);
            if("false".equals(zeroShow)
                && copyValue instanceof BigDecimal && ((BigDecimal)copyValue).doubleValue() == 0){
                return null;
            }
            return value;
        }catch (Exception e){
            // Formatting exceptions are logged and the value is returned; if format.format had
            // already replaced it, the formatted value is returned.
            logger.info("format value is error:"+value+e.getMessage());
            return value;
        }
    }


    /**
     * @description 动态表单字段格式化（格式化对象formatObject由调用方传入）
     * @param value 值
     * @param formatInfo 字段格式化信息
     * @return Object
     */
    public static Object formatValue(Object value, Map<String, Object> formatInfo,FormatObject formatObject) {
        // Same rules and results as the other formatValue overload, but the settings are copied
        // into a fresh FormatObject. On the caller's formatObject only getters are called, so one
        // instance can be reused across many fields.
        if (StringUtils.isBlank(value) || formatInfo == null || formatInfo.isEmpty()) {
            return value;
        }
        FormatObject tmpFormatObject = new FormatObject();

        Object copyValue = value;
        String type = (String)formatInfo.get("type");
        // 默认精度为0
        int scale = formatInfo.get("scale") != null ? (int)formatInfo.get("scale") : 0;
        String zeroShow =
            formatInfo.get("zeroShow") != null ? String.valueOf(formatInfo.get("zeroShow")) : "false";
        FormatTypes formatTypes = null;
        if ("dateProp".equals(type)){
            formatTypes = FormatTypes.Date;
            Object format = formatInfo.get("format");
            Object regionType = formatInfo.get("regionType");
            Object mask = formatInfo.get("mask");
            DateFormatObject userSettingDateFormat = formatObject.getDateFormat();
            Object dateFormat;
            // 日期控件格式化，单据上format有优先，没有掩码为第二优先级，最后使用用户自定义格式
            if (StringUtils.isNotBlank(format)) {
                dateFormat = formatInfo.get("format");
            } else if (StringUtils.isNotBlank(mask)) {
                dateFormat = formatInfo.get("mask");
            } else if (StringUtils.isNotBlank(regionType) && 2 == (int)regionType) {
                dateFormat = new StringBuilder(userSettingDateFormat.getDateFormat()).append(" ")
                    .append(formatObject.getTimeFormat().getTimeFormat()).toString();
            } else {
                dateFormat = userSettingDateFormat.getDateFormat();
            }
            // Only the chosen pattern differs from the user setting; time zone and locale are
            // carried over from the caller's date format.
            DateFormatObject tmp =  new DateFormatObject((String)dateFormat,
                userSettingDateFormat.getTimeArea(),
                userSettingDateFormat.getLocaleStr());
            tmpFormatObject.setDateFormat(tmp);
        } else if ("qtyProp".equals(type) || "numberProp".equals(type)) {
            formatTypes = FormatTypes.Number;
            NumberFormatObject userSettingNumberFormat = formatObject.getNumberFormat();
            // Separator, grouping, negative style and maximum fraction digits come from the
            // caller's number format; zeroShow and the minimum fraction digits come from
            // formatInfo. With scale 2, 5 is shown with two decimals, such as 5.00 under a dot
            // decimal point.
            NumberFormatObject tmp = new NumberFormatObject(
                    userSettingNumberFormat.getDecimalPoint(),
                    userSettingNumberFormat.getNumSeparator(), zeroShow,
                    userSettingNumberFormat.getNumGroupFormat(),
                    userSettingNumberFormat.getNegativeFormat());
            tmp.setGroupingUsed(userSettingNumberFormat.isGroupingUsed());
            tmp.setMaximumFractionDigits(userSettingNumberFormat.getMaximumFractionDigits());
            tmp.setMinimumFractionDigits(scale);
            tmpFormatObject.setNumberFormat(tmp);
        } else if ("amountProp".equals(type)) {
            formatTypes = FormatTypes.Currency;
            CurrencyFormatObject userSettingCurrencyFormat = formatObject.getCurrencyFormat();
            // The currency prefix flag and position, separators, grouping and maximum digits are
            // copied from the caller; currency number and symbol are overridden only when
            // formatInfo has non-blank values.
            CurrencyFormatObject tmp = new CurrencyFormatObject(userSettingCurrencyFormat.getCnyShowPrefix(),userSettingCurrencyFormat.getCurrPosFormat(),
                userSettingCurrencyFormat.getDecimalPoint(),userSettingCurrencyFormat.getNumSeparator(),zeroShow,
                userSettingCurrencyFormat.getNumGroupFormat(),userSettingCurrencyFormat.getNegativeFormat());
            Object currencyNumber = formatInfo.get("currencyNumber");
            if (StringUtils.isNotBlank(currencyNumber)) {
                tmp.setCurrencyNumber((String)currencyNumber);
            }
            Object currencySign = formatInfo.get("currencySign");
            if (StringUtils.isNotBlank(currencySign)) {
                tmp.setCurrencySymbols((String)currencySign);
            }

            tmp.setGroupingUsed(userSettingCurrencyFormat.isGroupingUsed());
            tmp.setMaximumFractionDigits(userSettingCurrencyFormat.getMaximumFractionDigits());
            tmp.setMinimumFractionDigits(scale);
            tmpFormatObject.setCurrencyFormat(tmp);
        } else {
            // 其他类型不格式化，零值返回空
            if (copyValue instanceof BigDecimal && ((BigDecimal)copyValue).doubleValue() == 0) {
                return null;
            }
            return value;
        }

        try {
            Format format = FormatFactory.get(formatTypes).getFormat(tmpFormatObject);
            value = format == null ? value : format.format(value);
            if("false".equals(zeroShow)
                && copyValue instanceof BigDecimal && ((BigDecimal)copyValue).doubleValue() == 0){
                return null;
            }
            return value;
        }catch (Exception e){
            logger.info("format value is error:"+value+e.getMessage());
            return value;
        }
    }


    /**
     * @param dynObject 流程实例字段
     * @param params 动态表单字段
     * @description 格式化流程任务业务字段值(最终需要格式化的业务字段的显示值写入到流程任务实例对应字段上。)
     * @return void
     */
    @Deprecated
    public static void formatTaskBusinessFieldVlue(DynamicObject dynObject, JSONObject params) {
        // Parses the bizformat JSON as field key to format info. For each key that has format info
        // and is present in params, it formats the object's value for that key and stores it in
        // the field named by params, so params maps source key to destination field. Example:
        // bizformat {"biz_number":{"type":"numberProp","scale":2}} with params
        // {"biz_number":"biz_number_format"} writes the formatted number into biz_number_format.
        String bizFormat = dynObject.getString("bizformat");
        Map<String, Object> map = (Map<String, Object>)SerializationUtils.fromJsonString(bizFormat, Map.class);
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            // 动态表单字段对应的扩展字段
            if (entry.getValue() != null && params.containsKey(key)) {
                Map<String, Object> formatInfo = (Map<String, Object>)entry.getValue();
                // 格式化字段值及格式化
                Object formatValue = formatValue(dynObject.get(key), formatInfo);
                // 格式化后值保存到扩展字段中
                if (params.get(key) != null) {
                    // A key whose params value is null is formatted but never written.
                    dynObject.set((String)params.get(key), formatValue);
                }
            }
        }
    }


    /**
     * @param dynObject 流程实例字段
     * @param params 动态表单字段
     * @description 格式化流程任务业务字段值(最终需要格式化的业务字段的显示值写入到流程任务实例对应字段上。格式化对象由调用方传入)
     * @return void
     */
    public static void formatTaskBusinessFieldVlue(DynamicObject dynObject, JSONObject params,FormatObject formatObject) {
        // Same flow as the deprecated overload, but formatting uses the caller-supplied
        // FormatObject through the non-mutating formatValue. Keys present in params but absent
        // from bizformat are not touched.
        String bizFormat = dynObject.getString("bizformat");
        Map<String, Object> map = (Map<String, Object>)SerializationUtils.fromJsonString(bizFormat, Map.class);
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            // 动态表单字段对应的扩展字段
            if (entry.getValue() != null && params.containsKey(key)) {
                Map<String, Object> formatInfo = (Map<String, Object>)entry.getValue();
                // 格式化字段值及格式化
                Object formatValue = formatValue(dynObject.get(key), formatInfo,formatObject);
                // 格式化后值保存到扩展字段中
                if (params.get(key) != null) {
                    dynObject.set((String)params.get(key), formatValue);
                }
            }
        }
    }

    //判断是否为二开的默认业务字段
    public static final boolean isBusinessMappingField(IDataEntityProperty p){
        // Exact name match against the eight built-in fields; a null property is never a business
        // field.
        if(p!=null){
            return ArrayUtils.contains(DEFAULT_BUSINESSFIELD,p.getName());
        }
        return false;
    }
    //判断是否流程二开的业务字段
    public static final boolean isBusinessMappingExtField(String isv,IDataEntityProperty p){
        // The developer prefix is supplied by the caller, so loops can fetch it once; null
        // properties return false.
        if(p!=null){
            // The rule needs table group "A" and a name containing isv + "_biz_". The type test
            // passes when the property's class is DecimalProp or a subclass of it, when its
            // class is DateTimeProp or a subclass of it, or when its class is TextProp or a
            // superclass of it and the name does not end in "_tag".
            return STR_A.equals(p.getTableGroup())
                    && p.getName().contains(isv+"_biz_")
                    && (DecimalProp.class.isAssignableFrom(p.getClass())
                    || DateTimeProp.class.isAssignableFrom(p.getClass())
                    || (p.getClass().isAssignableFrom(TextProp.class)&&!p.getName().endsWith("_tag")));
        }
        return false;
    }

    //判断是否流程二开的业务字段
    @Deprecated
    public static final boolean isBusinessMappingExtField(IDataEntityProperty p){
       // Looks up the developer prefix on every call, which adds a service call per property when
       // used inside field loops.
       String isv = AppMetaServiceHelper.getDeveloperInfo();
       return isBusinessMappingExtField(isv,p);
    }

    /**
     * 判断是否需要继续运行修复参与人
     * @param entityNumber 单据标识
     * @return 配置中该单据仍有未修复的参与人时返回false，否则返回true
     */
    public static boolean isRepaireParticipantFinish(String entityNumber){
        // Reads the configuration-center JSON of bills that need extension fields updated. For
        // config {"billA":{"wf_participant":1}}, entity billA returns false, meaning repair is not
        // finished. A blank entity, missing config, unknown bill or absent key returns true.
        if(WfUtils.isNotEmpty(entityNumber)) {
            Object configCenterVal = WfConfigurationUtil.getNeedUpdateExtFieldEntitynumbers();
            if (configCenterVal != null) {
                Map<String, Object> tempMap = Optional.ofNullable((Map<String, Object>) SerializationUtils.fromJsonString((String) configCenterVal, Map.class)).orElseGet(() -> new HashMap<>());
                Object entityObj = tempMap.get(entityNumber);
                if (entityObj instanceof Map) {
                    Map<String, Object> entityMap = (Map<String, Object>) entityObj;
                    if (entityMap.get("wf_participant") != null) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * 根据单据获取未修复字段
     * @param scope 参数 wf_task wf_hitaskinst wf_hicomment
     * @param entityNumber
     * @return
     */
    public static Map<String, String> getNotRepairedBusinessMappingField(String scope,String entityNumber){
        // Returns the map stored under the scope key for the given bill in the
        // configuration-center JSON, with wf_hicomment read from the wf_hitaskinst entry. Config
        // {"billA":{"wf_hitaskinst":{"biz_str1":"x"}}} with scope wf_hicomment and bill billA
        // yields {"biz_str1":"x"}. Blank input, missing config, unknown bill or absent scope give
        // an immutable empty map.
        if(StringUtils.isNotBlank(scope)&&StringUtils.isNotBlank(entityNumber)){
            Object configCenterVal = WfConfigurationUtil.getNeedUpdateExtFieldEntitynumbers();
            if(StringUtils.isNotBlank(configCenterVal)){
                String currentScope = scope.equalsIgnoreCase("wf_hicomment")?"wf_hitaskinst":scope;
                Map<String,Object> tempMap = Optional.ofNullable((Map<String,Object>)SerializationUtils.fromJsonString((String)configCenterVal,Map.class)).orElseGet(()->new HashMap<>());
                Object entityObj = tempMap.get(entityNumber);
                if(entityObj instanceof Map){
                    Map<String,Object> entityMap = (Map<String,Object>)entityObj;
                    if(entityMap.get(currentScope)!=null){
                        // The inner value is cast without checking, so its entries are used as
                        // they were parsed.
                        return (Map<String, String>) entityMap.get(currentScope);
                    }
                }
            }
        }

        return Collections.emptyMap();
    }

    /**
     * 判断是否需要移除该特殊属性（业务字段需要随单据扩展；此外,扩展流程任务字段全局配置新增的bizformat 字段，也随单据扩展）
     */
    public static Boolean isSpecialPropNeedRemove(String entityNumber, IDataEntityProperty fieldProp) {
        // True only for the three workflow task entities when the property is a built-in business
        // field, a developer extension business field or the bizformat field; a null property
        // gives false.
        if(fieldProp==null){
            return Boolean.FALSE;
        }
        if(("wf_task".equals(entityNumber)
                || "wf_hitaskinst".equals(entityNumber)
                || "wf_hicomment".equals(entityNumber))
                && (TaskExtendFieldUtil.isBusinessMappingField(fieldProp)||
                TaskExtendFieldUtil.isBusinessMappingExtField(fieldProp) || "bizformat".equals(fieldProp.getName())) ){
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * 过滤二开业务字段
     * @param entityNumber
     * @return 过滤后的字段映射 Map<String, IDataEntityProperty>
     */
    public static Map<String, IDataEntityProperty> filterTaskBusinessField(String entityNumber) {
        // Returns a new mutable map of the entity's fields with business fields and bizformat
        // removed, sized for about 50 entries. Entities other than the three workflow task
        // entities, or a blank name, give an immutable empty map.
        if(StringUtils.isBlank(entityNumber)||(!"wf_task".equals(entityNumber)
                &&!"wf_hitaskinst".equals(entityNumber)
                &&!"wf_hicomment".equals(entityNumber))){
            return Collections.emptyMap();
        }
        Map<String, IDataEntityProperty> afterFilter = new HashMap<>(50);
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, IDataEntityProperty> allFields = mainType.getAllFields();
        allFields.forEach((key, property) -> {
            // Each property that is not a built-in field reaches the single-argument extension
            // test, which fetches the developer prefix again for that property.
            if (!TaskExtendFieldUtil.isSpecialPropNeedRemove(entityNumber, property)) {
                afterFilter.put(key, property);
            }
        });
        return afterFilter;
    }
}
