/*
 * Turns a dimension setting into a list of ids. The setting's type picks one of three sources: a
 * constant, a field read from the business document, or an expression evaluated against that
 * document and the variable scope. The map and JSON entry points only unpack selectType and
 * parseInfo and hand them to the shared five-argument parseOptionData. That method sends the work
 * to the field or expression extractor and then removes duplicates. The parseOptionObjectData pair
 * uses the same branching but keeps raw values instead of Long ids, and keeps repeats. The
 * expression paths read the current CommandContext, so they expect to run inside an engine
 * command.
 */
package kd.bos.workflow.engine.impl.util;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.cmd.task.CRRDimenTypeConstant;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class FilterDimemsionsUtils {

    private FilterDimemsionsUtils() {
    }

    /**
     * 提取维度参数值 支持常量，业务字段,表达式
     * @param params       参数集合 entityNumber、businessKey、selectType、parseInfo、scope
     * @return             返回参数值 id为
     */
    public static  List<Long> parseOptionData(Map<String, Object> params) {
        // The map must hold these keys with String values and the scope under "scope"; a value of
        // another type fails the cast with ClassCastException, while a missing key just passes
        // null on.
        String entityNumber = (String) params.get("entityNumber");
        String businessKey = (String) params.get("businessKey");
        String selectType = (String) params.get("selectType");
        String parseInfo = (String) params.get("parseInfo");
        VariableScope scope = (VariableScope) params.get("scope");
        return parseOptionData( selectType, parseInfo, businessKey, entityNumber, scope );
    }

    /**
     * 提取维度参数值 支持常量，业务字段,表达式
     *
     * @param paramsJson   数据json用户类型 selectType 取值参数 parseInfo
     * @param businessKey  单据ID
     * @param entityNumber 单据实体编码
     * @param execution    变量
     * @return 返回参数值 id为
     */
    public static List<Long> parseOptionData(String paramsJson, String businessKey, String entityNumber,
                                             VariableScope execution) {
        // paramsJson must be JSON object text; selectType and parseInfo are cast to String, so a
        // non-string value such as a number fails the cast.
        JSONObject parseObject = JSONObject.parseObject( paramsJson );
        String selectType = (String) parseObject.get( "selectType" );
        String parseInfo = (String) parseObject.get( "parseInfo" );
        return parseOptionData( selectType, parseInfo, businessKey, entityNumber, execution );
    }

    /**
     * 提取维度参数值 支持常量，业务字段,表达式
     *
     * @param option       选择来源类型
     * @param parseInfo    参数值信息
     * @param businessKey  单据ID
     * @param entityNumber 单据实体编码
     * @param execution    变量
     * @return 返回参数值 id为
     */
    public static List<Long> parseOptionData(String option, String parseInfo, String businessKey,
                                             String entityNumber, VariableScope execution) {

        // An option that matches none of the three types leaves this list empty, so the method
        // returns an empty list rather than failing.
        List<Long> dimensionIds = new ArrayList<Long>();
        try {
            if (CRRDimenTypeConstant.CONSTANT.getValue().equals( option )) {
                // The constant must be decimal number text; anything else, including null, makes
                // Long.valueOf throw NumberFormatException.
                dimensionIds.add( Long.valueOf( parseInfo ) );
            }
            else if (CRRDimenTypeConstant.BUSINESSFIELD.getValue().equals( option )) {
                dimensionIds = extractBusinessField( parseInfo, businessKey, entityNumber );
            }
            else if (CRRDimenTypeConstant.EXPRESSION.getValue().equals( option )) {
                dimensionIds = extractExpressField( parseInfo, businessKey, entityNumber, execution );
            }
        }
        catch (Exception e) {
            throw e;
        }
        // Copying through a LinkedHashSet drops repeated ids but keeps first-seen order, e.g. [5,
        // 3, 5] becomes [5, 3]. The copy is a fresh mutable list even when the field extractor
        // returned the immutable empty list.
        return new ArrayList<Long>( new LinkedHashSet<Long>( dimensionIds ) );
    }

    /**
     * 提取维度参数值 支持常量，业务字段,表达式
     *
     * @param businessKey  单据ID
     * @param entityNumber 单据实体编码
     * @param execution    变量
     * @return 返回参数值 id数组
     */
    public static List<Long> extractExpressField(String expressInfo, String businessKey, String entityNumber,
                                                 VariableScope execution) {
        List<Long> dimensionIds = new ArrayList<Long>();
        DynamicObject dynObj = null;
        // The business object is taken from the current command when fromContext confirms the
        // command already holds it for this entity and key. Otherwise it is loaded by key and
        // entity number, and if neither yields one the empty list is returned.
        CommandContext commandContext = Context.getCommandContext();
        boolean hasFomrContext = ExpressionCalculatorUtil.fromContext( entityNumber, businessKey, commandContext );
        if (hasFomrContext) {
            dynObj = commandContext.getParsedBusinessObject();
        }
        else {
            dynObj = WfUtils.findBusinessObject( businessKey, entityNumber );
        }
        if (dynObj != null) {
            // The stored expression is bare text, so it is wrapped in ${...} before parseValue
            // evaluates it with the document and the variable scope.
            String expression = "${" + expressInfo + "}";
            Object subjectObj = ExpressionCalculatorUtil.parseValue( dynObj, execution, expression, null );
            // The branches below are tried in order and each handles one result shape; a null
            // result or a type none of them matches, such as an Integer, returns the empty list.
            if (subjectObj instanceof Long) {
                dimensionIds.add( (Long) subjectObj );
                return dimensionIds;
            }
            if (subjectObj instanceof DynamicObject) {
                // The primary key is cast to Long, so this path needs a record whose key is a
                // Long.
                dimensionIds.add( (Long) ((DynamicObject) subjectObj).getPkValue() );
                return dimensionIds;
            }
            if (subjectObj instanceof String) {
                String subjectStr = subjectObj.toString();
                if (WfUtils.isNotEmpty( subjectStr )) {
                    // A comma-separated id list keeps only the parts StringUtils.isNumeric
                    // accepts, e.g. "12,abc,34" gives [12, 34]. A text made only of commas, such
                    // as ",,", splits into no parts and returns early.
                    String[] subjectArr = subjectStr.split( "," );
                    if (subjectArr == null || subjectArr.length == 0) {
                        return dimensionIds;
                    }
                    for (String subject : subjectArr) {
                        if (StringUtils.isNumeric( subject )) {
                            dimensionIds.add( Long.valueOf( subject ) );
                        }
                    }
                }
                return dimensionIds;
            }
            // Multi-select base-data rows hold the selected record under fbasedataid, and rows
            // whose reference is null are skipped. This test comes before the generic Collection
            // branch.
            if (subjectObj instanceof MulBasedataDynamicObjectCollection) {
                for (DynamicObject v : (MulBasedataDynamicObjectCollection) subjectObj) {
                    DynamicObject basedata = v.getDynamicObject( "fbasedataid" );
                    if (basedata != null) {
                        dimensionIds.add( (Long) basedata.getPkValue() );
                    }
                }
            }
            else if (subjectObj instanceof Collection) {
                // Each element of a plain collection is handled by its own type with the same
                // rules as a top-level result; elements of any other type are skipped.
                for (Object v : (Collection<?>) subjectObj) {
                    if (v instanceof DynamicObject) {
                        dimensionIds.add( (Long) ((DynamicObject) v).getPkValue() );
                        continue;
                    }
                    if (v instanceof String) {
                        String subjectStr = v.toString();
                        if (WfUtils.isNotEmpty( subjectStr )) {
                            String[] subjectArr = subjectStr.split( "," );
                            if (subjectArr == null || subjectArr.length == 0) {
                                continue;
                            }
                            for (String subject : subjectArr) {
                                if (StringUtils.isNumeric( subject )) {
                                    dimensionIds.add( Long.valueOf( subject ) );
                                }
                            }
                        }
                        continue;
                    }
                    if (v instanceof Long) {
                        dimensionIds.add( (Long) v );
                        continue;
                    }
                    if (v instanceof MulBasedataDynamicObjectCollection) {
                        for (DynamicObject tmp : (MulBasedataDynamicObjectCollection) v) {
                            DynamicObject basedata = tmp.getDynamicObject( "fbasedataid" );
                            if (basedata != null) {
                                dimensionIds.add( (Long) basedata.getPkValue() );
                            }
                        }
                    }
                }
            }
        }

        return dimensionIds;
    }

    /**
     * 提取 业务字字段中维度值 返回维待你值
     *
     * @param businessField 业务字段
     * @param businessKey  单据ID
     * @param entityNumber 单据实体编码
     * @return 返回参数值 fieldIds
     */
    private static List<Long> extractBusinessField(String businessField, String businessKey,
                                                   String entityNumber) {
        // A blank field name gives Collections.emptyList(), which cannot be modified;
        // parseOptionData copies it before returning.
        if (StringUtils.isBlank( businessField )) {
            return Collections.emptyList();
        }
        List<Long> businessFields = new ArrayList<Long>( 3 );
        // The field name's marker decides the source: ENTI_ reads a header field of the document
        // and ENTRY_ reads one value per entry row. A name with neither marker returns an empty
        // list. ENTI_ is tested first, so a name containing both markers is read as a header
        // field.
        if (businessField.contains( "ENTI_" )) {
            // 单据本身字段
            Object fieldValue = ExpressionCalculatorUtil.getFieldValue( entityNumber, businessKey, businessField );
            if (fieldValue != null) {
                // A single Long is kept only when WfUtils.isNotEmpty accepts it. A List value is
                // added as is without checking its element types, and any other value type is
                // ignored.
                if (fieldValue instanceof Long) {
                    Long value = (Long) fieldValue;
                    if (WfUtils.isNotEmpty( value )) {
                        businessFields.add( value );
                    }
                }
                else if (fieldValue instanceof List) {
                    businessFields.addAll( (List<Long>) fieldValue );
                }
            }
        }
        else if (businessField.contains( "ENTRY_" )) {
            // The prefix is removed and " id " is appended to form the selector for
            // getEntryFieldValue. Each returned row's id value is then collected, one per entry
            // row, and cast to Long, so a non-Long value fails the cast.
            String newBusinessField = ExpressionCalculatorUtil.removeFieldPrefix( businessField );
            DynamicObjectCollection collection = ExpressionCalculatorUtil.getEntryFieldValue( entityNumber,
                newBusinessField + " id ", businessKey );
            if (collection != null && collection.size() > 0) {
                for (DynamicObject fieldValue : collection) {
                    Long value = (Long) fieldValue.get( "id" );
                    businessFields.add( value );
                }
            }
        }
        return businessFields;
    }


    /**
     * Same JSON unpacking as the Long variant, but the result keeps values in their original
     * types, for example ids as numeric strings, and repeated values are kept.
     */
    public static List<Object> parseOptionObjectData(String paramsJson, String businessKey,
                                                     String entityNumber, VariableScope execution) {
        JSONObject parseObject = JSONObject.parseObject( paramsJson );
        String selectType = (String) parseObject.get( "selectType" );
        String parseInfo = (String) parseObject.get( "parseInfo" );
        return parseOptionObjectData( selectType, parseInfo, businessKey, entityNumber, execution );
    }

    private static List<Object> parseOptionObjectData(String option, String parseInfo, String businessKey,
                                                      String entityNumber, VariableScope execution) {
        // Unlike the Long variant, a constant is stored as the raw parseInfo string without
        // parsing, so no number check is made, and the list is returned without removing
        // duplicates.
        List<Object> dimensionIds = new ArrayList<Object>( 1 );
        try {
            if (CRRDimenTypeConstant.CONSTANT.getValue().equals( option )) {
                dimensionIds.add( parseInfo );
            }
            else if (CRRDimenTypeConstant.BUSINESSFIELD.getValue().equals( option )) {
                dimensionIds = extractObjectBusinessField( parseInfo, businessKey, entityNumber );
            }
            else if (CRRDimenTypeConstant.EXPRESSION.getValue().equals( option )) {
                dimensionIds = extractObjectExpressField( parseInfo, businessKey, entityNumber, execution );
            }
        }
        catch (Exception e) {
            throw e;
        }
        return dimensionIds;

    }

    /**
     * 提取维度参数值 支持常量，业务字段,表达式
     *
     * @param businessKey  单据ID
     * @param entityNumber 单据实体编码
     * @param execution    变量
     * @return 返回参数值 id数组
     */
    private static List<Object> extractObjectExpressField(String expressInfo, String businessKey,
                                                          String entityNumber, VariableScope execution) {
        List<Object> dimensionIds = new ArrayList<Object>();
        DynamicObject dynObj = null;
        // The business object is loaded the same way as in extractExpressField: from the command
        // when fromContext confirms it, otherwise by key and entity number.
        CommandContext commandContext = Context.getCommandContext();
        boolean hasFomrContext = ExpressionCalculatorUtil.fromContext( entityNumber, businessKey, commandContext );
        if (hasFomrContext) {
            dynObj = commandContext.getParsedBusinessObject();
        }
        else {
            dynObj = WfUtils.findBusinessObject( businessKey, entityNumber );
        }
        if (dynObj != null) {
            String expression = "${" + expressInfo + "}";
            Object subjectObj = ExpressionCalculatorUtil.parseValue( dynObj, execution, expression, null );
            // Values are stored uncast here: primary keys keep their own type and numeric parts of
            // a comma list stay strings, so "12,abc" yields ["12"]. Result shapes other than a
            // DynamicObject, String or collection yield an empty list.
            if (subjectObj instanceof DynamicObject) {
                dimensionIds.add( ((DynamicObject) subjectObj).getPkValue() );
                return dimensionIds;
            }
            if (subjectObj instanceof String) {
                String subjectStr = subjectObj.toString();
                if (WfUtils.isNotEmpty( subjectStr )) {
                    String[] subjectArr = subjectStr.split( "," );
                    if (subjectArr == null || subjectArr.length == 0) {
                        return dimensionIds;
                    }
                    for (String subject : subjectArr) {
                        if (StringUtils.isNumeric( subject )) {
                            dimensionIds.add( subject );
                        }
                    }
                }
                return dimensionIds;
            }
            if (subjectObj instanceof MulBasedataDynamicObjectCollection) {
                for (DynamicObject v : (MulBasedataDynamicObjectCollection) subjectObj) {
                    DynamicObject basedata = v.getDynamicObject( "fbasedataid" );
                    if (basedata != null) {
                        dimensionIds.add( basedata.getPkValue() );
                    }
                }
            }
            else if (subjectObj instanceof Collection) {
                // Collection elements follow the top-level rules for DynamicObject, String and
                // multi-select rows; elements of any other type are skipped.
                for (Object v : (Collection<?>) subjectObj) {
                    if (v instanceof DynamicObject) {
                        dimensionIds.add( ((DynamicObject) v).getPkValue() );
                        continue;
                    }
                    if (v instanceof String) {
                        String subjectStr = v.toString();
                        if (WfUtils.isNotEmpty( subjectStr )) {
                            String[] subjectArr = subjectStr.split( "," );
                            if (subjectArr == null || subjectArr.length == 0) {
                                continue;
                            }
                            for (String subject : subjectArr) {
                                if (StringUtils.isNumeric( subject )) {
                                    dimensionIds.add( subject );
                                }
                            }
                        }
                        continue;
                    }
                    if (v instanceof MulBasedataDynamicObjectCollection) {
                        for (DynamicObject dObject : (MulBasedataDynamicObjectCollection) v) {
                            DynamicObject basedata = dObject.getDynamicObject( "fbasedataid" );
                            if (basedata != null) {
                                dimensionIds.add( basedata.getPkValue() );
                            }
                        }
                    }
                }
            }
        }

        return dimensionIds;
    }

    /**
     * 提取业务字段维度值，基础资料或者基础资料子弹单 返回参数值数组
     *
     * @param businessKey  单据ID
     * @param entityNumber 单据实体编码
     * @return 返回参数值 数组
     */
    private static List<Object> extractObjectBusinessField(String businessField, String businessKey,
                                                           String entityNumber) {
        if (StringUtils.isBlank( businessField )) {
            return Collections.emptyList();
        }
        List<Object> businessFields = new ArrayList<Object>( 3 );
        // For a header field, a List value contributes each element and any other non-null value
        // is added whole, exactly as getFieldValue returned it.
        if (businessField.contains( "ENTI_" )) {

            // 单据本身字段
            Object fieldValue = ExpressionCalculatorUtil.getFieldValue( entityNumber, businessKey, businessField );
            if (fieldValue != null) {
                if (fieldValue instanceof List) {
                    businessFields.addAll( (List<Object>) fieldValue );
                }
                else {
                    businessFields.add( fieldValue );
                }
            }
        }
        else if (businessField.contains( "ENTRY_" )) {
            // Entry fields are read with the same selector as in extractBusinessField, but each
            // row's id is added without a cast, so it keeps whatever type the row holds.
            String newBusinessField = ExpressionCalculatorUtil.removeFieldPrefix( businessField );
            DynamicObjectCollection collection = ExpressionCalculatorUtil.getEntryFieldValue( entityNumber,
                newBusinessField + " id ", businessKey );
            if (collection != null && collection.size() > 0) {
                for (DynamicObject fieldValue : collection) {
                    businessFields.add( fieldValue.get( "id" ) );
                }
            }
        }
        return businessFields;
    }

}
