/*
 * Declares the position lookups that DefaultWorkflowPositionQuery implements: direct and
 * second-level superiors under a report type, user posts within given departments, and report type
 * names by id.
 */
package kd.bos.workflow.relservice.position;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;

public interface WorkflowPositionQuery {
    List<Long> getSuperiorPositions(List<Long> positionIds, Long reportTypeId, Map<String, Object> params);

    List<Long> getIndirectSuperiorPositions(List<Long> positions, Long reportTypeId, Map<String, Object> params);

    List<Long> getPosiontsByUserIdsAndOrgIds(List<Long> referencePersons, List<Long> referenceOrgIds, Map<String, Object> params);

    LinkedHashMap<Long, ILocaleString> getReportTypes(Set<Object> filterReportTypeIds);
}
