/*
 * Runs a configured operation through BusinessLogicServiceHelper.invokeOperationService, either as
 * an operation on a business entity or as a client action on a task. The operation name is read
 * from the value map under the method name derived from the caller type. Nothing runs when that
 * name is empty or when fewer than three arguments are given. The first argument picks the path: a
 * String entity number passes the middle arguments through unchanged, while a task entity has its
 * variables turned into a string map. Any other first argument is logged and yields null.
 */
package kd.bos.workflow.engine.extitf;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;
import kd.bos.workflow.relservice.BusinessLogicServiceHelper;

/**
 * 处理功能操作，包含实体对象的操作执行，任务客户端动作
 */
@SuppressWarnings("unchecked")
public class ExtItfOperationExecutor implements IExternalInterfaceExecutor {
    
    /**
     * Created from the runtime class, so a subclass logs under its own name.
     */
    protected Log log = LogFactory.getLog(this.getClass());

    @Override
    public Object execute(ExtItfCallerType type, Object value, Object... args) {
        // The caller type gives the key under which value, which must be a Map, stores the
        // operation name.
        String operType = ExternalInterfaceUtil.getMethodName(type);
        Map<String,Object> data = (Map<String,Object>)value;
        String operation = (String)data.get(operType);
        if(WfUtils.isEmpty(operation)){
            return null;
        }
        
        int len = args.length;
        // Both paths read the last argument, and the entity path also reads the one before it, so
        // three entries are the minimum.
        if(len < 3){
            return null;
        }
        
        // args[0]， 如果是String，说明是执行实体对象操作，第一个参数是实体，后续二个参数是操作对象数据及附加参数
        Object param = args[0];
        if(param instanceof String){
            String entityNumber = (String)args[0];
            DelegateExecution execution = (DelegateExecution)args[len -1];
            Object context = args[len-2];
            // Worked example: args [entity, a, b, context, execution] of length 5 give params [a,
            // b]; with length 3 params is empty.
            Object[] params = Arrays.copyOfRange(args,1,len-2);
            
            log.debug(String.format("--执行 %s %s",entityNumber,operation));
            return BusinessLogicServiceHelper.invokeOperationService(operation, entityNumber, params, context, execution);
        } else
            // 客户端动作
            if(param instanceof TaskEntityImpl){
            AgentTask task = (AgentTask)param;
            String entityNumber = task.getEntityNumber();
            // The last argument is taken as the task variables; when it is null or empty the
            // operation gets an empty string map.
            Map<String,Object> variables = (Map<String,Object>)args[len-1];
            Map<String,String> tp = new HashMap<String, String>();
            if(variables != null && !variables.isEmpty()){
                Set<Map.Entry<String,Object>> set = variables.entrySet();
                for(Map.Entry<String,Object> entry : set) {
                    try{
                        // Strings pass through and Longs become their decimal text; any other
                        // value is serialized to JSON. An entry whose conversion throws is logged
                        // and left out, and the loop goes on with the rest.
                        if(entry.getValue() instanceof String){
                            tp.put(entry.getKey(), (String)entry.getValue());
                        } else
                            if(entry.getValue() instanceof Long){
                            tp.put(entry.getKey(),String.valueOf(entry.getValue()));
                        } else {
                            tp.put(entry.getKey(),SerializationUtils.toJsonString(entry.getValue()));
                        }
                        
                    }catch(Exception e){
                        log.error(String.format("wrong data type:%s",e.getMessage()));
                    }
                }
            }

            log.debug(String.format("--执行 %s %s",entityNumber,operation));
            // The task's business key is the only operation data; the task and its execution are
            // passed alongside.
            return BusinessLogicServiceHelper.invokeOperationService(operation, entityNumber, 
                    new Object[]{task.getBusinessKey()}, tp, task, task.getExecution());
        } else {
            log.error(String.format("--error params[%s]",value));
        }
        
        return null;
    }
    
    
}
