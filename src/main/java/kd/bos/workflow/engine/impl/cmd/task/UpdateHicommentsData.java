/*
 * Batch-updates existing rows of t_wf_hicomment and their per-locale rows in t_wf_hicomment_l from
 * a list of comment entities. In one pass, buildSqlParams fills two collections: one parameter
 * array per comment for the main table, and per-locale arrays grouped by locale key for the
 * multilingual table. addLocaleStringField feeds both collections at once for each of the seven
 * multilingual fields. execute runs the main batch first, then one batch per locale, passing
 * limitSize to each.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;

public class UpdateHicommentsData implements Command<Void>, Serializable {

    private static final long serialVersionUID = 1L;

    private List<CommentEntity> hiComments;

    private int limitSize = 3000;

    public UpdateHicommentsData(List<CommentEntity> hiComments, int limitSize) {
        this.hiComments = hiComments;
        this.limitSize = limitSize;
    }

    @Override
    public Void execute(CommandContext commandContext) {

        // A null or empty list issues no SQL at all.
        if (hiComments == null || hiComments.isEmpty()) {
            return null;
        }

        // 保存多语言参数，按语言分组，如：{localeId:[[fentityname, ..., fid, flocaleid], ...]}
        Map<String, List<Object[]>> langParamList = new HashMap<>(hiComments.size());

        // 任务参数
        List<Object[]> paramsList = new ArrayList<>(hiComments.size());

        // Both collections are filled in place; langParamList ends up holding only locales whose
        // rows came out complete.
        buildSqlParams(hiComments, langParamList, paramsList);

        // 更新历史意见语句
        String hitaskSql = "update t_wf_hicomment set fbillno = ?, fentityname = ?, fsendernameformat = ?, "
                + "fstarterid = ?, fpresentassignee = ?, fprocessingpage = ?, fprocessingmobilepage = ?, fhandlestate = ?, "
                + "fcategory = ?, fsendername = ?, fcreatedate = ?, fexecutiontype = ?, fisdisplay = ?, fendtype = ?, "
                + "fbilltype = ?, fstartname = ?, fstartnameformat = ?, fdelegateid = ?, fcurrentsubject = ? where fid = ?";
        // Each array holds 20 values in placeholder order: the 19 SET columns from fbillno to
        // fcurrentsubject, then fid, which buildSqlParams appends last.
        WfUtils.executeBatch(hitaskSql, paramsList, limitSize);

        // 更新多语言参数语句
        String hitaskGLSql = "update t_wf_hicomment_l  set fentityname = ?, fsendernameformat = ?, fpresentassignee = ?, fsendername = ?, "
                + "fstartname = ?, fstartnameformat = ?, fcurrentsubject = ? where fid = ? and flocaleid = ?";
        // Each locale gets its own batch, and every row is 9 values: the seven localized columns
        // in statement order, then fid and flocaleid.
        for (Map.Entry<String, List<Object[]>> entrySet : langParamList.entrySet()) {
            WfUtils.executeBatch(hitaskGLSql, entrySet.getValue(), limitSize);
        }

        return null;
    }

    private void buildSqlParams(List<CommentEntity> hiComments, Map<String, List<Object[]>> langParamList,
                                List<Object[]> paramsList) {
        hiComments.forEach(hiComment -> {
            List<Object> tempParamArr = new ArrayList<>(18);
            // Maps a locale key to that locale's values for this comment's multilingual fields,
            // collected in call order.
            Map<String, List<Object>> tempLangParamArr = new HashMap<>();
            tempParamArr.add(hiComment.getBillNo());
            // These addLocaleStringField calls must keep the column order of the multilingual
            // update, because each locale list is built purely by appending.
            addLocaleStringField(tempParamArr, tempLangParamArr, hiComment.getEntityName());
            addLocaleStringField(tempParamArr, tempLangParamArr, hiComment.getSenderNameFormat());
            tempParamArr.add(hiComment.getStarterId());
            addLocaleStringField(tempParamArr, tempLangParamArr, hiComment.getPresentAssignee());
            tempParamArr.add(hiComment.getProcessingPage());
            tempParamArr.add(hiComment.getProcessingMobilePage());
            tempParamArr.add(hiComment.getHandleState());
            tempParamArr.add(hiComment.getCategory());
            addLocaleStringField(tempParamArr, tempLangParamArr, hiComment.getSenderName());
            tempParamArr.add(hiComment.getCreateDate());
            tempParamArr.add(hiComment.getExecutionType());
            tempParamArr.add(hiComment.isDisplay());
            tempParamArr.add(hiComment.getEndType());
            tempParamArr.add(hiComment.getBillType());
            addLocaleStringField(tempParamArr, tempLangParamArr, hiComment.getStartName());
            addLocaleStringField(tempParamArr, tempLangParamArr, hiComment.getStartNameFormat());
            tempParamArr.add(hiComment.getDelegateId());
            addLocaleStringField(tempParamArr, tempLangParamArr, hiComment.getCurrentSubject());
            // where条件放在最后
            tempParamArr.add(hiComment.getId());
            paramsList.add(tempParamArr.toArray());

            for (Map.Entry<String, List<Object>> entry : tempLangParamArr.entrySet()) {
                List<Object> list = entry.getValue();
                // where条件放在最后
                list.add(hiComment.getId());
                list.add(entry.getKey());
                // 只保留7个多语言字段齐全的语言参数
                if (list.size() == 9) {
                    List<Object[]> langParam;
                    // Get-or-create, so rows from several comments with the same locale share one
                    // batch.
                    if (langParamList.get(entry.getKey()) == null) {
                        langParam = new ArrayList<>();
                    } else {
                        langParam = langParamList.get(entry.getKey());
                    }
                    langParam.add(list.toArray());
                    langParamList.put(entry.getKey(), langParam);
                }
            }
        });
    }

    /**
     * Each call adds exactly one value to the main row and at most one value per locale.
     */
    private void addLocaleStringField(List<Object> tempParamArr, Map<String, List<Object>> tempLangParamArr,
                                      ILocaleString ls) {
        // 空值以空格占位
        if (WfUtils.isNotEmpty(ls)) {
            // A null from getLocaleValue becomes a single space.
            tempParamArr.add(ls.getLocaleValue() != null ? ls.getLocaleValue() : " ");
            for (Map.Entry<String, String> entrySet : ls.entrySet()) {
                String key = entrySet.getKey();
                List<Object> paramList;
                if (tempLangParamArr.get(key) != null) {
                    paramList = tempLangParamArr.get(key);
                } else {
                    paramList = new ArrayList<>();
                }
                paramList.add(entrySet.getValue());
                tempLangParamArr.put(key, paramList);
            }
        } else {
            // An empty field puts a space in the main row and in every locale already collected,
            // keeping their positions aligned; locales not seen yet get no padding.
            tempParamArr.add(" ");
            for (Map.Entry<String, List<Object>> entry : tempLangParamArr.entrySet()) {
                List<Object> paramList = entry.getValue();
                if (paramList == null) {
                    paramList = new ArrayList<>();
                }
                paramList.add(" ");
                tempLangParamArr.put(entry.getKey(), paramList);
            }
        }
    }
}
