/*
 * Returns, per business key, the last-node comments recorded on the still-open user activity
 * records of each document. It queries the workflow database in batches of at most 100 keys and
 * gathers the comment ids into a set. Those comments are loaded in one filtered query and then
 * grouped by business key. A comment whose group id differs from its own task id is a group member
 * and is not returned. Its assignees are appended per locale to text keyed by that group id, which
 * becomes the assignee of a kept comment with the same id and an empty assignee.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.task.Comment;

/**
 * 获取业务单据最后节点评论.
 */

public class GetLastNodesCommentsByBusinesskeysCmd implements Command<Map<String, List<Comment>>> {
    protected static Log logger = LogFactory.getLog(GetLastNodesCommentsByBusinesskeysCmd.class);

    private List<String> businessKeys = new ArrayList<String>();

    public GetLastNodesCommentsByBusinesskeysCmd(List<String> businessKeys) {
        this.businessKeys = businessKeys;
    }

    @Override
    public Map<String, List<Comment>> execute(CommandContext commandContext) {
        Set<Long> commentIds = new HashSet<>();
        // 1.查询业务单据最后节点的审批意见ID
        String queryNodeMapperSql =
            "SELECT flastnodecid lasetNodeCid FROM t_wf_hiuseractinst WHERE fbusinesskey in ? AND fendtime is null AND FLASTUSERNODEACTID !='start'";

        int keySize = businessKeys.size();
        // 最多一次IN 100个条件
        int j = keySize % 100 != 0 ? keySize / 100 + 1 : keySize / 100;
        for (int x = 0; x < j; x++) {
            int end = ((x + 1) * 100) > keySize ? keySize : ((x + 1) * 100);
            List<String> subList = businessKeys.subList(x * 100, end);
            // This local variable shadows the field. It holds a placeholder list such as
            // "(?,?,?)", not the keys themselves.
            String businessKeys = getBusinessKeys(subList);

            if (WfUtils.isEmpty(businessKeys)) {
                continue;
            }

            // The template contains a single ?, which is replaced by the placeholder list, and the
            // keys are bound as parameters. The query selects last-node comment ids from records
            // with no end time whose last user node id is not 'start'.
            String sql = queryNodeMapperSql.replace("?", businessKeys);

            Object[] params = subList.toArray();

            // Each batch's data set is iterated inside its own try block; the HashSet keeps the
            // ids from all batches unique.
            try (DataSet ds = DB
                .queryDataSet("wf.engine.GetLastNodesCommentsByBusinesskeys", DBRoute.workflow, sql, params)) {
                // Rows with an empty comment id are skipped. The set merges ids that appear in
                // several rows or batches.
                if (ds != null) {
                    Iterator<Row> it = ds.iterator();
                    while (it.hasNext()) {
                        Row r = it.next();
                        Long cid = r.getLong("lasetNodeCid");
                        if (WfUtils.isNotEmpty(cid)) {
                            commentIds.add(cid);
                        }
                    }
                }
            }
        }
        // With no ids collected, an empty map is returned and no comment query is made.
        if (commentIds.isEmpty()) {
            return Collections.emptyMap();
        }

        QFilter f = new QFilter("id", "in", commentIds);
        List<CommentEntity> comments = commandContext.getCommentEntityManager().findByQueryFilters(new QFilter[] {f});
        /**
         * 构建MAP,key为businesskey,value为意见组<br>
         * 重复的审批意见需要排除
         */
        Map<String, List<Comment>> result = new HashMap<>();

        Map<String, ILocaleString> cidMapAssign = new HashMap<>();
        for (CommentEntity c : comments) {
            String bsnk = c.getBusinessKey();
            List<Comment> cs = result.get(bsnk);
            if (cs == null) {
                cs = new ArrayList<>();
            }
            // A group member is a comment with a group id that differs from its task id. It
            // contributes only its assignee text, collected per locale under the group id.
            if (WfUtils.isNotEmpty(c.getGroupId()) && !c.getGroupId().equals(c.getTaskId().toString())) {
                String cid = String.valueOf(c.getGroupId());
                ILocaleString assignee = c.getTaskAssignee();
                ILocaleString temp = cidMapAssign.get(cid);
                if (temp == null) {
                    temp = new LocaleString();
                    cidMapAssign.put(cid, temp);
                }
                // For each locale, the member's assignee is appended after any earlier text,
                // followed by a comma. For example, members A then B give "A," and then "A,B,".
                for (String key : assignee.keySet()) {
                    String value = temp.get(key);
                    StringBuilder sb = new StringBuilder();
                    if (value != null) {
                        sb.append(value);
                    }
                    sb.append(assignee.get(key)).append(',');
                    temp.put(key, sb.toString());
                }
            }
            // 如果已经有这个意见,直接跳过
            if (!cs.contains(c)) {
                // Only comments without a group id, or whose group id equals their task id, are
                // added to the result.
                if (WfUtils.isEmpty(c.getGroupId()) || (c.getGroupId().equals(c.getTaskId().toString()))) {
                    cs.add(c);
                    // The collected text is looked up under this comment's own id, as a group
                    // head. Only members that come before the head in the loaded list have been
                    // merged into it at this point.
                    if (WfUtils.isEmpty(c.getAssignee())
                        && WfUtils.isNotEmpty(cidMapAssign.get(String.valueOf(c.getId())))) {
                        ILocaleString assignee = cidMapAssign.get(String.valueOf(c.getId()));
                        if (assignee != null && !WfUtils.isEmpty(assignee.toString())) {
                            c.setAssignee(assignee);
                        }
                    }
                    // The list is stored, or stored again, under its business key only when a
                    // comment was added to it. A key whose comments are all group members gets no
                    // entry.
                    result.put(bsnk, cs);
                }
            }
        }
        return result;
    }

    // 按业务单据数量构建IN条件的参数占位符，如(?,?,?)
    private String getBusinessKeys(List<String> subList) {
        // An empty or null sub-list yields the empty string, which makes the caller skip that
        // batch.
        String businessKeys = "";
        if (subList == null || subList.isEmpty()) {
            return businessKeys;
        }
        StringBuilder businesskeysSB = new StringBuilder();
        businesskeysSB.append('(');
        for (int i = 0; i < subList.size(); i++) {
            businesskeysSB.append('?').append(',');
        }
        if (businesskeysSB.length() > 1) {
            businessKeys = businesskeysSB.substring(0, businesskeysSB.length() - 1) + ")";
        }
        return businessKeys;
    }

}
