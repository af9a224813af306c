/*
 * Replaces one user with another in the entries of workflow roles of type "user", across either
 * the selected role ids or every role. Each replaced entry has its position cleared and is marked
 * dirty. Each one also writes a change log that names the role and the old and new users. Every
 * loaded user-type role is then saved, and the command returns "OK".
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.io.Serializable;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.system.InsertBaseChangeLogsCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntityManager;

/**
 * 流程角色重新更换审批人后，需要记录日志
 */
public class WorkflowRoleResetApproverCmd implements Command<String>, Serializable {

    private static final long serialVersionUID = 7881045554385891883L;

    /**
     * User to find; entries are matched on this user's primary key.
     */
    private DynamicObject originalApprover;
    /**
     * Replacement user written into each matching entry; its name goes into the log detail.
     */
    private DynamicObject approver;
    /**
     * Role ids to load; read only when isSelectedRows is true.
     */
    private List<Long> rowIds;
    private Boolean isSelectedRows;

    public WorkflowRoleResetApproverCmd(DynamicObject originalApprover, DynamicObject approver, List<Long> rowIds, Boolean isSelectedRows) {
        this.originalApprover = originalApprover;
        this.approver = approver;
        this.rowIds = rowIds;
        this.isSelectedRows = isSelectedRows;
    }

    @Override
    public String execute(CommandContext commandContext) {
        RoleEntityManager roleEntityManager = commandContext.getRoleEntityManager();
        String fields = roleEntityManager.getSelectFields();
        List<RoleEntity> roleEntities = null;
        // The Boolean is unboxed here, so it must not be null.
        if(isSelectedRows){
            QFilter[] qFilters = {new QFilter("id", "in", rowIds)};
            roleEntities = roleEntityManager.findByQueryFilters(qFilters, fields, null);
        }else{
            // A null filter loads roles with no id restriction.
            roleEntities = roleEntityManager.findByQueryFilters(null, fields, null);
        }
        for (RoleEntity roleEntity : roleEntities) {
            // 只针对user类型进行替换
            if(!"user".equals(roleEntity.getRoleType())){
                continue;
            }
            DynamicObjectCollection entryEntities = roleEntity.getRoleEntry();
            for (DynamicObject entryEntity : entryEntities) {
                // Entries without a user are left untouched.
                DynamicObject roleEntryUser = (DynamicObject) entryEntity.get("user");
                if(roleEntryUser != null){
                    Long userId = (Long)roleEntryUser.getPkValue();
                    // Both primary keys are cast to Long and compared by value.
                    if(userId.equals((Long) originalApprover.getPkValue())){
                        entryEntity.set("user", approver);
                        // 用户对应的岗位置空 - 重新选择替换审批人需要把岗位置为空
                        entryEntity.set("userposition", null);
                        // Marking the entry dirty makes the later role update persist the change.
                        entryEntity.getDataEntityState().setDirty(true);

                        // 需要记录日志修改流程日志
                        Long baseFormId = roleEntity.getId();
                        // Title is the prompt prefix followed by "Name(Number)" in each supported
                        // language, e.g. a role named Finance with number R01 adds "Finance(R01)".
                        ILocaleString title = WfUtils.getPromptWordLocaleString(
                                "修改工作流角色：",
                                "WorkflowRoleResetApproverCmd_0",
                                "bos-wf-engine");
                        title = mulitLangAppendString(title, String.format("%s(%s)", roleEntity.getName(), roleEntity.getNumber()));
                        ILocaleString detail = ResManager.getLocaleString(
                                "重新设置审批人“%1$s”为“%2$s”。",
                                "WorkflowRoleResetApproverCmd_1",
                                "bos-wf-engine");
                        // Fills %1$s with the old user's name and %2$s with the new user's name,
                        // language by language.
                        detail = WfMultiLangUtils.replaceILocaleString(detail, roleEntryUser.getLocaleString("name"), approver.getLocaleString("name"));
                        // One log row per replaced entry, keyed by the role id and attributed to
                        // the current request user, and run in the same command context.
                        new InsertBaseChangeLogsCmd(baseFormId, "role", "modify", title, detail, RequestContext.get().getUserId()).execute(commandContext);
                    }
                }
            }
            // User-type roles are saved even when none of their entries changed.
            roleEntity.setRoleEntry(entryEntities);
            commandContext.getRoleEntityManager().update(roleEntity);
        }
        return "OK";
    }

    /**
     * Appends the same plain text to the item of every supported language and returns the same
     * locale string it was given.
     */
    private ILocaleString mulitLangAppendString(ILocaleString lString, String string){
        for (Lang lang : WfUtils.getSupportLangs()) {
            lString.setItem(lang.toString(), lString.getItem(lang.toString()) + string);
        }
        return lString;
    }

    private ILocaleString mulitLangAppend(ILocaleString lString1, ILocaleString lString2){
        for (Lang lang : WfUtils.getSupportLangs()) {
            if(WfUtils.isEmpty(lString1.getItem(lang.toString()))){
                return lString2;
            }
            lString1.setItem(lang.toString(), lString1.getItem(lang.toString())
                    + lString2.getItem(lang.toString()));
        }
        return lString1;
    }
}
