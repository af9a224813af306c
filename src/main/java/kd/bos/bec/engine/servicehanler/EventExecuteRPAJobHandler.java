/*
 * Creates an RPA task for a dispatched event job by calling the rpac RpaService addTask business
 * service. Process code, robot id and a list of parameter maps come from the subscription config
 * held in the job configuration. Each parameter map has its keys renamed, and any ${...} value is
 * evaluated against the triggering event before being sent. Progress and timing messages collect
 * in one StringBuilder, which is saved as the event log content in the finally block whether the
 * call succeeds or fails.
 */
package kd.bos.bec.engine.servicehanler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.EventConstants;
import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.EvtLogUtils;
import kd.bos.bec.engine.el.EventModelVariableScope;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * job handler for rpac execute RPA service 
 */
public class EventExecuteRPAJobHandler extends AbstractEventServiceJobHandler {
    /**
     * Job type key this handler answers to through getType.
     */
    public static final String TYPE = "event-execute-rpa";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getName() {
        return "execute event rpa service";
    }

    @Override
    public void execute(EvtJobEntity job, String configuration, ExecutionEntity execution,
            CommandContext commandContext) {
        // Collects every progress, timing and error message for this run and becomes the event log
        // content at the end.
        StringBuilder sb = new StringBuilder();
        long begin = System.currentTimeMillis();
        sb.append(String.format(ResManager.loadKDString("执行RpacpExecuteRPAJobHandler：%s", "EventExecuteRPAJobHandler_0",
                "bos-wf-engine", new Object[0]), begin));

        EventDispatchContext edContext = restoreEventContext(configuration);

        sb.append(ResManager.loadKDString("开始执行调用RPA服务。", "EventExecuteRPAJobHandler_1",
            "bos-wf-engine", new Object[0]));
        EventLogEntity evtLog = null;
        // The subscription config is a JSON object that must hold procCode, robotId and a parms
        // list; a missing procCode or robotId fails on toString before the try block runs.
        Map<String, Object> proceParm = (Map<String, Object>)SerializationUtils.fromJsonString(restoreEventContext(configuration).getSubscriptionConfig(), Map.class);
        String procCode = proceParm.get("procCode").toString();
        String robotId = proceParm.get("robotId").toString();
        List<HashMap<String, String>> parmsResult = (ArrayList)proceParm.get("parms");
        // Parameters are resolved before the try block, so an error here is neither logged by the
        // catch nor saved to an event log.
        List<HashMap<String, String>> pResult = getRealList(parmsResult, configuration, edContext);
        try {
            // Runs before the event log is built, so if this or changeContext throws, evtLog stays
            // null and no log is saved.
            transferEvtLine(job, commandContext, sb, edContext);
            if (WfUtils.isNotEmpty(configuration)) {
                changeContext(configuration, edContext);
            }

            evtLog = buildEventLog(edContext, job);

            final long beginSendMessage = System.currentTimeMillis();
            sb.append(ResManager.loadKDString("开始新建任务。", "EventExecuteRPAJobHandler_3", "bos-wf-engine", new Object[0]));
            // The third argument is passed as an empty string; the returned task id is only
            // written into the log message.
            String taskId = (String)DispatchServiceHelper.invokeBizService("rpac", "rpacp", "RpaService", "addTask", new Object[]{procCode, robotId, "", pResult});
            final long endSendMessage = System.currentTimeMillis();
            sb.append(String.format(ResManager.loadKDString("流程编号“%1$s”新建任务完成。耗时%2$dms，任务ID为%3$s，任务执行情况请进入“RPA服务云>RPA控制台>任务列表”查看。", "EventExecuteRPAJobHandler_4",
                "bos-wf-engine", new Object[0]), procCode, Long.valueOf(endSendMessage - beginSendMessage), taskId));
        }
        catch (Exception e) {
            // 打日志，抛异常，终止本次执行。
            sb.append(String.format(
                    ResManager.loadKDString("新建任务失败，原因：%s。", "EventExecuteRPAJobHandler_7", "bos-wf-engine", new Object[0]),
                    e.getMessage() + pResult.toString()));
            // The failure text includes the resolved parameter list so the log shows what was sent
            // before the exception propagates.
            throw e;
        }
        finally {
            final long end = System.currentTimeMillis();
            sb.append(String.format(ResManager.loadKDString("执行RpacpExecuteRPAJobHandler耗时：%dms，执行队列：%s。",
                "EventExecuteRPAJobHandler_9", "bos-wf-engine", new Object[0]), end - begin, job.getQueueName()));

            // The log is saved only once buildEventLog has succeeded; earlier failures leave
            // nothing to save.
            if (evtLog != null) {
                evtLog.setContent(sb.toString());
                EvtLogUtils.saveEvtLog(evtLog);
            }
        }
    }

