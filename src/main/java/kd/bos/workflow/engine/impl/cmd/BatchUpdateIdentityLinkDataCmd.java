/*
 * Rewrites participant rows in batch inside a new transaction. First it updates the main
 * participant table with 25 scalar values, the current-locale value of 10 localized fields and the
 * row id. Then it updates the per-locale table once per locale. Last, it deletes and reinserts the
 * extension-table rows: two fixed columns plus whatever columns extendBusinessField configures.
 * buildSqlParams walks the entities once and fills all three parameter lists before the
 * transaction opens; addLocaleStringField feeds both the main row and the per-locale lists and
 * keeps them aligned by position. Any failure marks the transaction for rollback and is rethrown.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfDBUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;

/**
 * 批量更新参与人数据，多语言字段按语言分别绑定参数
 */
public class BatchUpdateIdentityLinkDataCmd implements Command<Void>, Serializable {
    private static Log log = LogFactory.getLog(BatchUpdateIdentityLinkDataCmd.class);

    private static final long serialVersionUID = 1L;

    /**
     * Entities whose rows are rewritten; their ids also drive the extension-table delete.
     */
    private List<IdentityLinkEntity> identityLinkEntities;

    /**
     * Batch size handed to every WfDBUtils.executeBatch call; the constructor always overwrites
     * the default of 300.
     */
    private int limitSize = 300;

    /**
     * Only the values are used, as extension column names; entrySet iteration order fixes the
     * column order of the insert.
     */
    Map<String,String> extendBusinessField;
    /**
     * Extension values keyed by entity id; the nth value of a list goes to the nth column of
     * extendBusinessField, and a missing, empty or short list is padded with nulls.
     */
    Map<Long,List<Object>>extendBusinessValue;

    /**
     * Stripped from configured column names, so a qualified name such as "A.fx" becomes the bare
     * column "fx".
     */
    private static final String STR_APOINT = "A.";

    public BatchUpdateIdentityLinkDataCmd(List<IdentityLinkEntity> identityLinkEntitie, int limitSize
    ,Map<String,String> extendBusinessField
    ,Map<Long,List<Object>>extendBusinessValue) {
        this.identityLinkEntities = identityLinkEntitie;
        this.limitSize = limitSize;
        this.extendBusinessField = extendBusinessField;
        this.extendBusinessValue = extendBusinessValue;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // Keyed by locale id; each value holds one parameter array per entity that has a row for
        // that locale.
        Map<String, List<Object[]>> langParamList = new HashMap<>(identityLinkEntities.size());
        List<Object[]> identityLinkparamsList = new ArrayList<>(identityLinkEntities.size());
        List<Object[]> businessTableparamsList = new ArrayList<>(identityLinkEntities.size());
        
        buildSqlParams(identityLinkEntities, langParamList, identityLinkparamsList, businessTableparamsList);

        TXHandle handle = TX.requiresNew();
        try {
            //更新身份表
            String identityLinkSql = "update t_wf_participant set FEXECUTIONID=?,FTASKDEFID=?,FMOBILEFORMKEY=?,FCATEGORY=?,fentitynumber=?,FBUSINESSKEY=?,fprocessingmobilepage=?,FPROCESSINGPAGE=?,FSENDERID=?,fbillno=?,fstarterid=?,fendtype=?, fgroupnumber=?,fbilltype=?,fbiztraceno=?,fprocesstype=?,fextenddate=?,fextendnumber=?,fextendformat=?,fextendstr1=?,fextendstr2=?,ftaskstate=?,fbiztype=?,fsource=?,ftaskdisplay=?,FNAME=?,FENTITYNAME=?,FSENDERNAME=?,FSTARTNAME=?,fsendernameformat=?,fstartnameformat=?,fparticipantname=?,fextendmulstr1=?,fextendmulstr2=?,fcurrentsubject = ? where fid=?";
            // Each array matches the placeholders in order: 25 scalars, 10 localized current
            // values, then fid for the where clause.
            WfDBUtils.executeBatch(identityLinkSql, identityLinkparamsList, limitSize);

            String identitylinkLangSql = "update t_wf_participant_l set FNAME=?,FENTITYNAME=?,FSENDERNAME=?,FSTARTNAME=?,fsendernameformat=?,fstartnameformat=?,fparticipantname=?,fextendmulstr1=?,fextendmulstr2=?,fcurrentsubject = ? where fid= ? and flocaleid = ?";
            // Every locale seen in any localized field reaches this map; missing values are
            // written as a space.
            for (Map.Entry<String, List<Object[]>> entrySet : langParamList.entrySet()) {
                WfDBUtils.executeBatch(identitylinkLangSql, entrySet.getValue(), limitSize);
            }

            //先删除-在插入
            //更新业务表表
            StringBuilder queryFiels = new StringBuilder(" ");
            StringBuilder queryValue = new StringBuilder(" ");
            // Each configured column adds ",name" and ",?"; for values "A.fx" and "fy" this gives
            // " ,fx,fy" and " ,?,?", and with no columns both stay a single space.
            if(this.extendBusinessField.size()>0){
                for(Map.Entry<String,String> entry: this.extendBusinessField.entrySet()) {
                    queryFiels.append(",").append(entry.getValue().replace(STR_APOINT, ""));
                    queryValue.append(",").append("?");
                }
            }
            // Every entity id is collected, including those with no extension values, so each
            // entity gets its extension row deleted and reinserted.
            List<Object> ids = identityLinkEntities.stream().map(Entity::getId).collect(Collectors.toList());
            String taskClearSplitTableSql = "delete from t_wf_participant_a  where fid in (?)";
            // Deleting first means the insert that follows can't collide with or duplicate an
            // existing row for the same fid.
            WfDBUtils.executeBatchDeleteByIn(taskClearSplitTableSql, ids, null,false);

            StringBuilder businessSql  = new StringBuilder();
            // With columns fx and fy this yields "insert into t_wf_participant_A (fid,fextenddate2
            // ,fextendnumber2  ,fx,fy) values (?,?,? ,?,?)", matching the 3 + 2 values built per
            // entity.
            businessSql.append("insert into t_wf_participant_A (fid,fextenddate2 ,fextendnumber2 ").append(queryFiels)
                    .append(") values (?,?,?").append(queryValue).append(")");
            WfDBUtils.executeBatch(businessSql.toString(), businessTableparamsList, limitSize);

        } catch (Exception e) {
            // 标记当前事务回滚
            handle.markRollback();
            // 并重新抛出异常
            log.warn(String.format("BatchUpdateIdentityLinkDataCmd error :%s", WfUtils.getExceptionStacktrace(e)));
            // The rollback mark is set before finally closes the handle, and the wrapped exception
            // lets the caller see the failure.
            throw new RuntimeException(e);
        }finally {
            //关闭事务
            handle.close();
        }
        return null;
    }

