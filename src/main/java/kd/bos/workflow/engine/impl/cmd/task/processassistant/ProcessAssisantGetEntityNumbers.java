package kd.bos.workflow.engine.impl.cmd.task.processassistant;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class ProcessAssisantGetEntityNumbers implements Command<List<Map<String, Object>>>, Serializable {

    private static final long serialVersionUID = -5826685368073765843L;
    private Long userId;
    private String type;
    public static final String TODO = "todo";
    public static final String DONE = "done";

    public ProcessAssisantGetEntityNumbers(Long userId,String type){
        this.userId = userId;
        this.type = type;
    }

    @Override
    public List<Map<String, Object>> execute(CommandContext commandContext) {
        // The constant is the receiver of equals, so a null type raises no exception and falls
        // through to the last branch.
        if(TODO.equals(type)){
            return commandContext.getTaskEntityManager().getEntityByUser(userId);
        }else if(DONE.equals(type)){
            return commandContext.getHistoricTaskInstanceEntityManager().getEntityByUser(userId);
        }else if("mydoing".equals(type)){
            return commandContext.getExecutionEntityManager().getEntityByUser(userId);
        }else if("mydone".equals(type)){
            return commandContext.getHistoricProcessInstanceEntityManager().getEntityByUser(userId);
        }else{
            // An unknown or null type returns null rather than an empty list, so callers must
            // check for null.
            return null;
        }
    }
}
