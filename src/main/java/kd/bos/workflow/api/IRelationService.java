package kd.bos.workflow.api;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A source of bill relations: the bills directly before or after given bills, keyed by entity
 * number, and (where the source supports it) converting source bills into target bills.
 */
public interface IRelationService {

    /**
     * The result maps each source entity number to the ids of its bills.
     */
    Map<String, Set<String>> getDirectSrcBillByTargetBill(String targetEntityNumber, List<String> targetPks,
            Map<String, Object> extraParams);

    Map<String, Set<String>> getDirectTargetBillBySrcBill(String srcEntityNumber, List<String> srcPks,
            Map<String, Object> extraParams);

    /** Converts the source bills into target bills and gives the target ids; none by default. */
    default List<String> convert(String srcEntity, String targetEntity, List<String> srcPks, String afterOperation,
            Map<String, Object> extraParams) {
        // Sources that cannot convert keep this default: an immutable empty list, never null.
        return Collections.emptyList();
    }
}
