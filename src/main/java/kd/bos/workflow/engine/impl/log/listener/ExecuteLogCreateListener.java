/*
 * Runs when a command context closes and turns the LogContext objects collected during the command
 * into log output. The contexts are grouped by key in the command context's map and visited entry
 * by entry; those marked for database insert are formatted with parseLog(logContext) and saved as
 * runtime parse log records, while the rest are formatted with parseLog(logContext, null) and only
 * written to the debug log. Any exception is caught and reported as a warning, so log handling
 * never propagates out of closing.
 */
package kd.bos.workflow.engine.impl.log.listener;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.log.LogContext;
import kd.bos.workflow.engine.impl.log.entity.RuntimeParseLogEntity;
import kd.bos.workflow.engine.impl.log.entity.RuntimeParseLogEntityImpl;

/**
 * 流程引擎命令结束监听类
 */
public class ExecuteLogCreateListener extends DefaultCommandContextCloseListener {

    protected static Log logger = LogFactory.getLog(ExecuteLogCreateListener.class);

    public ExecuteLogCreateListener(String aim) {
        super(aim);
    }

    public void closing(CommandContext commandContext) {
        try{
            Map<String, List<LogContext>> logContextMap = commandContext.getLogContextMap();
            // Nothing was collected during this command, so there is nothing to write.
            if (logContextMap == null || logContextMap.size() == 0){
                return;
            }

            Set<Map.Entry<String,List<LogContext>>> entrySet = logContextMap.entrySet();
            for(Map.Entry<String,List<LogContext>> listEntry:entrySet){
                // Null or empty lists under a key are skipped rather than iterated.
                if (listEntry.getValue() != null && listEntry.getValue().size()>0){
                    Iterator<LogContext> iterator = listEntry.getValue().iterator();
                    while(iterator.hasNext()){
                        LogContext logContext = iterator.next();
                        // isInsertDB decides whether a context becomes a database row or only a
                        // debug message.
                        if(logContext.isInsertDB()){
                            logger.debug("insert log success "+logContext.getBusinessKey()+logContext.getActivityName());
                            String logMsg = logContext.getParseLog().parseLog(logContext);
                            insertLogEntity(logContext, logMsg);
                        }else{
                            String  logMsg = logContext.getParseLog().parseLog(logContext, null);
                            logger.debug(logMsg);
                        }
                    }
                }
            }
        }catch(Exception e){
            logger.warn("record parseLog is faile ,message:"+WfUtils.getExceptionStacktrace(e));
        }
    }

    public void insertLogEntity(LogContext logContext,String logMsg){
        // A null formatted message means no record is created for this context.
        if(logMsg!=null){
            RuntimeParseLogEntity runtimeParseLogEntity = RuntimeParseLogEntityImpl.create();
            runtimeParseLogEntity.setActivityId(logContext.getActivityId());
            runtimeParseLogEntity.setActivityName(logContext.getActivityName());
            runtimeParseLogEntity.setBillNo(logContext.getBillNo());
            runtimeParseLogEntity.setProcessType(logContext.getProcessType());
            runtimeParseLogEntity.setBusinessKey(logContext.getBusinessKey());
            runtimeParseLogEntity.setEntityNumber(logContext.getEntityNum());
            // The same text goes into both columns: logmsg is capped at 400 characters by the
            // entity setter, while logmsg_tag keeps it in full.
            runtimeParseLogEntity.setLogMsg(logMsg);
            runtimeParseLogEntity.setLogMsgDetail(logMsg);
            runtimeParseLogEntity.setName(logContext.getName());
            // With no scene type the parse scene and, below, the description become empty strings
            // instead of null.
            runtimeParseLogEntity.setParseScene(logContext.getSceneType() != null?
                    logContext.getSceneType().getType():"");
            runtimeParseLogEntity.setParseTime(logContext.getStartParseTime());
            runtimeParseLogEntity.setProcessDefintionId(logContext.getProcessDefinitionId());
            runtimeParseLogEntity.setProcessInstanceId(logContext.getProcessInstanceId());
            runtimeParseLogEntity.setTaskId(logContext.getTaskId());
            // Parse type falls back to an empty string when the log class type is null.
            runtimeParseLogEntity.setParseType(logContext.getLogClassType()!=null?logContext.getLogClassType().getType():"");
            runtimeParseLogEntity.setDesc(logContext.getSceneType() != null?logContext.getSceneType().getName():"");
            runtimeParseLogEntity.setSubProcess(logContext.isSubProcess());
            // The user name is looked up for the user of the current request; if none is found an
            // empty string is stored.
            ILocaleString userNamer = WfUtils.findUserName(RequestContext.get().getCurrUserId());
            runtimeParseLogEntity.setUserName(userNamer!=null?userNamer.getLocaleValue():"");
            // Inserted through the parse log manager of the command context active on this thread,
            // with fireCreateEvent set to false.
            Context.getCommandContext().getParseLogManager().insert(runtimeParseLogEntity,false);
        }
    }
}
