/*
 * Command that precomputes the flowchart view for one process instance by calling
 * PreComputorHelper with the fixed scene key viewflowchar.
 */
package kd.bos.workflow.engine.impl.cmd.precomputation;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;

public class FullViewFlowcharCmd implements Command<IPreComputorRecord> {
	    private Log logger = LogFactory.getLog(this.getClass());
		private Long procinstId;
		private Boolean isImmediate;
		 
	    public FullViewFlowcharCmd(Long instanceId,Boolean isimmediate) {
	    	 this.procinstId = instanceId;
	    	 this.isImmediate = isimmediate;
	    }

		@Override
		public IPreComputorRecord execute(CommandContext commandContext) {
			 // The immediate flag only picks which debug message is logged, since both branches
			 // reach the same call below; a null flag throws on unboxing.
			 if(isImmediate){
			 	 logger.debug("即时预计算！");
			 }else{
			 	 logger.debug("从数据库里查数据！");
			 }
			return PreComputorHelper.doPreComputor(procinstId,"viewflowchar");
		}

}
