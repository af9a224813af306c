/*
 * Computes aggregate values over an entry field for expression functions. Each public method
 * receives the single argument description, whose DynamicObject is a row and whose property names
 * the field, plus the list of that field's values across the rows. Each method calls isValidValue
 * first, which rejects bad descriptions, rows in an empty entry, unknown properties and, for the
 * numeric aggregates, non-decimal fields; on rejection the method returns null. Sum, Avg, Max and
 * Min hand the values to KDNumber, First reads the current row's own field, and Count counts the
 * rows of the row's entry.
 */
package kd.bos.workflow.engine.impl.el.functions.collection;

import de.odysseus.el.function.ArgsDescription;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.KDNumber;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;

/**
 * 从业务数据中做一些统计值
 */
public class CollectionFunctionParser {
    private static Log log = LogFactory.getLog(CollectionFunctionParser.class);

    /**
     * 为指定的字段的单据体求和
     */
    public static Object getSumFuncParseVal(List<ArgsDescription> argsDescriptions, List<?> entryValues) {
        log.debug("Start parsing function, function number: Sum");

        // The validity check runs before the emptiness test, and when
        // WfUtils.isNotEmptyForCollection rejects the values the result is null rather than zero.
        return isValidValue(argsDescriptions, entryValues, true) && WfUtils.isNotEmptyForCollection(entryValues) ? KDNumber.sum(entryValues.toArray()) : null;
    }

    /**
     * 为指定的字段的单据体求平均值
     */
    public static Object getAvgFuncParseVal(List<ArgsDescription> argsDescriptions, List<?> entryValues) {
        log.debug("Start parsing function, function number: Avg");

        return isValidValue(argsDescriptions, entryValues, true) && WfUtils.isNotEmptyForCollection(entryValues) ? KDNumber.avg(entryValues.toArray()) : null;
    }

    /**
     * 为指定的字段的单据体求最大值
     */
    public static Object getMaxFuncParseVal(List<ArgsDescription> argsDescriptions, List<?> entryValues) {
        log.debug("Start parsing function, function number: Max");

        return isValidValue(argsDescriptions, entryValues, true) && WfUtils.isNotEmptyForCollection(entryValues) ? KDNumber.max(entryValues.toArray()) : null;
    }

    /**
     * 为指定的字段的单据体求最小值
     */
    public static Object getMinFuncParseVal(List<ArgsDescription> argsDescriptions, List<?> entryValues) {
        log.debug("Start parsing function, function number: Min");

        return isValidValue(argsDescriptions, entryValues, true) && WfUtils.isNotEmptyForCollection(entryValues) ? KDNumber.min(entryValues.toArray()) : null;
    }

    /**
     * 从单据体中提取指定的字段，并取第一个值
     */
    public static Object getFirstFuncParseVal(List<ArgsDescription> argsDescriptions, List<?> entryValues) {
        log.debug("Start parsing function, function number: First");

        // Passing false means First does not require a decimal field.
        if (isValidValue(argsDescriptions, entryValues, false)) {
            DynamicObject obj = argsDescriptions.get(0).getDynamicObj();

            String prop = argsDescriptions.get(0).getProperty();
            // The value comes from the row held by the description, not from entryValues, except
            // in the multi-basedata and fallback cases below.
            Object value = obj.get(prop);
            if(WfUtils.isEmptyString(value)) {
            	return null;
            }
            // Dates become text in the yyyy-MM-dd pattern, which drops the time of day.
            if (value instanceof Date) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                return sdf.format(value);
            } else if (value instanceof ILocaleString) {
                // Localized text is returned in the language of the current request.
                String lang = RequestContext.get().getLang().toString();
                return ((ILocaleString) value).get(lang);
            }
            IDataEntityProperty property = obj.getDataEntityType().getProperties().get(prop);
            if (property instanceof MulBasedataProp) {
                DynamicObjectCollection mulCollection = obj.getDynamicObjectCollection(prop);
                // Returns the first N values, where N is the number of items the row holds in this
                // multi-basedata field, e.g. 2 items with values [a,b,c,d] give [a,b]. Returns
                // null when the row holds no items or there are no values.
                return mulCollection.size() > 0 && WfUtils.isNotEmptyForCollection(entryValues)? entryValues.stream().limit(mulCollection.size()).collect(Collectors.toList()) : null;
            }

            // Other types return the first value of the list, which assumes entryValues holds at
            // least one item.
            return entryValues.get(0);
        }
        return null;
    }

    /**
     * 单据体中指定的字段，统计行数
     */
    public static Object getCountFuncParseVal(List<ArgsDescription> argsDescriptions, List<?> entryValues) {
        log.debug("Start parsing function, function number: Count");

        if (isValidValue(argsDescriptions, entryValues, false)) {
            DynamicObject obj = argsDescriptions.get(0).getDynamicObj();
            // Counts the rows of the collection on the parent named after the row's type, meaning
            // all rows in the same entry including this one; entryValues is not consulted.
            DynamicObjectCollection entry =
                ((DynamicObject)obj.getParent()).getDynamicObjectCollection(obj.getDynamicObjectType().getName());
            return entry.size();
        }
        return null;
    }

    /**
     * Shared precondition check. It requires exactly one description with a DynamicObject, and
     * entryValues appears only in the failure log.
     */
    private static boolean isValidValue(List<ArgsDescription> argsDescriptions, List<?> entryValues, boolean isNumericType) {
        if (argsDescriptions != null && argsDescriptions.size() == 1) {
            ArgsDescription argsDescription = argsDescriptions.get(0);
            DynamicObject obj = argsDescription.getDynamicObj();
            if (obj == null) {
                log.debug("Current dynamicObject is null!");
                return false;
            }

            // 如果使用数据实体作为参数传递，则存在dynamicObjectCollection为null、size<=0的情况，应当被判定为非法
            if (obj.getParent() instanceof DynamicObject && obj.getDynamicObjectType() != null) {
                DynamicObjectCollection entry = ((DynamicObject)obj.getParent()).getDynamicObjectCollection(obj.getDynamicObjectType().getName());
                if (entry == null || entry.size() <= 0) {
                    log.debug("Current entry dynamicObjectCollection is null or size = 0!");
                    return false;
                }
            }

            String prop = argsDescription.getProperty();
            IDataEntityProperty property = obj.getDataEntityType().getProperties().get(prop);
            if (property == null) {
                log.debug("Current IDataEntityProperty is null!");
                return false;
            } else if (isNumericType && !(property instanceof DecimalProp)) {
                log.debug("Current property data type is not suitable for numeric!");
                return false;
            } else {
                return true;
            }
        }
        // Reached only when the description list is null or its size is not one.
        log.debug(String.format("Entry Parameter error.DescList:[%s];EntryValuesList[%s]", argsDescriptions, entryValues));
        return false;
    }
}
