/*
 * Returns true as soon as any element of the left operand equals the right operand under EL
 * equality with the given converter; no match or an empty left list gives false.
 */
package kd.bos.workflow.engine.impl.el.comparetype;

import de.odysseus.el.misc.BooleanOperations;
import de.odysseus.el.misc.TypeConverter;

import java.util.List;

public class AnyEqualCompareTypeParserImpl implements CompareTypeParser {
    @Override
    public boolean parser(Object left, Object right, TypeConverter converter) {
        boolean result = false;
        List<Object> leftList = transforObjectList(left);
        for (Object v : leftList) {
            // The converter decides coercion, so a split string element is compared to a number
            // after conversion.
            if (BooleanOperations.eq(converter, v, right)) {
                return true;
            } else {
                result = false;
            }
        }
        return result;
    }
}
