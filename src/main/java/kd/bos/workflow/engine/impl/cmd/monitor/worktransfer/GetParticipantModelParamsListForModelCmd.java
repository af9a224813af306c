/*
 * Builds update parameters that replace a transferred user id with receiver ids inside participant
 * model fvalue lists. getTotal extracts the distinct process definition ids from the supplied
 * tuples. The query loads every 'person' participant model sharing a model with those definitions.
 * handleResult compares each row with every tuple of (procDefId, activityId, property). For each
 * match whose comma list contains transferId, it adds an {updatedValue, participantModelId} pair
 * to the result list.
 */
package kd.bos.workflow.engine.impl.cmd.monitor.worktransfer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.execution.AbstractBatchQueryCmd;

/**
 * <p>获取用于修复流程参与者模型的参数，接收人ids。</p>
 */
public class GetParticipantModelParamsListForModelCmd extends AbstractBatchQueryCmd<List<Object[]>> {

    /**
     * Each element is read by index: [0] is the process definition id (any type that
     * WfUtils.getLongValueFromObj accepts), [1] is the task activity id and [2] is the property
     * name.
     */
    private List<Object[]> procDefIdActIdProps;
    private String transferId;
    private String receiverIds;

    public GetParticipantModelParamsListForModelCmd(List<Object[]> procDefIdActIdProps, String transferId, String receiverIds) {
        this.procDefIdActIdProps = procDefIdActIdProps;
        this.transferId = transferId;
        this.receiverIds = receiverIds;
    }

    @Override
    protected void handleResult(List<Object[]> ret, Row row) {
        Long procDefId = row.getLong("procdefid");
        String taskActivityId = row.getString("ftaskactivityid");
        String property = row.getString("fproperty");
        // One row can match several tuples. Each match appends its own pair, so the same
        // participantModelId can appear more than once.
        for (Object[] procDefIdActIdProp : procDefIdActIdProps) {
            if (!isProcDefIdEquals(procDefId, procDefIdActIdProp) ||
                    !isActivityIdEquals(taskActivityId, procDefIdActIdProp) ||
                    !isPropertyEquals(property, procDefIdActIdProp)) {
                continue;
            }

            Long participantModelId = row.getLong("fid");
            String value = row.getString("fvalue");
            // The value is split on commas and tested for an exact element match, so for example
            // transferId "100" does not match a value of "1001,2002".
            if (WfUtils.isEmpty(value) || !Arrays.asList(value.split(",")).contains(transferId)) {
                continue;
            }

            // replace whole ids only, so ids containing transferId as a substring stay untouched
            String[] ids = value.split(",", -1);
            // A limit of -1 keeps trailing empty elements, so after the join the rebuilt string
            // has the same number of separators as before. Example: value "1001,10012,1001",
            // transferId "1001", receiverIds "2001,2002" gives "2001,2002,10012,2001,2002".
            for (int j = 0; j < ids.length; j++) {
                if (transferId.equals(ids[j])) {
                    ids[j] = receiverIds;
                }
            }
            value = String.join(",", ids);
            ret.add(new Object[]{value, participantModelId});
        }
    }

    private boolean isProcDefIdEquals(Long procDefId, Object[] procDefIdActIdProp) {
        // A row with an empty id never matches. The tuple's id is normalised to Long, so a String
        // or Integer in slot 0 still compares equal to the row's Long.
        return !WfUtils.isEmpty(procDefId) &&
                procDefId.equals(WfUtils.getLongValueFromObj(procDefIdActIdProp[0]));
    }

    private boolean isActivityIdEquals(String taskActivityId, Object[] procDefIdActIdProp) {
        // Equality uses String.equals, so slot 1 must hold a String with exactly the same text for
        // a match.
        return !WfUtils.isEmpty(taskActivityId) && taskActivityId.equals(procDefIdActIdProp[1]);
    }

    private boolean isPropertyEquals(String property, Object[] procDefIdActIdProp) {
        return !WfUtils.isEmpty(property) && property.equals(procDefIdActIdProp[2]);
    }

    @Override
    protected Object[] createParameter(List<String> subList) {
        Object[] params = new Object[subList.size()];
        int i = 0;
        for (String t : subList) {
            params[i] = Long.parseLong(t);
            i++;
        }
        return params;
    }

    @Override
    protected String createSQL(List<String> subList) {
        StringBuilder sql = new StringBuilder();
        sql.append("select a.fid,a.fvalue,b.fid procdefid,a.ftaskactivityid,a.fproperty from t_wf_participantmodel a ");
        sql.append("inner join t_wf_procdef b on a.fmodelid = b.fmodelid ");
        sql.append("where a.ftype = 'person' and b.fid in (");
        int length = subList.size();
        for (int i = 0; i < length; i++) {
            sql.append(" ?");
            if (i != length - 1) {
                sql.append(',');
            }
        }
        sql.append(')');
        return sql.toString();
    }

    @Override
    protected Collection<String> getTotal() {
        if (procDefIdActIdProps != null && !procDefIdActIdProps.isEmpty()) {
            // Tuples whose id is empty add nothing to the set, and duplicate ids collapse into a
            // single entry.
            Set<String> procDefIds = new HashSet<>(procDefIdActIdProps.size());
            for (Object[] procDefIdActIdProp : procDefIdActIdProps) {
                Long procDefId = WfUtils.getLongValueFromObj(procDefIdActIdProp[0]);
                if (!WfUtils.isEmpty(procDefId)) {
                    procDefIds.add(String.valueOf(procDefId));
                }
            }
            return procDefIds;
        }
        return new HashSet<>();
    }

    @Override
    protected List<Object[]> createRet() {
        return new ArrayList<>();
    }
}
