/*
 * Names the events raised after a model is saved or updated, published, imported or exported,
 * after a process is activated or suspended, and after a configuration scheme is imported or
 * exported. Every name carries the "wf." prefix, and listeners must match these strings exactly.
 */
package kd.bos.workflow.engine.event;

public class ModelEventTypeConstants
{
    /**
     * 模型保存后事件
     */
    public static final String AFTER_SAVE_OR_UPDATE_MODEL_EVENT = "wf.AfterSaveOrUpdateModelEvent";
    /**
     * 模型发布后事件
     */
    public static final String AFTER_PUBLISH_MODEL_EVENT = "wf.AfterPublishModelEvent";
    /**
     * 模型导入后事件
     */
    public static final String AFTER_IMPORT_MODEL_EVENT = "wf.AfterImportModelEvent";
    /**
     * 模型导出后事件
     */
    public static final String AFTER_EXPORT_MODEL_EVENT = "wf.AfterExportModelEvent";
    /**
     * 流程激活后事件
     */
    public static final String AFTER_ACTIVATE_PROCESS_EVENT = "wf.AfterActivateProcessEvent";
    /**
     * 流程挂起/暂停后事件
     */
    public static final String AFTER_SUSPEND_PROCESS_EVENT = "wf.AfterSuspendProcessEvent";
    /**
     * 配置方案导入事件
     */
    public static final String AFTER_IMPORT_SCHEME_EVENT = "wf.AfterImportSchemeEvent";
    /**
     * 配置方案导出事件
     */
    public static final String AFTEREXPORTSCHEMEEVENT = "wf.AfterExportSchemeEvent";
}
