/*
 * Holds per-thread context for summary-count updates: whether the current operation is a to-do
 * view, which summary data types need compensation, and free string parameters. Callers get the
 * instance through getOrCreate or a putLocalVariables overload, which reuse an existing instance
 * and append data types instead of replacing them. The instance lives in a ThreadLocal until close
 * removes it, so wrapping use in try-with-resources keeps later work on the same thread from
 * seeing stale flags or types.
 */
package kd.bos.workflow.engine.msg.quantitysum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.util.ThreadLocals;

/**
 * 线程环境变量。
 *
 */
public class LocalVariables implements AutoCloseable {
    private static final ThreadLocal<LocalVariables> localVariables = ThreadLocals.create();
    
    /**
     * 是否查看待办
     */
    private boolean isViewOperate ;
    
    /**
     * 补偿待办数量汇总的类型：任务与消息
     */
    private List<String> compensationDataTypes = new ArrayList<>();
    
    //其他参数
    private Map<String,String> params = new HashMap<>();
    
    public static LocalVariables get() {
        return localVariables.get();
    }

    /**
     * Always installs a fresh instance, discarding whatever this thread held before.
     */
    public static LocalVariables create() {
        LocalVariables localVars = new LocalVariables();
        localVariables.set(localVars);
        return localVars;
    }

    /**
     * Reuses an existing instance, so repeated calls in one thread share the same flag, list and
     * map.
     */
    public static LocalVariables getOrCreate() {
        if (LocalVariables.get() == null) {
            LocalVariables.create();
        }
        return localVariables.get();
    }
    
    /**
     * 放入任务补偿环境
     *
     * @param isViewOperate 是否查看待办
     * @return 线程环境变量
     */
    public static LocalVariables putLocalVariables(boolean isViewOperate) {
        LocalVariables localVars = getOrCreate();
        localVars.setViewOperate(isViewOperate);
        return localVars;
    }

    /**
     * 放入补偿待办环境
     *
     * @param dataTypes 补偿的汇总类型
     * @return 线程环境变量
     */
    public static LocalVariables putLocalVariables(String... dataTypes){
        // Duplicates are kept: calling this twice with "task" leaves the list as [task, task].
        LocalVariables localVars = getOrCreate();
        if(dataTypes != null && dataTypes.length > 0){
            List<String> compensationDataTypes = localVars.getCompensationDataTypes();
            for(String dataType : dataTypes){
                compensationDataTypes.add(dataType);
            }
        }
        return localVars;
    }

    /**
     * 放入补偿待办环境的汇总类型
     *
     * @param isViewOperate 是否查看待办
     * @param dataTypes 补偿的汇总类型
     * @return 线程环境变量
     */
    public static LocalVariables putLocalVariables(boolean isViewOperate,String... dataTypes){
        LocalVariables localVars = getOrCreate();
        localVars.setViewOperate(isViewOperate);
        if(dataTypes != null && dataTypes.length > 0){
            List<String> compensationDataTypes = localVars.getCompensationDataTypes();
            for(String dataType : dataTypes){
                compensationDataTypes.add(dataType);
            }
        }
        return localVars;
    }
    
    public boolean isViewOperate() {
        return isViewOperate;
    }

    public void setViewOperate(boolean isViewOperate) {
        this.isViewOperate = isViewOperate;
    }

    public List<String> getCompensationDataTypes() {
        return compensationDataTypes;
    }

    public void setCompensationDataTypes(List<String> compensationDataTypes) {
        this.compensationDataTypes = compensationDataTypes;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public void putParams(String key,String value){
        params.put(key, value);
    }
    @Override
    public void close() throws Exception {
        // Removes only this thread's entry; the object itself keeps its values for anyone still
        // holding it.
        localVariables.remove();
    }
    
    @Override
    public String toString() {
        return "isViewOperate:" +isViewOperate + ", compensationDataTypes:"+compensationDataTypes.toString();
    }
}
