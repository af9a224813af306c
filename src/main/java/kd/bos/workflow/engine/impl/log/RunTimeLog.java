/*
 * Collects a tree-shaped trace of participant parsing or addressing during one engine command and
 * keeps it on the command context. Calls run in order: init, then any nesting of createBlock and
 * endBlock, with addlnLog, appendLog and addlnFirstLog writing into the current block. end then
 * fills in process details from the variable scope and moves the context from the command's list
 * into its map, keyed by scene type. collectAndSubstitution turns ids into ${type|id}
 * placeholders, which ParseLog resolves at render time. Every method after init does nothing, or
 * returns null, when there is no command or log context.
 */
package kd.bos.workflow.engine.impl.log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.log.listener.ExecuteLogCreateListener;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.pojo.LogMember;
import kd.bos.workflow.service.impl.ServiceFactory;

public class RunTimeLog {

    protected static Log logger = LogFactory.getLog(RunTimeLog.class);

    /**
     * Instances come from ServiceFactory, not from a constructor.
     */
    public static RunTimeLog get() {
        return ServiceFactory.getService(RunTimeLog.class);
    }

    /**
     * Builds a fresh LogContext for one scene. The root item built from logClassType is both the
     * tree root and the bottom of the block stack, and init itself sets no current block.
     */
    public void init(SceneType sceneType, LogClassType logClassType) {
        if (WfConfigurationUtil.getDisableParseLogCollect()) {
            return;
        }
        try {
            LogContext logContext = new LogContext();
            logContext.setStartParseTime(new Date());
            logContext.setSceneType(sceneType);
            logContext.setLogClassType(logClassType);
            logContext.setParseLog(logClassType.getParseClass());
            logContext.setInsertDB(logClassType.isInsertDB());// 存储数据库标示
            // The close listener is added only while the command's map holds no ended log context.
            if (Context.getCommandContext().getLogContextMap().size() == 0) {
                // 注册监听，命令执行结束时创建日志解析日志
                logger.debug("init add listener sucess");
                Context.getCommandContext().addCloseListener(new ExecuteLogCreateListener("logCreate"));
            }
            ILogItem rootBlock = initLogParseObject(logClassType.getLogClass());
            logContext.setRootLogBlock(rootBlock);
            logContext.addLogItemStack(rootBlock);// 入栈
            Context.getCommandContext().setLogContext(logContext);
            logger.debug("RuntimeLog init sucess");
        } catch (Exception e) {
            logger.debug("RuntimeLog init faile message:" + WfUtils.getExceptionStacktrace(e));
        }

    }

    /**
     * 日志结束
     */
    public void end(VariableScope variableScope) {
        try {
            LogContext logContext = getLogContext();
            // Returns before popping when either is missing, so the context stays on the command's
            // list.
            if (logContext == null || variableScope == null) {
                return;
            }
            // 初始化ProcessInstance中的信息
            if (variableScope instanceof ExecutionEntity) {
                initLogContextByExecution((ExecutionEntity)variableScope, logContext);
            } else if (variableScope instanceof BusinessModelVariableScope) {
                initLogContextByBusinessModelVariableScope((BusinessModelVariableScope)variableScope, logContext);
            } else if (variableScope instanceof TaskEntity) {
                TaskEntity taskEntity = (TaskEntity)variableScope;
                initLogContextByExecution(taskEntity.getExecution(), logContext);
            }
            // 出栈
            logContext = Context.getCommandContext().getLogContextList().pop();
            // Files the finished context under its scene type key, for example "addressprocedure".
            Context.getCommandContext().setLogContextMap(logContext.getSceneType().getType(), logContext); // 入map
            logger.debug("RuntimeLog end sucess" + logContext.getActivityName() + logContext.getBusinessKey());
        } catch (Exception e) {
            logger.debug("RuntimeLog end faile message:" + WfUtils.getExceptionStacktrace(e));
        }
    }

