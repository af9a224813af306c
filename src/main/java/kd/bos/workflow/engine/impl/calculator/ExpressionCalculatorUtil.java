/*
 * Resolves bill field values for participant calculation and expands message or subject templates
 * whose {key} or ${expr} placeholders are evaluated against a business object and a workflow
 * variable scope. Field reads strip the prefix, split off the department suffix, and then pick a
 * source object. That object is the command context's parsed object when fromContext accepts it,
 * otherwise a fully loaded bill or a single-field query by id. Template text flows from
 * contentParser or msgContentParser into calculateContent, which expands @...@ entry blocks,
 * extracts keys with getKeywords, evaluates each through parseValue, and formats numbers, dates,
 * locale strings and flex property rows. parseValue binds the object as the transient variable
 * "model", plus any param entries, only for the duration of one evaluation.
 */
package kd.bos.workflow.engine.impl.calculator;

import de.odysseus.el.function.collection.CollectionFunctionType;

import java.math.BigDecimal;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bec.engine.el.EventModelVariableScope;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IRefBillField;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfConstanst;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.Expression;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFObjectNotFoundException;
import kd.bos.workflow.nocode.NoCodeFlowUtil;
import kd.bos.workflow.nocode.converter.NoCodeConverterConstants;

/**
 * 参与人计算表达式工具类
 *
 */
public class ExpressionCalculatorUtil {

    private static Log logger = LogFactory.getLog(ExpressionCalculatorUtil.class);

    /**
     * Prefixes stripped by removeFieldPrefix; they are tested in the order PROC_, ENTI_, ENTRY_
     * and only one is removed, so "PROC_ENTI_x" becomes "ENTI_x".
     */
    public static final String PROCESS_PREFIX = "PROC_";
    public static final String ENTITY_PREFIX = "ENTI_";
    public static final String ENTRY_PREFIX = "ENTRY_";
    public static final String DEFULTFORMAT = "{name}|{position}";

    public static final String POSTIONINFO = "postionInfo";

    public static final String POSITION = "position";

    /**
     * Placeholder keys that calculateContent treats as message links; when a resolved key matches
     * either one case-insensitively, apptype and msgId query parameters are appended to its value.
     */
    public static final String MCTLINK = "model.mc_tlink";

    public static final String MCTCIRCULATIONLINK = "model.mc_tCirculationLink";

    /**
     * Name under which calculateContent looks up the application type, first as a transient scope
     * variable and then in the param map.
     */
    public static final String APPTYPE = "apptype";

    /**
     * Reads one bill field for the bill identified by entityNumber and businessKey. Depending on
     * the field it returns a list of multi-select basedata ids, a related-bill id or list of ids,
     * a referenced object's "_id" value, or a raw Long or String. When the field carries the
     * department suffix, it returns that user's main org id instead. The result is null when the
     * value has another type or is null, and an exception is thrown when no bill row is found.
     */
    public static Object getFieldValue(String entityNumber, String businessKey, String field) {
        String fieldWithoutPrefix = removeFieldPrefix(field);

        CommandContext commandContext = Context.getCommandContext();
        // 无论关联单还是单据本身，只有一个
        DynamicObject model = null;
        Object value = null;
        // With isBelongToEntry false, getFieldInfo yields either [field] or [billField,
        // "entryentity.dpt"]; the two-element form makes the value below be mapped to a user's
        // main organization.
        String[] fields = getFieldInfo(fieldWithoutPrefix, false);
        if (null != fields && 0 < fields.length) {
            // fields[0]  代表单据字段
            String fieldForBill = fields[0];
            // 判断当前字段是否是MulBasedataProp类型的属性
            boolean isMulBasedataProp = isMulBasedataProp(entityNumber, fieldForBill);
            // fromContext accepts the parsed object only when its entity name matches and its pk
            // is empty or equals businessKey; in that case neither a load nor a query is issued.
            boolean hasFomrContext = fromContext(entityNumber, businessKey, commandContext);
            if (hasFomrContext) {
                model = commandContext.getParsedBusinessObject();
            } else if (isMulBasedataProp) {//如果是动态实体中的多选基础资料字段
                model = WfUtils.findBusinessObject(businessKey, entityNumber);
            } else {
                MainEntityType entity = EntityMetadataCache.getDataEntityType(entityNumber);
                // The business key arrives as text and is converted to Long only when the entity's
                // primary key is a LongProp, so the id filter compares values of the same type; a
                // non-numeric key then fails in Long.valueOf.
                Object billId = businessKey;
                if (entity.getPrimaryKey() instanceof LongProp) {
                    billId = Long.valueOf(businessKey);
                }
                // Only fieldForBill is selected and only the first returned row is used; an empty
                // result leaves model null and reaches the exception below.
                DynamicObjectCollection models = QueryServiceHelper.query("Workflow.ParticipantCalculator",
                        entityNumber, fieldForBill, new QFilter[]{new QFilter("id", "=", billId)}, null);
                if (models != null && models.size() > 0) {
                    model = models.get(0);
                }
            }

            // 未找到单据时抛出异常
            if (model == null) {
                throw new WFObjectNotFoundException(null, WFErrorCode.objectNotFoundError(), entityNumber, businessKey);
            }

            // 动态实体中的多选基础资料字段，只会包含到fields[0]中
            if (isMulBasedataProp) {
                Object fieldValue = model.get(fieldForBill);
                if (null != fieldValue && fieldValue instanceof DynamicObjectCollection) {
                    // Multi-select basedata values are reduced to their Long primary keys; a field
                    // value of any other type leaves the result null.
                    value = getObjIdsForMulbaseDataProp((DynamicObjectCollection) fieldValue);
                }
            } else {
                Object fieldValue = model.get(fieldForBill);
                boolean isNoCodeBill = false;
                boolean isRefBillField = false;
                // The form config lookup is wrapped so that a metadata failure is only logged, and
                // the normal path below then runs with both flags still false.
                try {
                    FormConfig formConfig = FormMetadataCache.getFormConfig(entityNumber);
                    isNoCodeBill = "nocodebill".equalsIgnoreCase(formConfig.getModelType());
                    if (isNoCodeBill) {
                        MainEntityType entity = EntityMetadataCache.getDataEntityType(entityNumber);
                        DynamicProperty property = entity.getProperty(fieldForBill);
                        isRefBillField = property instanceof IRefBillField;
                    }
                } catch (Exception e) {
                    logger.error(WfUtils.getExceptionStacktrace(e));
                }
                if (null != fieldValue) {
                    // Related-bill fields on forms whose model type is "nocodebill" return their
                    // ids directly and skip the department mapping. A single relation is an object
                    // whose "id" is read; multiple relations arrive as a comma-separated string,
                    // so "12,34" yields [12, 34].
                    if (isNoCodeBill && isRefBillField) {
                        logger.debug(String.format("isNoCodeBill: %s, isRefBillField: %s, entityNumber: %s, businessKey: %s, fieldValue: %s, fieldForBill: %s",
                                isNoCodeBill, isRefBillField, entityNumber, businessKey, fieldValue, fieldForBill));
                        if (fieldValue instanceof DynamicObject) {// 单个关联单
                            final DynamicObject dynObj = (DynamicObject) fieldValue;
                            return dynObj.getLong("id");
                        } else if (fieldValue instanceof String) {// 多关联单
                            final String[] ids = ((String)fieldValue).split(",");
                            final List<Long> ret = new ArrayList<>(ids.length);
                            for (String id : ids) {
                                ret.add(Long.valueOf(id));
                            }
                            return ret;
                        }
                    }
                    // A referenced object is replaced by the companion "<field>_id" value rather
                    // than the object itself; values that are neither objects, Long nor String
                    // leave value null.
                    if (fieldValue instanceof DynamicObject) {
                        value = model.get(fieldForBill + "_id");
                    } else if (fieldValue instanceof Long || fieldValue instanceof String) {
                        value = fieldValue;
                    }

                    // In the department form the value is cast to Long and taken as a user id, and
                    // that user's main organization id replaces it.
                    if (fields.length == 2) {
                        value = UserServiceHelper.getUserMainOrgId((Long) value);
                    }
                }
            }
        }
        return value;
    }

