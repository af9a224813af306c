/*
 * Deletes delegate settings by id through the context's delegate setting manager, in one filtered
 * delete. A null or empty id list returns at once without touching the store.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntityManager;

public class DeleteDelegateSettingsCmd implements Command<Void>{

	private static final Log logger = LogFactory.getLog(DeleteDelegateSettingsCmd.class);
	
	private List<Long> deleteIds;

    public DeleteDelegateSettingsCmd(List<Long> deleteIds){
        this.deleteIds = deleteIds;
    }

	@Override
	public Void execute(CommandContext commandContext) {
		if(WfUtils.isEmptyForCollection(deleteIds))
			return null;
		DelegateSettingEntityManager delegateSettingEntityManager = commandContext.getDelegateSettingEntityManager();
		try{
			// A failure is logged as a warning with its stack trace, then rethrown unchanged so
			// the caller still sees the original exception.
			delegateSettingEntityManager.deleteByFilters(new QFilter[] { new QFilter("id", QCP.in, deleteIds) });
		}catch (Exception e) {
			logger.warn(WfUtils.getExceptionStacktrace(e));
			throw e;
		}
		return null;
	}
}
