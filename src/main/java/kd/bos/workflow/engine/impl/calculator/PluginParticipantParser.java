/*
 * Resolves participants by running the external plugin interface described by the participant
 * model's JSON value, then normalises its return value into user IDs. getUsers opens a RunTimeLog
 * block and logs the configured type, value and params. It then calls
 * ExternalInterfaceUtil.executeExtItf and passes the result to getIdsFromResult, which closes the
 * block. While the plugin runs, an ExecutionEntity scope carries a participant-calculation event
 * name. The caller's event name is put back in a finally block, whether the plugin succeeds or
 * fails. The private constructor restricts the class to its one shared instance.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.exception.KDException;
import kd.bos.workflow.engine.WfConstanst;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.log.ParticipantParseProcess;
import kd.bos.workflow.engine.impl.log.RunTimeLog;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputatorExecutionEntityImpl;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 插件工作组类型的参与者解析器
 */
public class PluginParticipantParser {

    private static PluginParticipantParser uniqueInstance = new PluginParticipantParser();

    private PluginParticipantParser() {
    }

    protected static PluginParticipantParser getInstance() {
        return uniqueInstance;
    }

    /**
     * If the scope is not an ExecutionEntity, entity stays null, the event name is left alone, and
     * the finally block does nothing.
     */
    protected List<Long> getUsers(VariableScope variableScope, ParticipantModelEntity pme) {
        ExecutionEntity entity = null;
        String eventName = null;
        try {
            if (variableScope instanceof ExecutionEntity) {
                entity = (ExecutionEntity) variableScope;
                // The previous name, which may be null, is kept so the finally block can restore
                // it after the plugin has seen the temporary name.
                eventName = entity.getEventName();
                entity.setEventName(getEventName(entity));
            }
            RunTimeLog.get().createBlock(String.format(ParticipantParseProcess.PLUGINCALCULATOR_1.getDesc(), pme.getValue()));
            // The three detail lines are logged only for a non-empty value, but the interface call
            // below runs either way.
            if (!WfUtils.isEmpty(pme.getValue())) {
                HashMap<String, Object> map = ExternalInterfaceUtil.castJSONToMap(pme.getValue());
                RunTimeLog.get()
                        .addlnLog(String.format(ParticipantParseProcess.PLUGINCALCULATOR_2.getDesc(), map.get("type"), map.get("value")));
                RunTimeLog.get().addlnLog(String.format(ParticipantParseProcess.PLUGINCALCULATOR_3.getDesc(), map.get("params")));
            }
            Object result = ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.PARTICIPANT, pme.getValue(), variableScope);
            return getIdsFromResult(result);
        } catch (WFEngineException e) {
            throw e;
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(WFErrorCode.participantParseError(), new Object[]{e.getMessage()});
        } finally {
            if (entity != null) {
                entity.setEventName(eventName);
            }
        }

    }

    /**
     * A pre-computation execution gets WfConstanst.PREFIX_PRECOMPUTATION joined to
     * "calculateParticipants" with an underscore. Every other execution gets plain
     * "calculateParticipants".
     */
    private String getEventName(ExecutionEntity entity) {
        if (entity instanceof PreComputatorExecutionEntityImpl)
            return String.format("%s_%s", new Object[]{WfConstanst.PREFIX_PRECOMPUTATION, "calculateParticipants"});
        return "calculateParticipants";
    }

    /**
     * A List result is returned as it is, with no element conversion, so callers receive whatever
     * element types the plugin produced.
     */
    private List<Long> getIdsFromResult(Object result) {
        List<Long> ids = new ArrayList<>();

        if ((result instanceof List)) {
            RunTimeLog.get().endBlock(String
                    .format(ParticipantParseProcess.PLUGINCALCULATOR_5.getDesc(), RunTimeLog.get().collectAndSubstitution((List) result, "user")));

            return (List) result;
        }

        // For arrays, Numbers are truncated with longValue, so 12.9 becomes 12. Strings go through
        // Long.valueOf, and a non-numeric string throws, which getUsers wraps. Elements of other
        // types are dropped. A result that is neither a List nor an array, including null, yields
        // an empty list.
        if ((result instanceof Object[])) {
            Object[] idArr = (Object[]) result;

            for (Object obj : idArr) {
                if ((obj instanceof Number)) {
                    ids.add(Long.valueOf(((Number) obj).longValue()));
                } else if ((obj instanceof String)) {
                    ids.add(Long.valueOf(obj.toString()));
                }
            }
        }

        // Both return paths end the block that getUsers opened, each logging the IDs it returns.
        RunTimeLog.get().endBlock(String
                .format(ParticipantParseProcess.PLUGINCALCULATOR_5.getDesc(), RunTimeLog.get().collectAndSubstitution(ids, "user")));

        return ids;
    }
}