    private void initLogContextByExecution(ExecutionEntity executionEntity, LogContext logContext) {
        logContext.setActivityId(executionEntity.getActivityId());
        // Localized names are flattened to the current locale value, or to null when absent.
        logContext.setActivityName(executionEntity.getActivityName() == null ? null : executionEntity.getActivityName().getLocaleValue());
        logContext.setBillNo(executionEntity.getBillNo());
        logContext.setBusinessKey(executionEntity.getBusinessKey());
        logContext.setProcessDefinitionId(executionEntity.getProcessDefinitionId());
        logContext.setProcessInstanceId(executionEntity.getProcessInstanceId());
        logContext.setTaskId(executionEntity.getCurrentTaskId());
        logContext.setEntityNum(executionEntity.getEntityNumber());
        logContext.setName(executionEntity.getName() == null ? null : executionEntity.getName().getLocaleValue());
        // Counts as a subprocess only when a super execution id exists and is non-zero.
        logContext.setSubProcess(executionEntity.getSuperExecutionId() != null && executionEntity.getSuperExecutionId() != 0);
        logContext.setProcessType(executionEntity.getProcessType());
    }

    private void initLogContextByBusinessModelVariableScope(BusinessModelVariableScope variableScope, LogContext logContext) throws JsonProcessingException {
        // Without a business key or entity number no fields are filled, though end still pops the
        // context.
        if (variableScope.getBusinessKey() == null || variableScope.getEntityNumber() == null) {
            return;
        }
        logContext.setBusinessKey(variableScope.getBusinessKey());
        logContext.setEntityNum(variableScope.getEntityNumber());
        DynamicObject model = variableScope.getModel();
        String billNo = WfUtils.getBillNo(model);
        logContext.setBillNo(billNo);
        // The scope's "logMember" variable holds JSON that Jackson reads into LogMember. A parse
        // failure propagates to end's catch, so that context is neither popped nor filed.
        String logMemberJSON = (String)variableScope.getVariable("logMember");
        LogMember member = new ObjectMapper().readValue(logMemberJSON, LogMember.class);
        logContext.setName(member.getName());
        logContext.setProcessDefinitionId(member.getProcessDefinitionId());
        logContext.setSubProcess(member.getSub());
    }

    /**
     * 获得日志上下文
     */
    private LogContext getLogContext() {
        CommandContext commandContext = Context.getCommandContext();
        if (commandContext == null) {
            return null;
        }
        return commandContext.getLogContext();
    }

    /**
     * 创建日志块 Block
     */
    public void createBlock(String data) {
        LogContext logContext = getLogContext();
        if (logContext == null) {
            return;
        }
        ILogItem logBlock = initLogParseObject(logContext.getLogClassType().getLogClass());
        if (logBlock == null) {
            logger.debug("create block faile ,logblock is null ");
            return;
        }
        ILogItem currentLogBlock = logContext.getCurrentLogBlock();
        if (currentLogBlock == null) {
            logContext.getRootLogBlock().addQueueLast(logBlock);
            logBlock.setLevel(1);
        } else {
            // 父子关系
            currentLogBlock.addQueueLast(logBlock);
            logBlock.setLevel(currentLogBlock.getLevel() + 1);
        }
        logBlock.addDataNewLine(data);
        // Pushed so that endBlock can later return to the parent. Example: init, createBlock("A"),
        // createBlock("B"), endBlock("b"), endBlock("a") gives root [A: "A", B: ["B", "b"], "a"],
        // with the root current again.
        logContext.addLogItemStack(logBlock);
        logContext.setCurrentLogBlock(logBlock);
    }

    /**
     * Inserts a line at the very front of the current block, ahead of its header line; ignored
     * when there is no current block.
     */
    public void addlnFirstLog(String data) {
        LogContext logContext = getLogContext();
        if (logContext == null) {
            return;
        }
        ILogItem currentLogBlock = logContext.getCurrentLogBlock();
        if (currentLogBlock != null) {
            currentLogBlock.addQueueFirst(new StringBuilder(data));
        }
    }

    /**
     * Starts a child block with no header line.
     */
    public void createBlock() {
        createBlock(null);
    }

    /**
     * Creates the configured item class through its no-arg constructor. Any reflective failure is
     * logged and yields null, and createBlock then does nothing.
     */
    private ILogItem initLogParseObject(Class<?> currentLogClass) {
        try {
            return (ILogItem)currentLogClass.newInstance();
        } catch (ReflectiveOperationException e) {
            logger.debug("initLogParseObject is faile  " + WfUtils.getExceptionStacktrace(e));
            return null;
        }

    }