    /**
     * One pass per entity fills all three outputs; tempLangParamArr is rebuilt per entity, so it
     * holds that entity's localized values only, grouped by locale.
     */
    private void buildSqlParams(List<IdentityLinkEntity> identityLinkEntities,
                                Map<String, List<Object[]>> langParamList,
                                List<Object[]> identityLinkparamsList,
                                List<Object[]> businessTableparamsList) {
        identityLinkEntities.forEach(identityLinkEntity -> {
            // The capacity is only a hint; the list ends with 36 entries.
            List<Object> tempParamArr = new ArrayList<>(18);
            Map<String, List<Object>> tempLangParamArr = new HashMap<>();
            //注意顺序
            tempParamArr.add(identityLinkEntity.getExecutionId());
            tempParamArr.add(identityLinkEntity.getTaskDefinitionKey());
            tempParamArr.add(identityLinkEntity.getMobileFormKey());
            tempParamArr.add(identityLinkEntity.getCategory());
            tempParamArr.add(identityLinkEntity.getEntityNumber());
            tempParamArr.add(identityLinkEntity.getBusinessKey());
            tempParamArr.add(identityLinkEntity.getProcessingMobilePage());
            tempParamArr.add(identityLinkEntity.getProcessingPage());
            tempParamArr.add(identityLinkEntity.getSenderId());
            tempParamArr.add(identityLinkEntity.getBillNo());

            // A missing starter id is written as 0 rather than null.
            tempParamArr.add(identityLinkEntity.getStarterId() == null ? Long.valueOf(0L) : identityLinkEntity.getStarterId());
            tempParamArr.add(identityLinkEntity.getEndType());
            tempParamArr.add(identityLinkEntity.getGroupNumber());
            tempParamArr.add(identityLinkEntity.getBillType());
            tempParamArr.add(identityLinkEntity.getBizTraceNo());
            tempParamArr.add(identityLinkEntity.getProcessType());
            tempParamArr.add(identityLinkEntity.getBusinessDate());
            tempParamArr.add(identityLinkEntity.getBusinessNumber());
            tempParamArr.add(identityLinkEntity.getBusinessFormat());
            tempParamArr.add(identityLinkEntity.getBusinessStr1());
            tempParamArr.add(identityLinkEntity.getBusinessStr2());
            tempParamArr.add(identityLinkEntity.getTaskState());
            tempParamArr.add(identityLinkEntity.getBizType());
            tempParamArr.add(identityLinkEntity.getSource());
            tempParamArr.add(identityLinkEntity.isTaskDisplay());
            // These ten calls must follow the SQL's localized column order; each call adds one
            // main value and one slot to the locale lists.
            addLocaleStringField(tempParamArr, tempLangParamArr, identityLinkEntity.getName());
            addLocaleStringField(tempParamArr, tempLangParamArr, identityLinkEntity.getEntityName());
            addLocaleStringField(tempParamArr, tempLangParamArr, identityLinkEntity.getSenderName());
            addLocaleStringField(tempParamArr, tempLangParamArr, identityLinkEntity.getStartName());
            addLocaleStringField(tempParamArr, tempLangParamArr, identityLinkEntity.getSenderNameFormat());
            addLocaleStringField(tempParamArr, tempLangParamArr, identityLinkEntity.getStartNameFormat());
            addLocaleStringField(tempParamArr, tempLangParamArr, identityLinkEntity.getParticipantName());
            addLocaleStringField(tempParamArr, tempLangParamArr, identityLinkEntity.getBusinessMulStr1());
            addLocaleStringField(tempParamArr, tempLangParamArr, identityLinkEntity.getBusinessMulStr2());
            addLocaleStringField(tempParamArr, tempLangParamArr, identityLinkEntity.getCurrentSubject());
            // fid goes last to bind the "where fid=?" placeholder.
            tempParamArr.add(identityLinkEntity.getId());
            identityLinkparamsList.add(tempParamArr.toArray());



            // Appending fid and the locale id turns a locale's ten values into a full parameter
            // array for the locale update.
            for (Map.Entry<String, List<Object>> entry : tempLangParamArr.entrySet()) {
                List<Object> list = entry.getValue();
                list.add(identityLinkEntity.getId());
                list.add(entry.getKey());
                // 12 is 10 localized values plus fid and locale id. Every locale list is padded to
                // one value per localized field, so each reaches this size.
                if (list.size() == 12) {
                    List<Object[]> langParam;
                    // Finds or creates this locale's batch, so rows from all entities are grouped
                    // per locale.
                    if (langParamList.get(entry.getKey()) == null) {
                        langParam = new ArrayList<>();
                    } else {
                        langParam = langParamList.get(entry.getKey());
                    }
                    langParam.add(list.toArray());
                    langParamList.put(entry.getKey(), langParam);
                }
            }
            //---------------业务表
            List<Object> tempBusinessParamArr = new ArrayList<>(18);
            // Extension row order: fid, second date, second number, then the configured extension
            // values.
            tempBusinessParamArr.add(identityLinkEntity.getId());
            tempBusinessParamArr.add(identityLinkEntity.getBusinessDate2());
            tempBusinessParamArr.add(identityLinkEntity.getBusinessNumber2());

            List<Object> extendValues = new ArrayList<>(extendBusinessField.size());
            // For three configured columns and a stored list [v], this yields [v, null, null];
            // with no stored list, all three are null.
            if(extendBusinessValue.get(identityLinkEntity.getId())!=null
            && extendBusinessValue.get(identityLinkEntity.getId()).size()>0){
                extendValues.addAll(extendBusinessValue.get(identityLinkEntity.getId()));
            }
            while (extendValues.size() < extendBusinessField.size()) {
                extendValues.add(null);
            }
            tempBusinessParamArr.addAll(extendValues);
            businessTableparamsList.add(tempBusinessParamArr.toArray());
        });
    }

