/*
 * A lazily created singleton that maps operation codes to implementation classes. It also maps
 * three of those codes to localized display names. The constructor fills both maps through
 * register. Callers then look up a class by code, get a fresh instance of it through getOperation,
 * or gather form metadata by instantiating each registered class. Each call creates new operation
 * objects, so no operation instance is shared between calls. Instantiation errors are logged
 * instead of rethrown, which yields a null operation or a shorter metadata list.
 */
package kd.bos.workflow.engine.task.center.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.task.center.operation.expire.IExpireOperation;

public class OperationsRegister {

    private static final String BOS_WF_ENGINE = "bos-wf-engine";
    private static Log logger = LogFactory.getLog(OperationsRegister.class);
    /**
     * Set once by the first getInstance call and returned by every later call.
     */
    private static volatile OperationsRegister instance = null;
    /**
     * 操作编码和实现类的映射
     */
    private final Map<String,Class<?>> operationClasses = new HashMap<>();
    /**
     * 操作编码和多语言名称的映射
     */
    private final Map<String,ILocaleString> operationnNames = new HashMap<>();

    /**
     * 私有构造方法
     */
    private OperationsRegister(){
        register();
    }

    /**
     * 单例实例
     * @return
     */
    public static synchronized OperationsRegister getInstance() {
        // getInstance is synchronized on the class, so this check and the construction run as one
        // step and only one instance is built.
        if (instance == null) {
            synchronized (OperationsRegister.class) {
                instance = new OperationsRegister();
            }
        }
        return instance;
    }

    /**
     * 以实现类名称注册操作类，已注册的编码不会被覆盖
     * @param OperationNumber
     * @param operationClassName
     */
    public void  registerOpreationClass(String OperationNumber,String operationClassName ){
        // The class name is resolved through TypesContainer only when the code is new. A second
        // registration of the same code neither loads nor replaces a class.
        operationClasses.computeIfAbsent(OperationNumber, k -> TypesContainer.getOrRegister(operationClassName));
    }

    /**
     * 注册易工作各类操作
     */
    public final void register(){
        //移动到文件夹操作
        registerOpreationClass(OperationKeys.MOVETOFOLDER_PERATION, "kd.bos.workflow.engine.task.center.operation.MoveToFolderOperation");
        //设置优先级操作
        registerOpreationClass(OperationKeys.SETTASKLEVEL_PERATION, "kd.bos.workflow.engine.task.center.operation.SetTaskLevelOperation");
        operationnNames.put(OperationKeys.SETTASKLEVEL_PERATION, WfUtils.getPromptWordLocaleString("设置优先级为: ","OperationsRegister_1",BOS_WF_ENGINE ));
        //传阅操作
        registerOpreationClass(OperationKeys.CIRCULATED_PERATION, "kd.bos.workflow.engine.task.center.operation.CirculatedOperation");
        // Circulation and transfer share one template key. Its %s is replaced by the
        // locale-specific circulation or transfer name.
        operationnNames.put(OperationKeys.CIRCULATED_PERATION,WfMultiLangUtils.replaceILocaleString(ResManager.getLocaleString("任务%s给: ", "OperationsRegister_3",BOS_WF_ENGINE ),WfConfigurationUtil.getLocalCirculationName()));
        //转办操作
        registerOpreationClass(OperationKeys.TRANSFER_PERATION, "kd.bos.workflow.engine.task.center.operation.TransferOperation");
        operationnNames.put(OperationKeys.TRANSFER_PERATION,WfMultiLangUtils.replaceILocaleString(ResManager.getLocaleString("任务%s给: ", "OperationsRegister_3",BOS_WF_ENGINE ),WfConfigurationUtil.getLocalTransferName()));
        //超时设置中的超时发送消息操作
        registerOpreationClass(OperationKeys.SENDMESSAGEEXPIRE, "kd.bos.workflow.engine.task.center.operation.expire.ExpireSendMessageOperation");
        //超时设置中的超时自动审核操作
        registerOpreationClass(OperationKeys.AUTOAUDITEXPIRE, "kd.bos.workflow.engine.task.center.operation.expire.ExpireAutoAuditOperation");
        //超时设置中的超时自动跳过操作
        registerOpreationClass(OperationKeys.SKIPEXPIRE, "kd.bos.workflow.engine.task.center.operation.expire.ExpireSkipOperation");
        //超时设置中的超时加签/转审操作
        registerOpreationClass(OperationKeys.TRANSFEREXPIRE, "kd.bos.workflow.engine.task.center.operation.expire.ExpireTransferOperation");
        //超时设置中的超时执行插件操作
        registerOpreationClass(OperationKeys.PLUGINEXPIRE, "kd.bos.workflow.engine.task.center.operation.expire.ExpirePluginOperation");
    }

    /**
     * 获取待办操作的元数据信息
     * @return
     */
    public List<Map<String, Object>> getOperationMetas() {
        List<Map<String, Object>> operations = new ArrayList<Map<String, Object>>();
        // The classes come from a HashMap, so the order of the returned metadata is not fixed.
        for (Class<?> clasz : operationClasses.values()) {
            try {
                IOperation opreation = (IOperation) clasz.newInstance();
                // Only ITaskCenterOperation instances whose metadata is not null are listed, so
                // MoveToFolderOperation never appears.
                if (opreation instanceof ITaskCenterOperation && ((ITaskCenterOperation) opreation).getOperationMeta() != null) {
                    operations.add(((ITaskCenterOperation) opreation).getOperationMeta());
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
        return operations;
    }

    /**
     * 获取自主配置的操作元数据点
     * @param numbers
     * @return
     */
    public List<Map<String,Object>> getExpireOperationMetasByNumbers(String numbers){
        List<Map<String,Object>> operations = new ArrayList<>();
        if(WfUtils.isNotEmpty(numbers)){
            try{
                // For example, "sendMessageExpire,skipExpire" yields two metadata maps in that
                // order. An unknown code makes getOperationClass return null, and the resulting
                // exception is logged. The codes after it are then dropped, and the maps gathered
                // so far are returned.
                String[] numberArr = numbers.split(",");
                for (String number : numberArr) {
                    IExpireOperation op = (IExpireOperation)getOperationClass(number).newInstance();
                    operations.add(op.getOperationMeta());
                }
            }catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
        return operations;
    }

    /**
     * 根据操作key获取操作类
     * @param OperationNumber
     * @return
     */
    public Class<?> getOperationClass(String OperationNumber){
        // Returns null for a code that was never registered.
        return operationClasses.get(OperationNumber);
    }
    /**
     * 根据操作key获取操作类实例
     * @param OperationNumber
     * @return
     */
    public IOperation getOperation(String OperationNumber) {
        Class<?> clazz = operationClasses.get(OperationNumber);
        IOperation operation = null;
        try {
            // For an unregistered code, clazz is null and the NullPointerException is not caught
            // here. Instantiation and access errors are logged, and null is returned for them.
            operation = (IOperation) clazz.newInstance();
        } catch (InstantiationException e) {
            logger.error(e.getMessage(), e);
        } catch (IllegalAccessException e) {
            logger.error(e.getMessage(), e);
        }
        return operation;
    }

    /**
     * 根据操作key获取操作名称
     * @param key
     * @return
     */
    public String getOperationNameByOperationKey(String key) {
        ILocaleString operation = operationnNames.get(key);
        // The name is taken in the current request language. A code with no registered name gives
        // an empty string.
        return operation != null ? operation.get(String.valueOf(RequestContext.get().getLang())) : "";
    }
}
