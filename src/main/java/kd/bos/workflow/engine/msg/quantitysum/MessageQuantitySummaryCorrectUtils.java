package kd.bos.workflow.engine.msg.quantitysum;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.WfUtils;

/**
 * Counts a user's tasks, processes and unread messages straight from the workflow tables, per bill
 * type (entity number; message type number for messages), to correct the kept quantity summaries:
 * to handle, handled, running applications (to apply), finished applications (applyed) and msg.
 */
public class MessageQuantitySummaryCorrectUtils {

    private static final Map<String, String> COUNTSQL = new LinkedHashMap<>();

    static {
        COUNTSQL.put(QuantitySummaryInfo.TOHANDLE,
                "select a.fentitynumber billtype, count(a.fid) cnt from t_wf_participant c inner join t_wf_task a on c.ftaskid = a.fid "
                        + "where c.fuserid = ? and c.ftaskid > 0 and c.fisdisplay = '1' and a.fisdisplay = '1' group by a.fentitynumber");
        COUNTSQL.put(QuantitySummaryInfo.HANDLED,
                "select fentitynumber billtype, count(fid) cnt from t_wf_hitaskinst where fassigneeid = ? and fendtime is not null "
                        + "group by fentitynumber");
        COUNTSQL.put(QuantitySummaryInfo.TOAPPLY,
                "select fentitynumber billtype, count(fid) cnt from t_wf_execution where fparentid = 0 and fsuperexec = 0 "
                        + "and fisactive = '1' and fcreatorid = ? group by fentitynumber");
        COUNTSQL.put(QuantitySummaryInfo.APPLYED,
                "select fentitynumber billtype, count(fid) cnt from t_wf_hiprocinst where fstartuserid = ? and fendtime is not null "
                        + "group by fentitynumber");
        // Unread messages per message type number: the receiver's type, or else the message's.
        COUNTSQL.put(QuantitySummaryInfo.MSG,
                "select t.fnumber billtype, count(r.fid) cnt from t_wf_msgreceiver r inner join t_wf_message m on r.fmessageid = m.fid "
                        + "inner join t_msg_type t on t.fid = coalesce(nullif(r.ftype, 0), m.ftype) "
                        + "where r.freceiverid = ? and r.freadstate = 'unread' group by t.fnumber");
    }

    private MessageQuantitySummaryCorrectUtils() {
    }

    /** Adds the counts of every kind for the user. */
    public static void getMessageQuantitySummary(Long userId, List<QuantitySummaryInfo> quantitySummaryInfos) {
        for (String dataType : COUNTSQL.keySet()) {
            count(userId, dataType, null, quantitySummaryInfos);
        }
    }

    /** Adds the counts of one kind ("tohandle", "handled", ...) for the user. */
    public static void getMessageQuantitySummary(Long userId, String dataType, List<QuantitySummaryInfo> quantitySummaryInfos) {
        for (String type : dataType.split(",")) {
            count(userId, type.trim(), null, quantitySummaryInfos);
        }
    }

    /** Adds the counts of every kind for each of the users. */
    public static void getMessageQuantitySummary(List<Long> userIds, List<QuantitySummaryInfo> quantitySummaryInfos) {
        if (userIds == null) {
            return;
        }
        for (Long userId : userIds) {
            getMessageQuantitySummary(userId, quantitySummaryInfos);
        }
    }

    /** As getMessageQuantitySummary of the kinds, for the bill types given only. */
    public static void getMessageQuantitySummaryByItemKey(Long userId, String dataType,
            List<QuantitySummaryInfo> quantitySummaryInfos, List<String> itemKeys) {
        for (String type : dataType.split(",")) {
            count(userId, type.trim(), itemKeys, quantitySummaryInfos);
        }
    }

    /** The counts of every kind for the user, for the bill types given only. */
    public static List<QuantitySummaryInfo> getQTYSummaryFromBizDataByItemKey(Long userId, List<String> itemKeys) {
        List<QuantitySummaryInfo> quantitySummaryInfos = new ArrayList<>();
        for (String dataType : COUNTSQL.keySet()) {
            count(userId, dataType, itemKeys, quantitySummaryInfos);
        }
        return quantitySummaryInfos;
    }

    private static void count(Long userId, String dataType, List<String> itemKeys, List<QuantitySummaryInfo> out) {
        String sql = COUNTSQL.get(dataType);
        if (sql == null || userId == null) {
            return;
        }
        Map<String, Integer> counts = DB.query(DBRoute.workflow, sql, new Object[] { userId }, rs -> {
            Map<String, Integer> ret = new LinkedHashMap<>();
            while (rs.next()) {
                ret.put(rs.getString("billtype"), rs.getInt("cnt"));
            }
            return ret;
        });
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            if (WfUtils.isEmptyForCollection(itemKeys) || itemKeys.contains(entry.getKey())) {
                out.add(new QuantitySummaryInfo(userId, dataType, entry.getKey(), entry.getValue()));
            }
        }
    }
}