    /**
     * Appends one value to the main row and keeps every locale list at one entry per localized
     * field handled so far.
     */
    private void addLocaleStringField(List<Object> tempParamArr, Map<String, List<Object>> tempLangParamArr, ILocaleString ls) {
        // Position of this field among the localized fields, after the 25 scalar columns.
        int fieldIndex = tempParamArr.size() - 25;
        if (WfUtils.isNotEmpty(ls)) {
            // The main table gets the current-locale value, or a space when it is null.
            tempParamArr.add(ls.getLocaleValue() != null ? ls.getLocaleValue() : " ");
            for (Map.Entry<String, String> entrySet : ls.entrySet()) {
                String key = entrySet.getKey();
                List<Object> paramList;
                if (tempLangParamArr.get(key) != null) {
                    paramList = tempLangParamArr.get(key);
                } else {
                    paramList = new ArrayList<>();
                    // A locale first seen at fieldIndex 2 gets two spaces first, so its value
                    // lands at position 2.
                    while (paramList.size() < fieldIndex) {
                        paramList.add(" ");
                    }
                }
                paramList.add(entrySet.getValue());
                tempLangParamArr.put(key, paramList);
            }
            // Locales absent from this field get a space for this slot; at fieldIndex 3, a list
            // left at length 3 is padded to 4 like the ones that got a value.
            for (List<Object> paramList : tempLangParamArr.values()) {
                while (paramList.size() <= fieldIndex) {
                    paramList.add(" ");
                }
            }
        } else {
            // An empty field writes a space to the main row and to every locale already seen.
            // Locales first seen in a later field are padded with a space for this slot.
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
