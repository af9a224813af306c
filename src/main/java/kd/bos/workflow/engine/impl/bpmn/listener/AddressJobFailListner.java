package kd.bos.workflow.engine.impl.bpmn.listener;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

/**
 * Registered by an addressing job that started no process for its bill: once the command has
 * closed, the failed addressing is written to the log with the job's bill and operation.
 */
public class AddressJobFailListner extends DefaultCommandContextCloseListener {

	private static final Log logger = LogFactory.getLog(AddressJobFailListner.class);

	private final JobEntity job;

	public AddressJobFailListner(JobEntity job) {
		// "addressJobFail" is the name handed to the parent listener.
		super("addressJobFail");
		this.job = job;
	}

	@Override
	public void closed(CommandContext commandContext) {
		// Only a warning is written here. Nothing on the job or the command is changed. The job's
		// fields are read at close time.
		logger.warn(String.format("address job[%s] started no process: entityNumber[%s], businessKey[%s], operation[%s]",
				job.getId(), job.getEntityNumber(), job.getBusinessKey(), job.getOperation()));
	}
}
