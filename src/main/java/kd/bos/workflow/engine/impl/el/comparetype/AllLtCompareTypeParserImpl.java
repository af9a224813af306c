/*
 * Returns true only when every element of the left operand is less than the right operand, using
 * EL's lt with the given converter; the first failure returns false.
 */
package kd.bos.workflow.engine.impl.el.comparetype;

import de.odysseus.el.misc.BooleanOperations;
import de.odysseus.el.misc.TypeConverter;

import java.util.List;

/**
 * @Description 小于
 */
public class AllLtCompareTypeParserImpl implements CompareTypeParser {
    @Override
    public boolean parser(Object left, Object right, TypeConverter converter) {
        // Starts false so an empty left list fails; e.g. left "2,9" with right 5 fails at "9".
        boolean result = false;
        List<Object> leftList = transforObjectList(left);
        for (Object v : leftList) {
            if (!BooleanOperations.lt(converter, v, right)) {
                return false;
            } else {
                result = true;
            }
        }
        return result;
    }
}
