/*
 * Returns true as soon as any element of the left operand is less than the right operand under
 * EL's lt with the given converter; otherwise false, including an empty list.
 */
package kd.bos.workflow.engine.impl.el.comparetype;

import de.odysseus.el.misc.BooleanOperations;
import de.odysseus.el.misc.TypeConverter;

import java.util.List;

/**
 * @Description 小于
 */
public class AnyLtCompareTypeParserImpl implements CompareTypeParser {
    @Override
    public boolean parser(Object left, Object right, TypeConverter converter) {
        boolean result = false;
        List<Object> leftList = transforObjectList(left);
        for (Object v : leftList) {
            // e.g. left "9,3" with right 5: "9" fails, "3" passes, so the result is true.
            if (BooleanOperations.lt(converter, v, right)) {
                return true;
            } else {
                result = false;
            }
        }
        return result;
    }
}
