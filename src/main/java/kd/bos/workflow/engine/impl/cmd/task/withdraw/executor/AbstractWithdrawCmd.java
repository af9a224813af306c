/*
 * Template for withdrawal commands. execute runs initData, then every validator from getValidate
 * in order, then withdraw, and after each stage dispatches the init, validate or withdraw-over
 * event through the command's WithdrawContext. Subclasses override the three hooks; by default
 * they do nothing, return no validators and return null. Any failure is logged and surfaces as a
 * KDException.
 */
package kd.bos.workflow.engine.impl.cmd.task.withdraw.executor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.IWithdrawValidate;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.WithdrawContext;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.WithdrawLifecycle;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.WithdrawResult;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.validate.WithdrawValidateRet;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.exception.WFErrorCode;

public abstract class AbstractWithdrawCmd implements Command<Void> {

	protected static Log logger = LogFactory.getLog(AbstractWithdrawCmd.class);
	
	/**
	 * approved, subProcInstIds and abandonProc are only stored and returned here; execute never
	 * reads them.
	 */
	private boolean approved;
	private List<Long> subProcInstIds = new ArrayList<Long>();
	private boolean abandonProc;
	/**
	 * Public and created together with the command, so subclasses and callers share this one
	 * context across all stages.
	 */
	public WithdrawContext withdrawContext = new WithdrawContext();
	
	public void initData(CommandContext commandContext){
		
	}
	
	@Override
	public Void execute(CommandContext commandContext) {

		try {

			// 初始化数据
			logger.debug("执行数据初始化");
			initData(commandContext);
			withdrawContext.getDispatcher().dispatch(WithdrawLifecycle.INITDATA, withdrawContext, (Object[]) null);

			// 校验
			logger.debug("执行校验");
			List<IWithdrawValidate> validates = getValidate(commandContext);
			for (IWithdrawValidate validate : validates) {
				WithdrawValidateRet ret = validate.validate(commandContext);
				// The first failing validator stops the run before withdraw or any later event is
				// dispatched, and its error text becomes the exception argument.
				if (!ret.isSuccess()) {
					throw new KDException(WFErrorCode.canNotWithdraw(), new Object[] { ret.getErrorInfo() });
				}
			}
			withdrawContext.getDispatcher().dispatch(WithdrawLifecycle.VALIDATE, withdrawContext, (Object[]) null);

			// 执行撤回
			logger.debug("执行撤回");
			withdraw(commandContext);
			withdrawContext.getDispatcher().dispatch(WithdrawLifecycle.WITHDRAWOVER, withdrawContext, (Object[]) null);

			return null;

		} catch (Exception e) {
			logger.warn("AbstractWithdrawCmd \r\n" + WfUtils.getExceptionStacktrace(e));
			// A KDException that has an error code, including the validation failure above, is
			// rethrown unchanged; anything else, or a KDException without a code, is wrapped in
			// canNotWithdraw with the original message.
			if(e instanceof KDException && ((KDException) e).getErrorCode() != null){
				throw e;
			}else{
				throw new KDException(WFErrorCode.canNotWithdraw(), new Object[] { e.getMessage() });
			}
		}
	}

	public List<IWithdrawValidate> getValidate(CommandContext commandContext) {
		return Collections.emptyList();
	}

	public WithdrawResult withdraw(CommandContext commandContext){
		return null;
	}

	public void setAbandonProc(boolean abandonProc) {
		this.abandonProc = abandonProc;
	}

	public void setApproved(boolean approved) {
		this.approved = approved;
	}

	public void setSubProcInstIds(List<Long> subProcInstIds) {
		this.subProcInstIds = subProcInstIds;
	}

	public boolean isAbandonProc() {
		return abandonProc;
	}

	public boolean isApproved() {
		return approved;
	}

	public List<Long> getSubProcInstIds() {
		return subProcInstIds;
	}

}