    /**
     * 日志块结束
     */
    public void endBlock(String data) {
        LogContext logContext = getLogContext();
        if (logContext == null || logContext.getCurrentLogBlock() == null) {
            return;
        }
        // Level 0 means the root itself is current. Clearing it means later lines are dropped
        // until the next createBlock attaches to the root again.
        if (logContext.getCurrentLogBlock().getLevel() == 0) {
            // 当前已是根块，endBlock()多于createBlock()
            logContext.setCurrentLogBlock(null);
            return;
        }
        // Relies on the stack top being the current block, which holds while blocks are opened and
        // closed through createBlock and endBlock in matching order.
        ILogItem logChildBlock = logContext.getLogItemStack().pop();
        logChildBlock.addDataNewLine(data);// 存放结束数据
        // After a first-level child is popped the root is on top, so the root becomes current and
        // later lines go straight into it.
        if (!logContext.getLogItemStack().empty()) {
            ILogItem logBlock = logContext.getLogItemStack().peek();
            logContext.setCurrentLogBlock(logBlock);
        }
    }

    public void endBlock() {
        endBlock(null);
    }

    /**
     * 追加日志到当前行
     * 
     * @param data
     */
    public void appendLog(String data) {
        LogContext logContext = getLogContext();
        if (logContext == null) {
            return;
        }
        ILogItem currentLogBlock = logContext.getCurrentLogBlock();
        if (currentLogBlock != null) {
            currentLogBlock.addData(data);
        }
    }

    /**
     * 新起一行记录日志
     * 
     * @param data
     */
    public void addlnLog(String data) {
        LogContext logContext = getLogContext();
        if (logContext == null) {
            return;
        }
        ILogItem currentLogBlock = logContext.getCurrentLogBlock();
        if (currentLogBlock != null) {
            currentLogBlock.addDataNewLine(data);
        }
    }

    /**
     * 收集参与人信息和替换
     * 
     * @param userIds
     * @param type
     */
    public String collectAndSubstitution(List<?> userIds, String type) {
        LogContext logContext = getLogContext();
        if (logContext == null) {
            return null;
        }
        try {
            StringBuilder sb = new StringBuilder();
            if (userIds != null && userIds.size() > 0) {
                Set<Object> participantList = logContext.getBasicData(type);
                // The first use of a type starts a new set sized to the list; setBasicData below
                // stores the set back on the context.
                if (participantList == null) {
                    participantList = new HashSet<>(userIds.size());
                }
                for(Object userid : userIds) {
                    if (userid != null) {
                        String id = String.valueOf(userid);
                        if (WfUtils.isNotEmpty(id)) {
                            // A comma-joined element is split so that each part gets its own
                            // placeholder.
                            if (id.contains(",")) {
                                String[] ids = id.split(",");
                                for (int i = 0; i < ids.length; i++) {
                                    if (ids[i] != null && WfUtils.isNotEmpty(String.valueOf(ids[i]))) {
                                        participantList.add(ids[i]);
                                        // The parser's pattern matches only lowercase letters,
                                        // digits and pipes, so a type or id outside that range
                                        // stays unreplaced.
                                        sb.append("${").append(type).append("|").append(String.valueOf(ids[i])).append("}").append(",");
                                    }
                                }
                            } else {
                                participantList.add(id);
                                sb.append("${").append(type).append("|").append(id).append("}").append(",");
                            }
                        }
                    }
                }
                logContext.setBasicData(type, participantList);
            }
            // Drops the trailing comma; a null or empty list gives an empty string.
            if (sb.length() > 0) {
                return sb.toString().substring(0, sb.length() - 1);
            } else {
                return sb.toString();
            }
        } catch (Exception e) {
            // Any failure returns null, the same result as having no context.
            logger.debug("RuntimeLog collectAndSubstitution faile message:" + WfUtils.getExceptionStacktrace(e));
            return null;
        }
    }

    /**
     * Stores the value on the current log context; without a context it is discarded.
     */
    public void setTransientVariable(String key, Object value) {
        LogContext logContext = getLogContext();
        if (logContext == null) {
            return;
        }
        logContext.setVariable(key, value);
    }

    public Object getTransientVariable(String key) {
        LogContext logContext = getLogContext();
        return logContext == null ? null : logContext.getVariable(key);
    }
}
