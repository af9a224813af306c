/*
 * Defines the one operation that every comparison operator implements: it takes a left and a right
 * operand plus an EL TypeConverter and returns a boolean. It also supplies two helpers that
 * normalise an operand into a list. Implementations use transforStrList for string membership
 * tests and transforObjectList for converter-based comparisons.
 */
package kd.bos.workflow.engine.impl.el.comparetype;

import de.odysseus.el.misc.TypeConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@FunctionalInterface
public interface CompareTypeParser {
    /**
     * 解析比较符
     *
     * @param left  左条件
     * @param right 右条件
     */
    boolean parser(Object left, Object right, TypeConverter converter);


    /**
     * A List becomes the toString of each item, a String is split on commas, and anything else is
     * wrapped as its toString; a null value or null item throws NullPointerException.
     */
    default List<String> transforStrList(Object value) {
        List<String> resultList = new ArrayList<>();
        if (value instanceof List) { // 执行人可能是集合
            for (Object item : (List<?>) value) {
                resultList.add(item.toString());
            }
        } else if (value instanceof String) { // 可能以逗号隔开的
            String oString = value.toString();
            if (oString.contains(",")) {
                // Arrays.asList gives a fixed-size list, so callers must not add to it; split
                // drops trailing empties, so "a,b," gives [a, b] while ",a" keeps a leading empty
                // item.
                resultList = Arrays.asList(oString.split(","));
            } else {
                resultList.add(oString);
            }
        } else {
            resultList.add(value.toString());
        }
        return resultList;
    }

    /**
     * 参数格式转换成List<Object>
     */
    default List<Object> transforObjectList(Object value) {
        List<Object> resultList = new ArrayList<>();
        if (value instanceof List) { // 执行人可能是集合
            // A List is returned as is, not copied, so its elements keep their original types for
            // the converter.
            return (List<Object>) value;
        } else if (value instanceof String) { // 可能以逗号隔开的
            String oString = value.toString();
            if (oString.contains(",")) {
                // Copying into the ArrayList keeps the result growable, unlike transforStrList's
                // split branch.
                String[] arr=oString.split(",");
                for (String str:arr) {
                    resultList.add(str);
                }
            } else {
                resultList.add(oString);
            }
            return resultList;
        } else {
            resultList.add(value.toString());
        }
        return resultList;
    }
}
