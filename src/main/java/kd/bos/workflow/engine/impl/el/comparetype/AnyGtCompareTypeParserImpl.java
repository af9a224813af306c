/*
 * Returns true as soon as any element of the left operand is greater than the right operand under
 * EL's gt with the given converter; otherwise false, including an empty list.
 */
package kd.bos.workflow.engine.impl.el.comparetype;

import de.odysseus.el.misc.BooleanOperations;
import de.odysseus.el.misc.TypeConverter;

import java.util.List;

/**
 * @Description 大于
 */
public class AnyGtCompareTypeParserImpl implements CompareTypeParser {
    @Override
    public boolean parser(Object left, Object right, TypeConverter converter) {
        boolean result = false;
        List<Object> leftList = transforObjectList(left);
        for (Object v : leftList) {
            // e.g. left "1,8" with right 5: "1" fails, "8" passes, so the result is true.
            if (BooleanOperations.gt(converter, v, right)) {
                return true;
            } else {
                result = false;
            }
        }
        return result;
    }
}
