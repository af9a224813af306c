/*
 * Returns true only when every element of the left operand is greater than the right operand,
 * using EL's gt with the given converter; the first failure returns false.
 */
package kd.bos.workflow.engine.impl.el.comparetype;

import de.odysseus.el.misc.BooleanOperations;
import de.odysseus.el.misc.TypeConverter;

import java.util.List;

/**
 * @Description 大于
 */
public class AllGtCompareTypeParserImpl implements CompareTypeParser {
    @Override
    public boolean parser(Object left, Object right, TypeConverter converter) {
        // Starts false so an empty left list fails; e.g. left "5,7" with right 6 fails at "5".
        boolean result = false;
        List<Object> leftList = transforObjectList(left);
        for (Object v : leftList) {
            if (!BooleanOperations.gt(converter, v, right)) {
                return false;
            } else {
                result = true;
            }
        }
        return result;
    }
}