    /**
     * Builds a new list of maps in the shape addTask expects, leaving the input maps unchanged; an
     * empty input list gives an empty result.
     */
    private static List<HashMap<String, String>> getRealList(List<HashMap<String, String>> list, String configuration, EventDispatchContext edContext) {
        List<HashMap<String, String>> pResult = new ArrayList(16);
        for (HashMap<String, String> map : list) {
            HashMap<String, String> m = new HashMap<>();
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String realResultKey = getRealResult(entry.getKey());
                String realResultVal = "";
                // Only the value_parm entry is evaluated as an expression; every other entry keeps
                // its value as given under the renamed key.
                if (realResultKey.equals("Value")) {
                    realResultVal = getRealValue(entry.getValue(), configuration, edContext);
                } else {
                    realResultVal = entry.getValue();
                }
                m.put(realResultKey, realResultVal);
            }
            pResult.add(m);
        }
        return pResult;
    }

    /**
     * Returns the value unchanged unless it is wrapped as ${...}, in which case the expression is
     * evaluated and its result turned into a string, so a null result becomes "null".
     */
    private static String getRealValue(String value, String configuration, EventDispatchContext edContext) {
        Object val = null;
        if (value.startsWith("${") && value.endsWith("}")) {
            KDBizEvent event = edContext.getEvent();
            if (event instanceof EntityEvent) {
                EntityEvent entityEvent = (EntityEvent) event;

                String entityNumber = entityEvent.getEntityNumber();

                List<String> businesskeys = entityEvent.getBusinesskeys();
                // Only the first business key is used, so an event carrying several records
                // evaluates the expression against the first one alone.
                String busineseeKey = businesskeys.get(0);

                VariableScope bvs = new BusinessModelVariableScope(busineseeKey, entityNumber);
                val = ExpressionCalculatorUtil.parseValue(
                    BusinessDataServiceHelper.loadSingle(busineseeKey, entityNumber),
                    bvs, value, new HashMap<>());
            } else {
                // For events that are not entity events, the EVENT_PARAMS_JSON entry of the job
                // configuration is read as the entity number for the variable scope, and no data
                // object is passed.
                final Map<String, Object> payload = (Map<String, Object>) SerializationUtils.fromJsonString(configuration, Map.class);
                String entityNumber = (String) payload.get(EventConstants.EVENT_PARAMS_JSON);
                VariableScope bvs = new EventModelVariableScope(entityNumber);
                val = ExpressionCalculatorUtil.parseValue(null, bvs, value, new HashMap<>());
            }
        } else {
            val = value;
        }
        return String.valueOf(val);

    }

    /**
     * Maps each configured parameter key to the key name sent to the RPA service, for example
     * value_parm to Value and name_parm to Name.
     */
    private static String getRealResult(String parm) {
        String result = "";
        switch (parm) {
            case "required_parm":
                result = "IsEmpty";
                break;
            case "des_parm":
                result = "Desc";
                break;
            case "type_parm":
                result = "Type";
                break;
            case "help":
                result = "Help";
                break;
            case "fileextname":
                result = "FileExtName";
                break;
            case "value_parm":
                result = "Value";
                break;
            case "itempos":
                result = "ItemPos";
                break;
            case "childnode":
                result = "ChildNode";
                break;
            case "name_parm":
                result = "Name";
                break;
            // Any unrecognised key maps to the empty string, so several unknown keys in one map
            // end up sharing a single entry and the last one read wins.
            default:
                return result;
        }
        return result;
    }

}
