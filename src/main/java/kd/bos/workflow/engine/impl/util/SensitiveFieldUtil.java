/*
 * Builds the key under which changes to an activity's sensitive fields are stored, and turns field
 * values into plain forms for recording old and new values. Dates become text, amounts become
 * currency strings, and basedata references become their ids.
 */
package kd.bos.workflow.engine.impl.util;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.entity.format.FormatTypes;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;

public class SensitiveFieldUtil {

    public static final String SENSITIVENAMES = "sensitiveNames";
    public static final String NEWVALUE = "newValue";
    public static final String OLDVALUE = "oldValue";
    public static final String NAME = "name";

    private SensitiveFieldUtil() {}

    public static String buildSensitiveFieldKey(String businesskey, String activityId) {
        // Joins the parts with no separator, so "100" and "UserTask1" give "100usertask1" followed
        // by the constant. A null activityId throws NullPointerException.
        return businesskey + activityId.toLowerCase() + VariableConstants.SENSITIVEFIELDINFOCHANGE;
    }

    public static Object formatValue(Object value) {
        if (value != null) {
            if (value instanceof Date) {
                // A new formatter is built on each call because SimpleDateFormat is not
                // thread-safe; the pattern keeps milliseconds.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
                return format.format(value);
            } else if (value instanceof BigDecimal) {
                // Formatted as currency with two decimal places.
                return ExpressionCalculatorUtil.numberOrCurrencyFormat(value, FormatTypes.Currency, null, 2);
            } else if (value instanceof DynamicObject) {// 基础资料
                return ((DynamicObject)value).getPkValue();
            } else if (value instanceof MulBasedataDynamicObjectCollection) {// 多基础资料
                List<Long> idList = new ArrayList<Long>();
                MulBasedataDynamicObjectCollection ids = (MulBasedataDynamicObjectCollection)value;
                // Each row becomes its "fbasedataid_id" long, kept in collection order.
                for (DynamicObject dynObj : ids) {
                    idList.add(dynObj.getLong("fbasedataid_id"));
                }
                return idList;
            }
        }
        // Null and all other types are returned unchanged.
        return value;
    }

}
