/*
 * Holds the string codes that name field value types, from dates, numbers and booleans to workflow
 * roles, enums, F7 references, collections, entries and field values.
 */
package kd.bos.workflow.engine.rule.expression.property;

public class ExpressionPropConstant {
    /* 字段类型 */
    public final static String DATE = "date";
    public final static String NUMBER = "number";
    public final static String DECIMAL = "decimal";
    public final static String BOOLEAN = "boolean";
    /**
     * Unlike the other codes, this one starts with a capital letter, so a case-sensitive match
     * must use "String" exactly.
     */
    public final static String STRING = "String";
    public final static String WFROLE = "wfRole";
    public final static String ENUM = "enum";
    public final static String F7 = "F7";
    public final static String TEXT = "text";
    public final static String COLLECTION = "collection";
    public final static String ENTRY = "entry";
    public final static String FIELDVAL = "fieldVal";
}
