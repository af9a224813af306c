/*
 * Copies one query result row into a map keyed by lower-cased column name, then reads values back
 * by name in any letter case and converts them to String, Boolean or Integer.
 */
package kd.bos.workflow.engine.rule.expression.property;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.workflow.engine.WfUtils;

public class ExtExpressionRow {

    private Map<String,Object> rowData = new HashMap<>();

    public ExtExpressionRow(RowMeta rowMeta, Row row){
        Field[] fields = rowMeta.getFields();
        for(Field field:fields){
            String name = field.getName();
            // Columns with an empty name are skipped; if two names are equal after lower-casing,
            // the later column's value wins.
            if(!WfUtils.isEmpty(name)){
                name = name.toLowerCase();
                rowData.put(name,row.get(name));
            }
        }
    }

    private Object getRowValue(String field){
        return rowData.get(field.toLowerCase());
    }

    public String getString(String field){
       Object value = getRowValue(field);
       // A missing column or null value comes back as the text "null", not as null.
       return String.valueOf(value);
    }

    public Boolean getBoolean(String field){
        Object value = getRowValue(field);
        if(value instanceof Boolean){
            return (Boolean)value;
        }
        // Values other than Boolean, "0" or "1" go through Boolean.valueOf, so "TRUE" gives true
        // and anything else, including "null", gives false.
        String valStr = String.valueOf(value);
        if("0".equals(valStr)){
            return false;
        }else if("1".equals(valStr)) {
            return true;
        }else{
            return Boolean.valueOf(valStr);
        }
    }

    public Integer getInteger(String field){
        Object val = getRowValue(field);
        if(val instanceof Integer){
            return (Integer) val;
        }else if(val instanceof Long){
            return ((Long)val).intValue();
        }else {
            // Other values are parsed from their text, so a missing column ("null") makes parseInt
            // throw NumberFormatException.
            return Integer.parseInt(String.valueOf(val));
        }
    }
}
