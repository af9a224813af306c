/*
 * Returns true only when every element of the left operand equals the right operand under EL
 * equality with the given converter; the first mismatch returns false.
 */
package kd.bos.workflow.engine.impl.el.comparetype;

import de.odysseus.el.misc.BooleanOperations;
import de.odysseus.el.misc.TypeConverter;

import java.util.List;

public class AllEqualCompareTypeParserImpl implements CompareTypeParser {
    @Override
    public boolean parser(Object left, Object right, TypeConverter converter) {
        // Starts false so that an empty left list yields false rather than a vacuous true.
        boolean result = false;
        List<Object> leftList = transforObjectList(left);
        for (Object v : leftList) {
            if (!BooleanOperations.eq(converter, v, right)) {
                return false;
            } else {
                result = true;
            }
        }
        return result;
    }
}
