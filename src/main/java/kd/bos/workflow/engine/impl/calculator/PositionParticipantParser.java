/*
 * Expands a participant model's comma-separated position IDs into the IDs of the users holding
 * those positions. The IDs are parsed into a set and narrowed to enabled positions by a
 * bos_position query. UserServiceHelper.getPeopleUnderPosition then returns the people per
 * position, and those are flattened into one list. The list is written to the RunTimeLog as a
 * block. Any failure is logged at debug level and rethrown as a KDException with
 * participantParseError. One shared instance is created eagerly and returned by getInstance.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.bos.workflow.engine.impl.log.ParticipantParseProcess;
import kd.bos.workflow.engine.impl.log.RunTimeLog;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 岗位类型的参与者的解析器
 */
public class PositionParticipantParser implements IWorkflowPlugin {
    private Log log = LogFactory.getLog(this.getClass());

    private static PositionParticipantParser uniqueInstance = new PositionParticipantParser();

    protected static PositionParticipantParser getInstance() {
        return uniqueInstance;
    }

    public List<Long> calcUserIds(VariableScope variableScope, DynamicObject pme, String entityNumber, String businessKey) {
        return getUserIdsForPersonParticipant(variableScope, pme, WfUtils.findBusinessObject(businessKey, entityNumber));
    }

    private List<Long> getUserIdsForPersonParticipant(VariableScope variableScope, DynamicObject pme, DynamicObject bill) {
        log.debug("PositionParticipantParser_start:");
        List<Long> list = new ArrayList<>();
        try {
            Set<Long> positionIds;
            // Every token must be numeric after trimming. An empty token, as in "10,,11", makes
            // Long.valueOf throw, and the error is wrapped below. Repeated IDs collapse in the
            // set.
            String[] ids = pme.getString("value").split(",");
            if (WfUtils.isNotEmptyForArrays(ids)) {
                positionIds = new HashSet<>(ids.length);
                for (String id : ids) {
                    positionIds.add(Long.valueOf(id.trim()));
                }
                //查询启用状态的岗位
                Set<Long> enablePositionIds;
                // Disabled or unknown position IDs are dropped here, so they contribute no users.
                enablePositionIds = getEnablePosition(positionIds);

                Map<Long, Set<DynamicObject>> peopleUnderPosition = UserServiceHelper.getPeopleUnderPosition(enablePositionIds);
                if (WfUtils.isNotEmptyForMap(peopleUnderPosition)) {
                    // Users are not de-duplicated. If user 5 holds both positions 10 and 11, the
                    // list is [5, 5].
                    peopleUnderPosition.values().forEach(objs -> objs.forEach(obj -> list.add(obj.getLong("id"))));
                }

            }
            RunTimeLog.get().createBlock(String
                    .format(ParticipantParseProcess.POSITIONCALCULATOR_1.getDesc(), list.size() == 0 ? ParticipantParseProcess.NULL.getDesc() : RunTimeLog.get()
                            .collectAndSubstitution(list, "user")));
            RunTimeLog.get().endBlock();
            return list;
        } catch (Exception e) {
            // The full stack trace goes to the debug log, because the rethrown KDException keeps
            // only the message.
            log.debug("PositionParticipantParser_end:" + WfUtils.getExceptionStacktrace(e));
            throw new KDException(WFErrorCode.participantParseError(), new Object[]{e.getMessage()});
        }
    }

    /**
     * Selects only the id field of bos_position rows whose id is in the given set and whose enable
     * flag equals '1'. IDs with no such row are simply absent from the result.
     */
    private Set<Long> getEnablePosition(Set<Long> positionIds) {
        Set<Long> ids = new HashSet<>(1);
        QFilter f1 = new QFilter("id", "in", positionIds);
        QFilter f2 = new QFilter("enable", "=", '1');
        DynamicObjectCollection positionObjects = QueryServiceHelper.query("bos_position", "id", new QFilter[]{f1, f2});

        positionObjects.forEach(obj -> {
            ids.add(obj.getLong("id"));
        });

        return ids;
    }
}