    /**
     * 根据字段标识判断是否是MulBasedataProp类型的属性
     *
     * @param entityNumber
     * @param field
     * @return
     */
    private static boolean isMulBasedataProp(String entityNumber, String field) {
        // Returns false when the entity metadata is null or the property looked up is anything
        // other than a MulBasedataProp, because instanceof is false for null.
        MainEntityType mainEntiyType = EntityMetadataCache.getDataEntityType(entityNumber);
        if (null != mainEntiyType) {
            DynamicProperty dynamicProperty = mainEntiyType.getProperty(field);
            return dynamicProperty instanceof MulBasedataProp;
        }
        return false;
    }

    /**
     * 获取MulBasedataProp类型字段的值，即基础资料主键的集合
     *
     * @param objCollection
     * @return
     */
    public static List<Long> getObjIdsForMulbaseDataProp(DynamicObjectCollection objCollection) {
        // Each row of a multi-select basedata collection holds the referenced object under
        // "fbasedataid". Its "id" is collected only when it is a non-empty Long, so rows with a
        // missing object or a non-Long id are skipped. Input that WfUtils.isNotEmptyForCollection
        // rejects yields an empty list, and the result is never null.
        List<Long> objIds = new ArrayList<Long>();
        if (WfUtils.isNotEmptyForCollection(objCollection)) {
            Object objDetail = null;
            DynamicObject objDynamic = null;
            Object objId = null;
            for (DynamicObject obj : objCollection) {
                objDetail = obj.get("fbasedataid");
                if (null != objDetail && objDetail instanceof DynamicObject) {
                    objDynamic = (DynamicObject) objDetail;
                    objId = objDynamic.get("id");
                    if (WfUtils.isNotEmptyString(objId) && (objId instanceof Long)) {
                        objIds.add((Long) objId);
                    }
                }
            }
        }
        return objIds;
    }

