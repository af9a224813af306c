/*
 * Deletes every rule-task relation row whose ruleid equals the given folder id, which arrives as a
 * string and is parsed to a long. An empty id does nothing.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class ClearFolderDataCmd implements Command<Void> {
    private String folderId;

    public ClearFolderDataCmd(String folderId) {
        this.folderId = folderId;
    }


    @Override
    public Void execute(CommandContext commandContext) {
        if (WfUtils.isNotEmpty(folderId)) {
            // A non-numeric folder id makes Long.parseLong throw NumberFormatException.
            QFilter filter = new QFilter("ruleid", "=", Long.valueOf(Long.parseLong(folderId)));
            commandContext.getRuleTaskRelationEntityManager().deleteByFilters(new QFilter[]{filter});
        }

        return null;
    }
}
