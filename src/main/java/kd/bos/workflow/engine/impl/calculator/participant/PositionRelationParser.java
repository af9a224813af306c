/*
 * Finds users who hold positions above the reference persons' positions in a reporting line of a
 * given report type. parse gets the persons' current positions in the given orgs.
 * getPositionsByType maps them to superior or indirect superior positions. The people under those
 * positions are returned as user ids. The runtime log block opened in parse is closed in
 * getPositionsByType, so those two steps must keep that order.
 */
package kd.bos.workflow.engine.impl.calculator.participant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.calculator.CalculatorConstants;
import kd.bos.workflow.engine.impl.log.ParticipantParseProcess;
import kd.bos.workflow.engine.impl.log.RunTimeLog;
import kd.bos.workflow.relservice.WorkflowUserRelQueryHelper;

public class PositionRelationParser implements IRelationParser {
    public static final String INDIRECT_SUPERIOR = "indirectSuperior";
    public static final String SUPERIOR = "superior";
    private static Log logger = LogFactory.getLog(PositionRelationParser.class);

    public List<Long> getSuperiorPositionUsers(List<Long> referencePersons, String businessKey, String entityNumber, Map<String, Object> params) {
        return parse(referencePersons, SUPERIOR, params);
    }

    public List<Long> getIndirectSuperiorPositionUsers(List<Long> referencePersons, String businessKey, String entityNumber, Map<String, Object> params) {
        return parse(referencePersons, INDIRECT_SUPERIOR, params);
    }

    /**
     * params must be non-null and must carry reportTypeId as a numeric String, because the cast
     * and Long.valueOf throw otherwise. Empty persons, type or report type give an empty list
     * before any query. Org ids default to an empty list, and the empty list is still passed to
     * the position query.
     */
    private List<Long> parse(List<Long> referencePersons, String type, Map<String, Object> params) {
        List<Long> orgIds = new ArrayList<>();
        if (params.get(CalculatorConstants.EXTRAPARAMS_ORGIDS) != null) {
            orgIds = (List<Long>) params.get(CalculatorConstants.EXTRAPARAMS_ORGIDS);
        }
        List<Long> userIds = new ArrayList<>();
        Object reportTypeObj = params.get("reportTypeId");
        if (WfUtils.isEmptyForCollection(referencePersons) || WfUtils.isEmpty(type) || WfUtils.isEmptyString(reportTypeObj))
            return userIds;
        List<Long> reportTypeIds = new ArrayList<>(1);
        reportTypeIds.add(Long.valueOf((String) reportTypeObj));
        RunTimeLog.get().appendLog(String.format(ParticipantParseProcess.POSITIONRELATIONPARSER_1.getDesc(), new Object[] {
                RunTimeLog.get().collectAndSubstitution(reportTypeIds, "reporttype") }));
        List<Long> currentPositions = WorkflowUserRelQueryHelper.getPositionQueryProvider().getPosiontsByUserIdsAndOrgIds(referencePersons, orgIds, params);
        // With no current positions, the log gets an empty-result block that is opened and closed
        // here, and nothing else is queried.
        if (currentPositions.isEmpty()) {
            RunTimeLog.get().createBlock(ParticipantParseProcess.POSITIONRELATIONPARSER_4.getDesc());
            RunTimeLog.get().endBlock();
            return userIds;
        }
        RunTimeLog.get()
                .createBlock(String.format(ParticipantParseProcess.POSITIONRELATIONPARSER_5.getDesc(), new Object[] {
                        RunTimeLog.get().collectAndSubstitution(currentPositions, "position") }));
        // The block opened just above is closed inside getPositionsByType, so the early return
        // after this call leaves no block open.
        Set<Long> positions = getPositionsByType(currentPositions, type, Long.valueOf((String) reportTypeObj));
        if (!WfUtils.isNotEmptyForCollection(positions))
            return userIds;
        Map<Long, Set<DynamicObject>> peopleUnderPositions = UserServiceHelper.getPeopleUnderPosition(positions);
        if (WfUtils.isNotEmptyForMap(peopleUnderPositions)) {
            // Null person sets are skipped. A person under several positions is added once per
            // position, so ids may repeat.
            peopleUnderPositions.values().stream().filter(Objects::nonNull).forEach(dynamicObjects -> dynamicObjects.forEach(dynamicObject -> userIds.add(Long.valueOf(dynamicObject.getLong("id")))));
        }
        return userIds;
    }

    /**
     * Any type other than the two constants queries nothing and yields an empty set, but it still
     * logs and ends the block. Converting to a HashSet drops positions that were returned more
     * than once.
     */
    private Set<Long> getPositionsByType(List<Long> currentPositions, String type, Long reportTypeId) {
        List<Long> positions = new ArrayList<>();
        if (INDIRECT_SUPERIOR.equals(type)) {
            RunTimeLog.get().appendLog(ParticipantParseProcess.POSITIONRELATIONPARSER_6.getDesc());
            positions.addAll(WorkflowUserRelQueryHelper.getPositionQueryProvider().getIndirectSuperiorPositions(currentPositions, reportTypeId, new HashMap<>()));
        } else if (SUPERIOR.equals(type)) {
            RunTimeLog.get().appendLog(ParticipantParseProcess.POSITIONRELATIONPARSER_7.getDesc());
            positions.addAll(WorkflowUserRelQueryHelper.getPositionQueryProvider().getSuperiorPositions(currentPositions, reportTypeId, new HashMap<>()));
        }
        RunTimeLog.get().appendLog(String.format(ParticipantParseProcess.POSITIONRELATIONPARSER_8.getDesc(), new Object[] {
                RunTimeLog.get().collectAndSubstitution(positions, "position") }));
        RunTimeLog.get().endBlock();
        return new HashSet<>(positions);
    }
}