    /**
     * Collects entry-level field values as objects with a single "id" property. The dotted path
     * from getPropsFromField, e.g. "e.c" or "c.e0.c0", is walked on the context object when
     * fromContext accepts it. Multi-select basedata entry fields load the whole bill, and other
     * fields run a query selecting fieldForBill. The department form maps the collected ids to
     * main org ids; otherwise an empty or null result becomes null.
     */
    public static DynamicObjectCollection getEntryFieldValue(String entityNumber, String fieldWithEntryKey, String businessKey) {
        String fieldWithoutPrefix = removeFieldPrefix(fieldWithEntryKey);
        CommandContext ctx = Context.getCommandContext();
        // 无论关联单还是单据本身，只有一个
        DynamicObjectCollection collection = null;
        // getPropsFromField splits only a path ending in " id ", and getFieldInfo appends that
        // suffix only in the department form. Otherwise the incoming field must already carry the
        // suffix for props to be non-null and for the context branch to produce anything.
        String[] fields = getFieldInfo(fieldWithoutPrefix, true);
        if (null != fields && 0 < fields.length) {
            //fields[0]  代表单据字段
            String fieldForBill = fields[0];
            String[] props = getPropsFromField(fieldForBill);
            boolean isMulBasedataPropForEntry = isMulBasedataPropForEntry(entityNumber, props);
            //获取是否是从上下文数据获取
            CommandContext commandContext = Context.getCommandContext();
            boolean hasFomrContext = fromContext(entityNumber, businessKey, commandContext);

            if (hasFomrContext) {
                DynamicObject model = ctx.getParsedBusinessObject();
                if (model != null && null != props) {
                    // A fresh "PlainObject" type receives a single simple "id" property, typed
                    // after the first entry row's pk class. Every built result row is an instance
                    // of this type, with that first property set to a referenced pk.
                    DynamicObjectType dt = new DynamicObjectType("PlainObject");
                    // 若是一级分录字段: e.c -> [e,c]
                    if (props.length == 2) {
                        // Two segments mean a first-level entry field, e.g. "e.c" gives [e, c].
                        // Each row of entry e contributes either all rows of its multi-select
                        // collection c, or one object holding the pk of its referenced c.
                        DynamicObjectCollection entryDatas = model.getDynamicObjectCollection(props[0]);
                        if (entryDatas != null && entryDatas.size() > 0) {
                            if (collection == null) {
                                //根据字段类型构造一个DynamicObjectCollection
                                collection = getDynamicObjectCollectionByEntryDatas(entryDatas, dt);
                            }
                            String propField = props[1];
                            if (isMulBasedataPropForEntry) {
                                for (DynamicObject data : entryDatas) {
                                    Object fieldValue = data.get(propField);
                                    if (null != fieldValue && fieldValue instanceof DynamicObjectCollection) {
                                        // Rows of the multi-select collection are added as they
                                        // are, without conversion to the single-property type.
                                        collection.addAll((DynamicObjectCollection) fieldValue);
                                    }
                                }
                            } else {
                                DynamicObject obj = null;
                                DynamicObject entryField = null;
                                for (DynamicObject data : entryDatas) {
                                    // Entry rows whose referenced object is null add nothing, so
                                    // the result can be shorter than the entry itself.
                                    obj = new DynamicObject(dt, true);
                                    entryField = data.getDynamicObject(propField);
                                    if (null != entryField) {
                                        if (null != dt.getProperties() && 0 < dt.getProperties().size()) {
                                            dt.getProperties().get(0).setValueFast(obj, entryField.getPkValue());
                                            collection.add(obj);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // 若是二级分录: c.e0.c0 ->[c, e0, c0]
                    else if (props.length == 3) {
                        // Three segments, e.g. "c.e0.c0" giving [c, e0, c0], read c0 from every
                        // row of sub-entry e0 inside each row of c. The property type is taken
                        // from the first non-empty sub-entry's row pk.
                        DynamicObjectCollection entryDatas = model.getDynamicObjectCollection(props[0]);
                        for (DynamicObject data : entryDatas) {
                            DynamicObjectCollection subEntryDatas = data.getDynamicObjectCollection(props[1]);
                            if (subEntryDatas != null && subEntryDatas.size() > 0) {
                                if (collection == null) {
                                    Class<?> propertyType = subEntryDatas.get(0).getPkValue().getClass();
                                    DynamicSimpleProperty property = new DynamicSimpleProperty("id", (Class<?>) propertyType, null);
                                    dt.registerSimpleProperty(property);
                                    collection = new DynamicObjectCollection(dt, null);
                                }
                                for (DynamicObject subData : subEntryDatas) {
                                    DynamicObject subEntryField = subData.getDynamicObject(props[2]);
                                    DynamicObject obj = new DynamicObject(dt, true);
                                    if (null != subEntryField) {
                                        if (null != dt.getProperties() && 0 < dt.getProperties().size()) {
                                            dt.getProperties().get(0).setValueFast(obj, subEntryField.getPkValue());
                                            collection.add(obj);
                                        }
                                    }
                                }
                            }
                        }
                        // 一级分录
                        if (entryDatas != null && entryDatas.size() > 0) {
                            if (collection == null) {
                                //根据字段类型构造一个DynamicObjectCollection
                                Class<?> propertyType = entryDatas.get(0).getPkValue().getClass();
                                DynamicSimpleProperty property = new DynamicSimpleProperty("id", (Class<?>) propertyType, null);
                                dt.registerSimpleProperty(property);
                                collection = new DynamicObjectCollection(dt, null);
                            }
                            // After the sub-entry pass, each first-level row also contributes the
                            // pk of the object it holds under props[1], whenever that object is
                            // non-null.
                            for (DynamicObject data : entryDatas) {
                                DynamicObject entryField = data.getDynamicObject(props[1]);
                                DynamicObject obj = new DynamicObject(dt, true);
                                if (null != entryField) {
                                    if (null != dt.getProperties() && 0 < dt.getProperties().size()) {
                                        dt.getProperties().get(0).setValueFast(obj, entryField.getPkValue());
                                        collection.add(obj);
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (isMulBasedataPropForEntry) {
                if (null != props && 1 < props.length) {
                    // Multi-select entry fields need the full bill object, so it is loaded by key;
                    // the query path below selects only the named field.
                    DynamicObject model = WfUtils.findBusinessObject(businessKey, entityNumber);
                    DynamicObjectCollection entryDatas = model.getDynamicObjectCollection(props[0]);
                    if (entryDatas != null && entryDatas.size() > 0) {
                        if (collection == null) {
                            DynamicObjectType dt = new DynamicObjectType("PlainObject");
                            //根据字段类型构造一个DynamicObjectCollection
                            collection = getDynamicObjectCollectionByEntryDatas(entryDatas, dt);
                        }

                        for (DynamicObject data : entryDatas) {
                            Object fieldValue = data.get(props[1]);
                            if (null != fieldValue && fieldValue instanceof DynamicObjectCollection) {
                                collection.addAll((DynamicObjectCollection) fieldValue);
                            }
                        }
                    }
                }
            } else {
                // Scalar entry fields outside the context are fetched by a query with fieldForBill
                // as the select list, with the bill id converted as in getFieldValue.
                MainEntityType entity = EntityMetadataCache.getDataEntityType(entityNumber);
                Object billId = businessKey;
                if (entity.getPrimaryKey() instanceof LongProp) {
                    billId = Long.valueOf(businessKey);
                }
                collection = QueryServiceHelper.query("Workflow.ParticipantCalculator", entityNumber, fieldForBill,
                        new QFilter[]{new QFilter("id", "=", billId)}, null);
            }

            // The department form returns before the empty check, so a null or empty collection
            // yields whatever getOrgIdsFromCollection gives, which is null in that case.
            if (fields.length == 2) {
                return getOrgIdsFromCollection(collection, entityNumber);
            }

            // In the plain form callers therefore receive null rather than an empty collection.
            if (collection == null || collection.isEmpty()) {
                return null;
            }
        }

        return collection;
    }

    /**
     * 判断当前分录中的字段是否是MulBasedataProp类型
     *
     * @param entityNumber
     * @param props
     * @return
     */
    public static boolean isMulBasedataPropForEntry(String entityNumber, String[] props) {
        // Looks up props[0] as an entry property of the bill and props[1] inside that entry's item
        // type. A missing step, a props[0] that is not an EntryProp, or fewer than two segments
        // returns false. Deeper segments are not inspected, so [c, e0, c0] tests e0 within c.
        if (null != props && props.length > 1) {
            MainEntityType mainEntiyType = EntityMetadataCache.getDataEntityType(entityNumber);
            if (null != mainEntiyType) {
                //单据中的分录
                DynamicProperty dynamicProperty = mainEntiyType.getProperty(props[0]);
                if (null != dynamicProperty && dynamicProperty instanceof EntryProp) {
                    EntryProp entryProp = (EntryProp) dynamicProperty;
                    if (null != entryProp) {
                        IDataEntityType dynamicObjectType = entryProp.getItemType();
                        if (null != dynamicObjectType && dynamicObjectType instanceof EntryType) {
                            EntryType entryType = (EntryType) dynamicObjectType;
                            if (null != entryType) {
                                return entryType.getProperty(props[1]) instanceof MulBasedataProp;
                            }
                        }
                    }

                }
            }
        }
        return false;
    }

    /**
     * @description: 获取人员所属部门
     * @detail: 按集合中的人员id查询人员主组织
     * @param: [collection, entityNumber]
     * @return: DynamicObjectCollection
     */
    private static DynamicObjectCollection getOrgIdsFromCollection(DynamicObjectCollection collection, final String entityNumber) {
        // Treats each row's "id" as a user id. For every non-empty Long it builds a new object of
        // entityNumber's type whose "id" is that user's main org id, keeping input order and
        // duplicates. A null or empty input returns null, while an input with no usable ids
        // returns an empty collection.
        DynamicObjectCollection orgIds = null;
        if (null != collection && collection.size() > 0) {
            orgIds = new DynamicObjectCollection();
            Object fieldValueForBilll = null;
            DynamicObject orgId = null;
            Long userId = null;
            for (final DynamicObject objCol : collection) {
                fieldValueForBilll = objCol.get("id");
                if (WfUtils.isNotEmptyString(fieldValueForBilll) && (fieldValueForBilll instanceof Long)) {
                    userId = (Long) fieldValueForBilll;
                    if (WfUtils.isNotEmpty(userId)) {
                        orgId = BusinessDataServiceHelper.newDynamicObject(entityNumber);
                        orgId.set("id", UserServiceHelper.getUserMainOrgId(userId));
                        orgIds.add(orgId);
                    }
                }
            }
        }
        return orgIds;
    }

    /**
     * @description: 获取字段数据
     * @detail: 转化成需要的数据
     * @param: [field, isBelongToEntry]
     * @return: String[]
     */
    private static String[] getFieldInfo(String field, boolean isBelongToEntry) {
        // Splits off the department suffix and drops the single character before it, normally the
        // dot. For example "creator.entryentity.dpt" gives ["creator", "entryentity.dpt"], or
        // ["creator id ", "entryentity.dpt"] for entry use. Fields without the suffix come back as
        // a one-element array, and an empty field returns null.
        if (WfUtils.isNotEmpty(field)) {
            final String splitChar = "entryentity.dpt";
            if (field.contains(splitChar)) {
                int fieldForUserIndex = field.indexOf(splitChar);
                String fieldForBill = field.substring(0, fieldForUserIndex - 1);
                String fieldForExtend = splitChar;
                if (isBelongToEntry) {
                    return new String[]{fieldForBill + " id ", fieldForExtend};
                } else {
                    return new String[]{fieldForBill, fieldForExtend};
                }
            } else {
                return new String[]{field};
            }
        }
        return null;
    }

    /**
     * Precondition: entryDatas must be non-empty, because the pk class of its first row decides
     * the type of the registered "id" property.
     */
    private static DynamicObjectCollection getDynamicObjectCollectionByEntryDatas(DynamicObjectCollection entryDatas, DynamicObjectType dt) {
        Class<?> propertyType = entryDatas.get(0).getPkValue().getClass();
        DynamicSimpleProperty property = new DynamicSimpleProperty("id", (Class<?>) propertyType, null);
        dt.registerSimpleProperty(property);
        return new DynamicObjectCollection(dt, null);
    }

    /**
     * 从节点对应的字段中获取到属性名称，一级分录，二级分录字段等相关属性
     *
     * @param fieldWithoutPrefix
     * @return
     */
    public static String[] getPropsFromField(String fieldWithoutPrefix) {
        // Only fields ending in " id ", spaces included, are considered; the last such suffix is
        // removed and the rest is split on dots, so "e.c id " gives [e, c]. A field without that
        // suffix, or without a dot after stripping, returns null.
        if (fieldWithoutPrefix.endsWith(" id ")) {
            fieldWithoutPrefix = fieldWithoutPrefix.substring(0, fieldWithoutPrefix.lastIndexOf(" id "));
            if (fieldWithoutPrefix.contains(".")) {
                return fieldWithoutPrefix.split("\\.");
            }
        }
        return null;
    }

    /**
     * 通过变量范围获取变量值
     *
     * @param variableScope
     * @param macroName
     * @return
     */
    public static Object getVariableValue(VariableScope variableScope, String macroName) {
        // Business-model scopes yield null. Any other scope is cast to ExecutionEntity for the
        // macro parser, which is chosen by the name with its prefix removed.
        if (variableScope instanceof BusinessModelVariableScope) {
            return null;
        }
        String fieldWithoutPrefix = removeFieldPrefix(macroName);
        MacroParser macroParser = Context.getProcessEngineConfiguration().getMacroParser(fieldWithoutPrefix);
        return macroParser.parseMacro((ExecutionEntity) variableScope);
    }

    /**
     * 解除字段前缀
     *
     * @param fieldWithPrefix
     * @return
     */
    public static String removeFieldPrefix(String fieldWithPrefix) {
        // Removes at most one prefix; text without a known prefix is returned unchanged.
        if (fieldWithPrefix.startsWith(PROCESS_PREFIX)) {
            return fieldWithPrefix.substring(PROCESS_PREFIX.length());
        } else if (fieldWithPrefix.startsWith(ENTITY_PREFIX)) {
            return fieldWithPrefix.substring(ENTITY_PREFIX.length());
        } else if (fieldWithPrefix.startsWith(ENTRY_PREFIX)) {
            return fieldWithPrefix.substring(ENTRY_PREFIX.length());
        }
        return fieldWithPrefix;
    }

    /**
     * The lookbehind and lookahead match the shortest text between an unescaped "{" and the next
     * unescaped "}", excluding the braces. So "Hi {a}, ${b.c}" yields [a, b.c], and "\{x\}" yields
     * nothing. Keys come back in text order with duplicates kept.
     */
    public static List<String> getKeywords(String subjectDef) {
        String reg = "(?<=(?<!\\\\)\\{)(.*?)(?=(?<!\\\\)\\})";
        Matcher matcher = Pattern.compile(reg).matcher(subjectDef);
        List<String> list = new ArrayList<String>();
        while (matcher.find()) {
            list.add(matcher.group());
        }
        return list;
    }

    /**
     * 解析主题内容
     * @param subjectDef
     * @param businessKey
     * @param entityNumber
     * @param scope
     * @param lang
     * @param userFormat
     * @return
     */
    public static String contentParser(String subjectDef, String businessKey, String entityNumber, VariableScope scope, String lang, boolean userFormat) {
        // Loads the bill, then exposes lang as a transient scope variable so calculateContent
        // prefers it over param and the request language. The finally block removes it even on
        // failure, and any exception is logged as a warning and yields null instead of
        // propagating.
        String content = null;
        try {
            DynamicObject dynObj = WfUtils.findBusinessObject(businessKey, entityNumber);
            scope.setTransientVariable("lang", lang);
            content = contentParser(subjectDef, dynObj, scope, userFormat);
        } catch (Exception e) {
            logger.warn(WfUtils.getExceptionStacktrace(e));
        }finally {
            scope.removeTransientVariable("lang");
        }
        return content;
    }

    /**
     * 解析主题内容
     * @param subjectDef
     * @param dynObj
     * @param scope
     * @param userFormat
     * @return
     */
    public static String contentParser(String subjectDef, DynamicObject dynObj, VariableScope scope, boolean userFormat) {
        // With no param map, the language comes from the scope's transient variable or the request
        // context, and no msgId is appended to links.
        return contentParser(subjectDef, dynObj, scope, null, userFormat);
    }

    /**
     * 解析内容
     * @param subjectDef
     * @param dynObj
     * @param scope
     * @param param
     * @param userFormat
     * @return 当前值
     */
    public static String contentParser(String subjectDef, DynamicObject dynObj, VariableScope scope, Map<String, Object> param, boolean userFormat) {
        // Definitions starting with the no-code expression prefix go to NoCodeFlowUtil; everything
        // else, null included, goes through parseContent.
        String result = null;
        if (subjectDef != null && subjectDef.startsWith(NoCodeConverterConstants.EXPRESSION_PREFIX)) {
            result = NoCodeFlowUtil.parseNoCodeContentExpression(subjectDef, scope, userFormat, dynObj);
        } else {
            result = parseContent(subjectDef, dynObj, scope, param, userFormat);
        }
        return result;
    }

    /**
     * 解析消息表达式
     * 1.处理无代码 2.分录型、循环表循环元素处理 3.处理普通内容及分录@@场景
     * @param subjectDef 消息内容
     * @param dynObj 数据实体
     * @param scope 执行变量范围
     * @param param 标准表达式、执行变量范围等
     * @param userFormat 是否格式化数字、货币
     * @return 消息解析结果集
     */
    public static ExpressionParseResult msgContentParser(String subjectDef, DynamicObject dynObj, VariableScope scope, Map<String, Object> param, boolean userFormat) {
        //解析无代码
        boolean isNoCode = WfUtils.isNotNullObject(subjectDef) && subjectDef.startsWith(NoCodeConverterConstants.EXPRESSION_PREFIX);
        // The no-code result records the original definition and no variables, and the loop-table
        // and entry-loop expansion below is not applied to it.
        if (isNoCode) {
            ExpressionParseResult expressionParseResult = new ExpressionParseResult(subjectDef, "", null);
            subjectDef = NoCodeFlowUtil.parseNoCodeContentExpression(subjectDef, scope, userFormat, dynObj);
            expressionParseResult.setParsedContent(subjectDef);
            return expressionParseResult;
        }
        //解析分录型、循环表循环元素
        subjectDef = ExpressionEntryLoopCalculatorUtil.parseLoopTableExpression(subjectDef, dynObj, ExpressionEntryLoopCalculatorUtil.getLangFromCtx(scope, param), userFormat);
        //计算消息内容
        return calculateContent(subjectDef, dynObj, scope, param, userFormat);
    }

    /**
     * 按照标准表达式解析消息内容，不包含无代码场景和分录循环场景
     * @param subjectDef
     * @param dynObj
     * @param scope
     * @param param
     * @param userFormat
     * @return
     */
    private static ExpressionParseResult calculateContent(String subjectDef, DynamicObject dynObj, VariableScope scope, Map<String, Object> param, boolean userFormat) {
        // Performs the core expansion: each key found by getKeywords is evaluated and replaced in
        // both its "${key}" and "{key}" forms, and its key/value pair is recorded in placeholder
        // order. Empty definitions return untouched. So does any definition with a null model
        // object, unless the scope is an event-model scope, in which case expressions are still
        // evaluated.
        if (WfUtils.isEmpty(subjectDef)) {
            return new ExpressionParseResult(subjectDef, "", null);
        }
        if (dynObj == null && !(scope instanceof EventModelVariableScope)) {
            logger.debug(String.format("contentParser calc error: model object is null.[%s]", subjectDef));
            return new ExpressionParseResult(subjectDef, subjectDef, null);
        }
        // Language priority is the transient scope variable, then param "lang", then the request
        // context's language; the value "commonlang" later selects default locale items.
        String lang = (String) scope.getTransientVariable("lang");
        if (lang == null && null != param) {
            lang = (String) param.get("lang");
        }
        if (lang == null) {
            lang = RequestContext.get().getLang().toString();
        }

        String apptype = (String) scope.getTransientVariable(APPTYPE);
        if (WfUtils.isEmpty(apptype) && param != null && StringUtils.isNotBlank(param.get(APPTYPE))) {
            apptype = (String) param.get(APPTYPE);
        }

        // msgId stays 0 unless param holds a non-blank value, which must then be a Long for the
        // cast to succeed.
        Long msgId = 0L;
        if (param != null && StringUtils.isNotBlank(param.get("msgId"))) {
            msgId = (Long) param.get("msgId");
        }

        // Entry @...@ blocks are expanded unless the scope's "isfrommsg" transient variable is
        // true; a non-blank value there must be a Boolean for the cast.
        if (StringUtils.isBlank(scope.getTransientVariable("isfrommsg")) || !(Boolean) scope.getTransientVariable("isfrommsg")) {
            subjectDef = parserEntryExpression(subjectDef, dynObj, scope, param, userFormat);
        }
        List<String> keys = getKeywords(subjectDef);
        //变量key,value集合
        List<Map<String, String>> variables = new ArrayList<>(keys.size());
        ExpressionParseResult expressionParseResult = new ExpressionParseResult(subjectDef, "", variables);
        for (String key : keys) {
            String value = "";
            try {
                // ${}标准表达式 或者 旧的 {}格式
                boolean isModelProp = false;
                // A key counts as a model property only when dynObj.get returns non-null. Keys
                // that are expressions such as "model.name" make the lookup throw or return null,
                // so they are evaluated as expressions instead.
                try {
                    if (dynObj != null && dynObj.get(key) != null) {
                        isModelProp = true;
                    }
                } catch (Exception e) {
                    logger.debug(e.getMessage());
                }
                // For task scopes, the "subject" and "model.subject" placeholders take the
                // precomputed "parsesubject" param text instead of being evaluated.
                if (("subject".equals(key) || "model.subject".equals(key)) && scope instanceof TaskEntity
                        && param !=null && StringUtils.isNotBlank(param.get("parsesubject"))){
                    value = (String)param.get("parsesubject");
                }
                else if (key != null && !isModelProp) {
                    // The trimmed key is wrapped as "${key}", and the five-argument parseValue
                    // adds a formatting function around it unless it calls the count function.
                    String express = "${" + key.trim() + "}";
                    Object val = parseValue(dynObj, scope, express, param, userFormat);
                    logger.debug(String.format("获取[%s]的解析结果为[%s]", express, val));
                    // A collection is flattened to distinct non-empty strings in first-seen order,
                    // resolving locale values by lang and turning flex property rows into
                    // name:value text. An all-empty collection becomes "". The list's toString
                    // brackets are stripped below, so [a, b] renders as "a, b".
                    if (val instanceof Collection) {
                        Collection<String> distinctVal = new ArrayList<>();
                        for (Object v : (Collection) val) {
                            if (v == null) {
                                continue;
                            }
                            String tempValue = v.toString();
                            if (v instanceof OrmLocaleValue) {
                                if ("commonlang".equalsIgnoreCase(lang)) {
                                    tempValue = ((OrmLocaleValue) v).getDefaultItem();
                                } else {
                                    tempValue = ((OrmLocaleValue) v).getItem(lang);
                                }
                            }else if (v instanceof DynamicObject  && (((DynamicObject)v).getDataEntityType()!=null  && "t_bd_flexauxpropdata".equals(((DynamicObject) v).getDataEntityType().getAlias()) )){
                                Object flexFieldValue = getFlexFieldValue(v);
                                tempValue = flexFieldValue == null ? "" : flexFieldValue.toString();
                            }
                            if (!distinctVal.contains(tempValue) && WfUtils.isNotEmpty(tempValue)) {
                                distinctVal.add(tempValue);
                            }
                        }
                        val = distinctVal;
                        if (((Collection) val).isEmpty()) {
                            val = "";
                        }
                    } else if (val instanceof OrmLocaleValue) {
                        if ("commonlang".equalsIgnoreCase(lang)) {
                            val = ((OrmLocaleValue) val).getDefaultItem();
                        } else {
                            String valueItem =  ((OrmLocaleValue) val).getItem(lang);
                            if (WfUtils.isEmpty(valueItem)){
                                val = ((OrmLocaleValue) val).getDefaultItem();
                            }
                            else {
                                val = valueItem;
                            }
                        }
                    } else if (val instanceof ILocaleString) {
                        if ("commonlang".equalsIgnoreCase(lang)) {
                            val = ((ILocaleString) val).getDefaultItem();
                        } else {
                            String valueItem = ((ILocaleString)val).getItem(lang);
                            if (WfUtils.isEmpty(valueItem)){
                                val = ((ILocaleString) val).toString();
                            }
                            else {
                                val = valueItem;
                            }
                        }
                    }else if (val instanceof DynamicObject && (((DynamicObject)val).getDataEntityType()!=null  && "t_bd_flexauxpropdata".equals(((DynamicObject) val).getDataEntityType().getAlias()) )){
                        val = getFlexFieldValue(val);
                    }
                    value = val == null ? "" : val.toString();
                    // Any value rendered between "[" and "]" loses those outer brackets, including
                    // a plain string that happens to start and end with them.
                    if (value.length() > 1 && value.startsWith("[") && value.endsWith("]")) {
                        value = value.substring(1, value.length() - 1);
                    }
                } else {
                    // Direct property path: numbers get entry-aware precision formatting and dates
                    // use yyyy-MM-dd. Locale strings pick lang, or the default item for
                    // "commonlang", with no fallback. Flex rows are described, and anything else
                    // is printed with String.valueOf.
                    Object tmp = null;
                    if (dynObj != null) {
                        tmp = dynObj.get(key);
                    }
                    if (tmp instanceof BigDecimal || tmp instanceof Integer || tmp instanceof Long) {
                        tmp = numberOrCurrencyFormatIncludeEntryType(dynObj, key, tmp, userFormat);
                    } else if (tmp instanceof Date) {
                        tmp = formatSubDate(tmp);
                    } else if (tmp instanceof ILocaleString) {
                        if ("commonlang".equalsIgnoreCase(lang)) {
                            tmp = ((ILocaleString) tmp).getDefaultItem();
                        } else {
                            tmp = ((ILocaleString) tmp).getItem(lang);
                        }
                    }else if (tmp instanceof DynamicObject && (((DynamicObject)tmp).getDataEntityType()!=null  && "t_bd_flexauxpropdata".equals(((DynamicObject) tmp).getDataEntityType().getAlias()) )){
                        tmp = getFlexFieldValue(tmp);
                    }
                    value = String.valueOf(tmp == null ? "" : tmp);
                }

                //消息链接追加apptype与msgId参数
                if ((MCTLINK.equalsIgnoreCase(key) || MCTCIRCULATIONLINK.equalsIgnoreCase(key)) && WfUtils.isNotEmpty(apptype) && WfUtils.isNotEmpty(value)) {
                    String str = String.format("&apptype=%s", apptype);
                    if (WfUtils.isNotEmpty(msgId)) {
                        str = String.format("&msgId=%s%s", msgId, str);
                    }
                    value = String.format("%s%s ", value, str);
                }
            } catch (Exception e) {
                logger.warn("subjectParser key[" + key + "] error:" + WfUtils.getExceptionStacktrace(e));
            }

            // Every "${key}" and "{key}" occurrence is replaced and the pair is recorded, even when evaluation
            // failed. In that case the value is whatever was set before the exception, usually "".
            subjectDef = subjectDef.replace("${" + key + "}", value);
            subjectDef = subjectDef.replace("{" + key + "}", value);
            // The recorded key is the text exactly as extracted, untrimmed, even though the
            // evaluated expression used the trimmed key.
            Map<String, String> kv = new HashMap<>(2);
            kv.put("key", key);
            kv.put("value", value);
            variables.add(kv);
        }
        expressionParseResult.setParsedContent(subjectDef);
        return expressionParseResult;
    }

    /**
     * 解析内容
     * @param subjectDef
     * @param dynObj
     * @param scope
     * @param param
     * @param userFormat
     * @return 当前值
     */
    public static String parseContent(String subjectDef, DynamicObject dynObj, VariableScope scope, Map<String, Object> param, boolean userFormat) {
        // Returns only the substituted text and discards the per-key variable list; the loop-table
        // expansion done by msgContentParser is not applied here.
        ExpressionParseResult expressionParseResult = calculateContent(subjectDef, dynObj, scope, param, userFormat);
        return expressionParseResult.getParsedContent();
    }

    /**
     * 流程变量（辅助属性变量）值（包含名称）
     * @param fieldValue
     * @return
     */
    public static Object getFlexFieldValue(Object fieldValue){
        // The row's "value" is a JSON map from flex field keys to values, and each matching
        // bd_auxproperty record contributes "name:value;". Valuetype "1" loads the name from the
        // entity named by the record's valuesource number, "2" loads it from
        // bos_assistantdata_detail, "3" uses the raw value, and others give an empty value. The
        // final ";" is removed, e.g. "Color:Red;Size:L". Order follows the loaded map, and a null
        // JSON string returns null.
        String flexFieldvalue = ((DynamicObject)fieldValue).getString("value");
        if (flexFieldvalue==null){
            return null;
        }
        StringBuilder sb = new StringBuilder();
        logger.debug("flexField:"+fieldValue);
        Map<String, Long> map = (Map<String, Long>) SerializationUtils.fromJsonString(flexFieldvalue, Map.class);
        QFilter qFilter = new QFilter("flexfield", "in", map.keySet());
        Map<Object, DynamicObject> auxObjects = BusinessDataServiceHelper.loadFromCache("bd_auxproperty", new QFilter[]{qFilter});
        for (Iterator<Map.Entry<Object, DynamicObject>> iterator = auxObjects.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<Object, DynamicObject> entry = iterator.next();
            entry.getKey();
            DynamicObject auxObject = entry.getValue();
            String flexfield = auxObject.getString("flexfield");
            String valueType = auxObject.getString("valuetype");
            String flexName = auxObject.getString("name");
            Object flexValue = null;
            if ("1".equals(valueType)){
                DynamicObject valueSourceObject = auxObject.getDynamicObject("valuesource");
                DynamicObject valuesource = BusinessDataServiceHelper.loadSingleFromCache(map.get(flexfield), valueSourceObject.getString("number"));
                flexValue = valuesource.get("name");
            } else if ("2".equals(valueType)){
                auxObject.getDynamicObject("valuesource");
                DynamicObject valuesource = BusinessDataServiceHelper.loadSingleFromCache(map.get(flexfield),"bos_assistantdata_detail");
                flexValue = valuesource.get("name");
            } else if ("3".equals(valueType)) {
                flexValue = map.get(flexfield);
            }
            sb.append(flexName).append(":").append(flexValue == null ? "" : flexValue.toString()).append(";");
        }
        return sb.toString().endsWith(";") ? sb.toString().substring(0, sb.toString().length()-1):sb.toString();
    }


    /**
     * Formats a top-level property by type: an AmountProp as currency through its control
     * property, and any other known property as a plain number. A key not found among the type's
     * properties leaves the value unchanged, and no precision is applied here.
     */
    public static Object numberOrCurrencyFormat(DynamicObject dynObj, String key, Object value) {
        DataEntityPropertyCollection properties = dynObj.getDynamicObjectType().getProperties();
        if (properties != null && !properties.isEmpty()) {
            IDataEntityProperty property = properties.get(key);
            if (property != null) {
                if (property instanceof AmountProp) {
                    value = currencyFormat(dynObj, key, value, property);
                } else {
                    value = WfUtils.numberOrCurrencyFormat(value, FormatTypes.Number, null);
                }
            }
        }
        return value;
    }

    /**
     * Uses the currency object named by the amount's control property when present, otherwise a
     * currency format without one. On any failure it falls back to two decimals via String.format,
     * e.g. 12.345 becomes 12.35 under a locale using a dot.
     */
    private static Object currencyFormat(DynamicObject dynObj, String key, Object value, IDataEntityProperty property) {
        try {
            String propertyName = ((AmountProp) property).getControlPropName();
            if (!WfUtils.isEmpty(propertyName)) {
                DynamicObject currency = (DynamicObject) dynObj.get(propertyName);
                if (currency != null) {
                    value = WfUtils.numberOrCurrencyFormat(value, FormatTypes.Currency, currency);
                } else {
                    value = WfUtils.numberOrCurrencyFormat(value, FormatTypes.Currency, null);
                }
            } else {
                value = WfUtils.numberOrCurrencyFormat(value, FormatTypes.Currency, null);
            }
        } catch (Exception e) {
            logger.warn("currency format key[" + key + "] error:" + e.getMessage());
            value = String.format("%.2f", value);
        }
        return value;
    }

    /**
     * Formats a value with the precision its property implies. Amounts take the currency's
     * amtprecision, prices its priceprecision, and both fall back to the field scale without a
     * currency. Quantities use the measure unit's precision, decimals the field scale, and time
     * fields become clock text. With userFormat false, Integer and Long return unchanged and
     * BigDecimal becomes a fixed-decimal string; with it true, the current user's locale format is
     * used.
     */
    public static Object numberOrCurrencyFormatIncludeEntryType(DynamicObject dynObj, String key, Object value, boolean userFormat) {
        if (!userFormat && ((value instanceof Integer) || (value instanceof Long))) {
            return value;
        }
        DataEntityPropertyCollection properties = dynObj.getDynamicObjectType().getProperties();
        if (properties != null && !properties.isEmpty()) {
            IDataEntityProperty property = properties.get(key);
            if (property != null) {
                if (property instanceof AmountProp) {
                    try {
                        String proName = ((AmountProp) property).getControlPropName();
                        DynamicObject currency = null;
                        // An entry row may not hold the currency property. For "currency" on an
                        // entry row the lookup is retried on the owning bill found by climbing
                        // parents, e.g. a sub-entry row climbs two levels.
                        try {
                            currency = (DynamicObject) dynObj.get(proName);
                        } catch (Exception e) {
                            if ("currency".equals(proName) && dynObj.getDataEntityType() instanceof EntryType) {
                                dynObj = getBillEntityByEntry(dynObj);
                                currency = (DynamicObject) dynObj.get(proName);
                            }
                        }
                        // Any failure in this amount branch is logged and leaves value as it was
                        // passed in.
                        if (currency != null) {
                            // 按币别精度处理
                            Integer scale = ((Integer)currency.get("amtprecision"));
                            if(property instanceof PriceProp) {
                                scale = ((Integer)currency.get("priceprecision"));
                            }
                            if (userFormat) {
                                value = numberOrCurrencyFormat(value, FormatTypes.Currency, currency, scale);
                            } else {
                                value = formatNumByScale((BigDecimal) value, scale);
                            }
                        } else {
                            if (userFormat) {
                                value = numberOrCurrencyFormat(value, FormatTypes.Currency, null, ((AmountProp) property).getScale());
                            } else {
                                value = formatNumByScale((BigDecimal) value, ((AmountProp) property).getScale());
                            }
                        }

                    } catch (Exception e) {
                        logger.warn("currency format key[" + key + "] error:" + WfUtils.getExceptionStacktrace(e));
                    }

                } else if (property instanceof QtyProp) {
                    // 数量按计量单位精度处理
                    String proName = ((QtyProp) property).getControlPropName();
                    // Unlike the amount branch this quantity branch has no try, so a failure here
                    // reaches calculateContent's per-key handler, and that placeholder is replaced
                    // by an empty string.
                    DynamicObject measureunit = (DynamicObject) dynObj.get(proName);
                    int scale= (int)measureunit.get("precision");
                    if (userFormat) {
                        value = numberOrCurrencyFormat(value, FormatTypes.Number, null, scale);
                    } else {
                        value = formatNumByScale((BigDecimal) value, scale);
                    }
                } else if(property instanceof TimeProp){
                    // The time value is reread from the row by property name and rendered as
                    // seconds since midnight by formatSubTime.
                    String proName = property.getName();
                    value = formatSubTime(dynObj.get(proName));
                }
                else if (property instanceof DecimalProp) {
                    // 按字段精度处理
                    int scale = ((DecimalProp) property).getScale();
                    if (userFormat) {
                        value = numberOrCurrencyFormat(value, FormatTypes.Number, null, scale);
                    } else {
                        value = formatNumByScale((BigDecimal) value, scale);
                    }
                }
            }
        }
        return value;
    }

    /**
     * Builds the current user's format settings and sets scale as the minimum fraction digits. For
     * currency it also applies the currency's "number" and "sign" when they are non-empty. A scale
     * of 10 is replaced by 2, and null input returns null. A currency format without a currency
     * object keeps the user's default settings, including fraction digits.
     */
    public static Object numberOrCurrencyFormat(Object object, FormatTypes type, DynamicObject currency, int scale) {
        if(object==null)
            return null;
        if(scale==10){
            scale = 2;
        }
        FormatObject formatObject = FormatFactory.getFormat(WfUtils.getCurrentUser());
        if (FormatTypes.Number == type) {
            formatObject.getNumberFormat().setMinimumFractionDigits(scale);
        } else if (FormatTypes.Currency == type && currency != null ) {
            String currencyNumber = (String) currency.get("number");
            if(WfUtils.isNotEmpty(currencyNumber)) {
                formatObject.getCurrencyFormat().setCurrencyNumber(currencyNumber);
            }
            String currencySymbols = (String) currency.get("sign");
            if(WfUtils.isNotEmpty(currencySymbols)) {
                formatObject.getCurrencyFormat().setCurrencySymbols(currencySymbols);
            }
            formatObject.getCurrencyFormat().setMinimumFractionDigits(scale);
        }
        Format format = FormatFactory.get(type).getFormat(formatObject);
        return format==null ? null: format.format(object);
    }

    /**
     * Climbs parents until a BillEntityType row is reached; any other entity type stops the climb
     * and returns that object.
     */
    private static DynamicObject getBillEntityByEntry(DynamicObject obj) {
        if (obj.getDataEntityType() instanceof BillEntityType) {
            return obj;
        } else if (obj.getDataEntityType() instanceof EntryType) {
            return getBillEntityByEntry((DynamicObject) obj.getParent());
        }
        return obj;
    }

    /**
     *
     * 解析@...@包裹的分录表达式，按分录行逐行展开
     * 
     * @param dynObj
     * @param scope
     * @param param
     * @param userFormat
     * @return
     */
    private static String parserEntryExpression(String subjectDef, DynamicObject dynObj, VariableScope scope, Map<String, Object> param, boolean userFormat) {
        // Within each block the {...} expressions are collected, and their shared path prefix
        // starting at "model" is taken as the entry path, e.g. {model.e.a} and {model.e.b} give
        // model.e. The block is repeated once per row of that entry, each repetition evaluated
        // against the row, and the repetitions are joined by a full-width comma. Any error removes
        // the block from the text.
        Pattern pattern = Pattern.compile("@(.+?)@"); 
        Matcher matcher = pattern.matcher(subjectDef);
        Pattern pattern1 = Pattern.compile("\\{(.+?)\\}");

        while (matcher.find()) {
            String entrySubject = matcher.group(1);
            try {
                List<String> entryExpressions = new ArrayList<>();
                Matcher matcher1 = pattern1.matcher(entrySubject);
                while (matcher1.find()) {
                    entryExpressions.add(matcher1.group(1));
                }
                // The first expression drives the prefix search. With only one expression every
                // segment is consumed, so the entry path becomes that expression itself; a block
                // without braces makes get(0) throw and the block is dropped.
                String[] paths = entryExpressions.get(0).split("\\.");
                boolean findNotPath = true;
                int i = 1;
                String entryPath = "model";
                // 求各表达式共同的分录路径前缀
                while (i < paths.length && findNotPath) {
                    String path = entryPath + "." + paths[i] + ".";
                    for (int j = 1; j < entryExpressions.size(); j++) {
                        if (!entryExpressions.get(j).contains(path)) {
                            findNotPath = false;
                            break;
                        }
                    }
                    if (findNotPath) {
                        entryPath = path.substring(0, path.length() - 1);
                        i++;
                    }
                }
                String entryExpression = "${" + entryPath + "}";
                // The four-argument parseValue evaluates the entry path without a formatting
                // wrapper. When the result is not a non-empty collection, the block text stays as
                // written, braces included, with only the @ marks removed.
                Object entryVal = parseValue(dynObj, scope, entryExpression, param); //解析分录路径对应的值
                String entrySubjectVal = entrySubject;
                if (entryVal instanceof DynamicObjectCollection && !((DynamicObjectCollection) entryVal).isEmpty()) {
                    DynamicObjectCollection entryObjs = (DynamicObjectCollection) entryVal;
                    StringBuilder entrySubjectValSB = new StringBuilder();
                    for (int i0 = 0; i0 < entryObjs.size(); i0++) {       
                        String template = entrySubject;
                        for (String expression : entryExpressions) {
                            // Replacing the prefix with "model" rebinds the expression to the row,
                            // e.g. "model.e.a" becomes "${model.a}", which is evaluated with that
                            // row bound as model.
                            String newExpression = "${" + expression.replace(entryPath, "model") + "}";
                            Object val = parseValue(entryObjs.get(i0), scope, newExpression, param, userFormat);
                            // BigDecimal results are fixed to two decimals here regardless of the
                            // field's precision.
                            if (val instanceof BigDecimal) {
                                val = String.format("%.2f", (BigDecimal) val);
                            }
                            template = template.replace("{" + expression + "}", val == null ? "" : val.toString());
                        }
                        if (i0 == entryObjs.size() - 1) {
                            entrySubjectValSB.append(template);
                        } else {
                            entrySubjectValSB.append(template).append("，");
                        }
                    }
                    entrySubjectVal = entrySubjectValSB.toString();   
                }
                subjectDef = subjectDef.replace("@" + entrySubject + "@", entrySubjectVal);
            } catch (Exception e) {
                subjectDef = subjectDef.replace("@" + entrySubject + "@", "");
                logger.warn("parserEntryExpression:" + WfUtils.getExceptionStacktrace(e));
            }
        }
        return subjectDef;
    }

    /**
     * Wraps a "${...}" expression in amountdateformat(...) when userFormat is set, or
     * standardformat(...) otherwise, e.g. "${model.amt}" becomes "${standardformat(model.amt)}".
     * Expressions starting with "${event." and those calling the count function are evaluated
     * unwrapped, and text not in "${...}" form is passed on as given.
     */
    public static Object parseValue(DynamicObject dynObj, VariableScope scope, String express, Map<String, Object> param, boolean userFormat) {
        if (express.startsWith("${event.")) {
            return parseValue(dynObj, scope, express, param);
        }
        if (express.startsWith("${") && express.endsWith("}")) {
            express = express.substring(2, express.length() - 1);
            if (isNotContainCountFunction(express)) {
                // 单据金额数量按照标准数量金额精度处理
                if (userFormat) {
                    express = "${amountdateformat(" + express + ")}";
                } else {
                    express = "${standardformat(" + express + ")}";
                }
            }else {
                express = "${" + express + "}";
            }
        }
        return parseValue(dynObj, scope, express, param);
    }

    /**
     * 这种判断方式，并未考虑自定义函数或者其他函数
     * @description: 判断表达式中是否不包含count函数
     * @param: [express]
     * @return: boolean
     */
    private static boolean isNotContainCountFunction(String express) {
        // Only an expression ending in ")" is inspected, and every piece before a "(" is compared
        // exactly with COUNT's number. So with that number N, "N(x)" and "sum(N(x))" match while
        // "a+N(x)" does not.
        if (StringUtils.isNotBlank(express) && express.contains("(") && express.endsWith(")")) {
            String[] functions = express.split("\\(");

            for (int i = 0; i < functions.length - 1; i++) {
                if (CollectionFunctionType.COUNT.getNumber().equals(functions[i])) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * 根据标准表达式计算值
     * @param dynObj
     * @param scope
     * @param express
     * @param param
     * @return
     */
    public static Object parseValue(DynamicObject dynObj, VariableScope scope, String express, Map<String, Object> param) {
        // Binds dynObj as "model" and each param entry as a transient variable, then evaluates
        // against the scope. The finally block removes "model" and every param key even when
        // evaluation throws. This also removes a "model" or same-named variable that the scope
        // held before the call.
        Expression expression = Context.getProcessEngineConfiguration().getExpressionManager().createExpression(express);
        try {
            if (dynObj != null) {
                scope.setTransientVariable("model", dynObj);
            }
            if (param != null) {
                scope.setTransientVariables(param);
            }
            Object val = expression.getValue(scope);
            return val;
        } finally {
            scope.removeTransientVariable("model");
            if (param != null) {
                Iterator<String> iter = param.keySet().iterator();
                while (iter.hasNext()) {
                    scope.removeTransientVariable(iter.next());
                }
            }
        }
    }

    /**
     * Uses a business-model scope for the bill with no model object, going through the
     * five-argument overload with userFormat false, so "${...}" expressions are wrapped in
     * standardformat.
     */
    public static Object parseValue(String businessKey, String entityNumber, String express) {
        BusinessModelVariableScope scop = new BusinessModelVariableScope(businessKey, entityNumber);
        return parseValue(null, scop, express, null, false);

    }

    /**
     * Strings pass through unchanged; any other value is formatted as yyyy-MM-dd, and
     * SimpleDateFormat rejects objects it cannot format with IllegalArgumentException.
     */
    public static Object formatSubDate(Object tmp) {
        if (!(tmp instanceof CharSequence)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            tmp = sdf.format(tmp);
        }
        return tmp;
    }

    /**
     * A non-string value is read as an Integer count of seconds since midnight, with null treated
     * as 0; under an HH:mm:ss pattern 3661 becomes 01:01:01, and counts past one day wrap around.
     */
    private static Object formatSubTime(Object tmp) {
        if (!(tmp instanceof CharSequence)) {
            if (WfUtils.isNullObject(tmp)) {
                tmp = 0;
            }
            // 按当天零点起的秒数转换为时间
            Duration duration = Duration.ofSeconds(((Integer) tmp).intValue());
            LocalTime time = LocalTime.MIDNIGHT.plus(duration);
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(WfConstanst.TIME_FORMAT);
            return time.format(formatter);
        }
        return tmp;
    }

    /**
     * Produces a fixed-decimal string via String.format, which rounds a BigDecimal half up; a
     * scale of 10 is treated as 2, so 1.005 at scale 2 gives 1.01.
     */
    private static Object formatNumByScale(BigDecimal value, int scale) {
        if (scale == 10) {
            scale = 2;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("%.").append(scale).append("f");
        return String.format(sb.toString(), value);
    }

    /**
     * Accepts the context's parsed object when its entity name equals entityNumber ignoring case
     * and its pk is an empty Long or String, the string "0", or equals pk as text. Pk types other
     * than Long and String are accepted without comparison, so an object with an empty pk matches
     * any business key. A null context, object or entity type returns false.
     */
    public static boolean fromContext(String entityNumber, String pk, CommandContext commandContext) {
        if (commandContext != null && commandContext.getParsedBusinessObject() != null
                && commandContext.getParsedBusinessObject().getDataEntityType() != null) {
            if (!commandContext.getParsedBusinessObject().getDataEntityType().getName().equalsIgnoreCase(entityNumber)) {
                return false;
            }
            Object tPk = commandContext.getParsedBusinessObject().getPkValue();
            if (tPk instanceof Long) {
                return WfUtils.isEmpty((Long) tPk) || tPk.toString().equals(pk);
            }
            if (tPk instanceof String) {
                return WfUtils.isEmpty((String) tPk) || "0".equals(tPk) || tPk.toString().equals(pk);
            }
            return true;
        }
        return false;
    }

    /**
     * These deprecated overloads return null without using their arguments.
     */
    @Deprecated
    public static Object getParticipantDisplayValue(DynamicObject user, VariableScope execution, String lang, String displayInfo, String entityNumber, String businessKey) {
        return null;
    }

    @Deprecated
    public static Object getParticipantDisplayValue(DynamicObject user, VariableScope execution, String lang, String displayInfo, String entityNumber, String businessKey, boolean isDisplaySetting) {
        return null;
    }

    @Deprecated
    public static Object parseParticipantDisplayValue(DynamicObject user, String express, VariableScope execution, String lang, Boolean isHandle, String entityNumber, String businessKey) {
        return express;
    }

    /**
     * The deprecated helpers from here to the end compute nothing: each returns a fixed value,
     * either the input expression, an empty string, or a new empty map or list.
     */
    @Deprecated
    protected static String getMainDpt(String lang, Long userId) {
        return "";
    }

    @Deprecated
    protected static String removeUselessLine(String express, Boolean isHandle) {
        return express;
    }

    @Deprecated
    protected static Map<String, String> getUserPresentJob(Long userId, String entityNumber, CommandContext commandContext, final String businessKey, String lang) {
        return new HashMap<>();
    }

    @Deprecated
    protected static Map<String, String> getPositionByBillSubject(String entityNumber, final String businessKey, Long userId, String lang){
        return new HashMap<>();
    }

    @Deprecated
    public static List<Long> getOrgIdList(List<Long> userDptIds) {
        return new ArrayList<>();
    }

    @Deprecated
    public static List<Long> getReferOrgAllSubordinateOrgs(String entityNumber, String businessKey) {
        return new ArrayList<>();
    }

    @Deprecated
    public static Map<String, String> getUserPositionInfo(Long userId, List<Long> userDptIds, Map<Long, Map<String, Object>> dptIdAndValueMap, String lang){
        return new HashMap<>();
    }

}
