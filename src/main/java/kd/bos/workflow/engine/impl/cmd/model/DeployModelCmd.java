/*
 * Imports a packaged process model into the current system as one command and returns the
 * resulting model id. execute checks the package, then importModel runs four steps in order. First
 * it handles the category, model and flow-chart resource, either overwriting the model with the
 * same key or inserting a new one. Then it adds the bill subject, then shared base data such as
 * roles and audit comments, and finally it fires the import event and registers a lifecycle hook
 * that is deferred until the command context closes. Every step reads the package through the
 * deployModel field, and isCoverModel both chooses the model path and is passed on when resource
 * relations are recorded.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.deploy.DeployModel;
import kd.bos.workflow.domain.model.NodeLifecycleUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.event.ModelEventTypeConstants;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ExtractMultiLanguageWordsUtil;
import kd.bos.workflow.engine.impl.util.ImportExportProcessUtil;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * The package field is transient, so only the two flags survive serialization of the command.
 */
public class DeployModelCmd implements Command<java.lang.Long>, Serializable {

    private static final long serialVersionUID = -5120668326777509321L;
    protected static Log logger = LogFactory.getLog(DeployModelCmd.class);

    /**
     * Entry-entity name passed to the base-data inserts for organisation types and mobile form
     * config.
     */
    private final static String ENTRYENTITY = "entryentity";
    
    // 部署模型，也就是要导入的模型
    private transient DeployModel deployModel;
    /**
     * When true, the stored model whose key matches the package's first model is updated in place;
     * when false, a new model and resource are inserted. The flag is also handed to the
     * resource-relation helper.
     */
    protected boolean isCoverModel;
    // 智能填单配置覆盖策略
    private Boolean isCoverSummaryCfg;

    /**
     * Leaves isCoverSummaryCfg null, and that null is what reaches the mobile bill summary config
     * import.
     */
    public DeployModelCmd(DeployModel deployModel, boolean isCover) {
        this.deployModel = deployModel;
        this.isCoverModel = isCover;
    }

    public DeployModelCmd(DeployModel deployModel, boolean isCover, Boolean isCoverSummaryCfg) {
        this(deployModel, isCover);
        this.isCoverSummaryCfg = isCoverSummaryCfg;
    }

    @Override
    public Long execute(CommandContext commandContext) {

        // deployModel is transient, so a command that has been serialized and read back arrives
        // here with it null and stops with this error before any data is written.
        if (deployModel == null) {
            throw new WFIllegalArgumentException(
                    ResManager.loadKDString("实例化部署对象deployModel不能为空。", "DeployModelCmd_1",
                            "bos-wf-engine", new Object[0]));
        }

        return importModel(commandContext);
    }

    /**
     * 导入已部署的流程模型 实际上就是导入部署对象DeployModel,而这之前部署了流程模型,相当于持久化流程模型
     *
     * @param commandContext
     * @return 模型id
     */
    private java.lang.Long importModel(CommandContext commandContext) {

        java.lang.Long modelId = null;

        if (deployModel == null) {
            logger.error("获取导入模型为空");
            return modelId;
        }
        /**1、导入分类、模型、资源文件*/
        try {
            // The steps run in this order, and a failure in any step stops the rest; the id from
            // this first step is what the command returns.
            modelId = importCategoryModelAndResource(commandContext);
            /**2、插入单据主题*/
            insertBillSubject(commandContext);
            /**3、导入基础数据*/
            insertCommonBaseDatas(commandContext, deployModel);
            /**4、触发监听*/
            executeListener(commandContext);
        } catch (KDException | OrmException kde) {
            // Platform and ORM exceptions pass through unchanged so their own error codes survive;
            // anything else is wrapped in a KDException with the SQL error code and the tag
            // deployCard in its message.
            throw kde;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.sQL,
                    new Object[] { String.format("Error:%s. sql:%s", e.getMessage(), "deployCard") });
        }
        return modelId;
    }

    /**
     * 导入或插入流程分类、模型、资源文件
     * @param commandContext
     * @return 模型id
     */
    protected java.lang.Long importCategoryModelAndResource(CommandContext commandContext) {
        java.lang.Long modelId = null;
        // 直接获取导入模型对象
        List<DynamicObject> categories = deployModel.getCategories();
        List<DynamicObject> models = deployModel.getModels();
        List<DynamicObject> resources = deployModel.getResources();
        // 在流程配置中心：流程管理-分类 插入模型对应的流程分类
        ProcessCategoryEntity category = ImportExportProcessUtil.insertProcessCategoryIfNeed(commandContext, categories);
        // 覆盖已有模型
        if (isCoverModel) {
            // The overwrite path does not use the category returned above; only the insert path
            // stores it on the model.
            modelId = updateModelAndResource(commandContext, models, resources);
        } else {
            // The new model is inserted before its resources, because insertResources reads its id
            // and writes the new resource id back onto it.
            ModelEntity model = insertModel(models, commandContext, category);
            insertResources(resources, model, commandContext);
            // insertModel returns null when the package holds no model, and the returned id then
            // stays null.
            if (model != null)
                modelId = model.getId();
        }
        return modelId;
    }

    /**
     * 事件触发：导入模型完成时事件、生命周期的导入方法
     * @param commandContext
     */
    protected void executeListener(CommandContext commandContext) {
        List<DynamicObject> models = deployModel.getModels();
        // 触发导入模型完成事件
        if (commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {
            // The payload carries only processNumber, the first model's key; with no model it
            // serializes as an empty JSON object.
            Map<String, Object> params = new HashMap<>(1);
            // 事件参数：流程编码
            if (models != null && !models.isEmpty()) {
                String modelNumber = models.get(0).getString("key");
                params.put("processNumber", modelNumber);
            }
            // The event runs at once in the same command context, so it fires before the lifecycle
            // hook registered below, which waits until the context closes.
            new EventTriggerCmd(ModelEventTypeConstants.AFTER_IMPORT_MODEL_EVENT, SerializationUtils.toJsonString(params)).execute(commandContext);
        }
        // 生命周期的导入方法，在命令上下文关闭时执行
        if (models != null && !models.isEmpty()) {
            // As a close listener, the lifecycle import runs only after every step of this command
            // has returned; its exceptions are logged and not rethrown.
            commandContext.addCloseListener(new DefaultCommandContextCloseListener(NodeLifecycleUtil.LIFE_CYCLE_LISTENER) {
                @Override
                public void closed(CommandContext commandContext) {
                    try {
                        NodeLifecycleUtil.executeLifecycleImportListener(models.get(0));
                    } catch (Exception e) {
                        log.error(WfUtils.getExceptionStacktrace(e));
                    }
                }
            });
        }
    }

    /**
     * 更新流程模型及资源
     * @param commandContext
     * @param models
     * @param resources
     * @return
     */
    private java.lang.Long updateModelAndResource(CommandContext commandContext, List<DynamicObject> models,
            List<DynamicObject> resources) {

        ModelEntityManager modelManager = commandContext.getModelEntityManager();

        // 这里只有一个流程模型对象
        DynamicObject modelObject = models.get(0);

        // The key finds the existing model. This path expects a non-empty models list and at least
        // one stored model with this key, or get(0) throws IndexOutOfBoundsException.
        String modelKey = modelObject.getString("key");

        // 使用这个查询原来的模型
        QFilter[] filters = { new QFilter("key", "=", modelKey) };
        // 获取模型实体列表
        List<ModelEntity> modelEntityEntities = modelManager.findByQueryFilters(filters);
        // 所以这里也只有一个流程模型实体
        ModelEntity model = modelEntityEntities.get(0);

        model.setEntraBill(modelObject.getString("entrabill"));

        String entraBillId = modelObject.getString("entrabillid_id");
        model.setEntraBillId(entraBillId);

        String applicationId = modelObject.getString("applicationid");
        // An empty application id falls back to the one looked up from the entry bill id.
        if (WfUtils.isEmpty(applicationId)) {
            applicationId = WfUtils.getApplicationIdByBillId(entraBillId);
        }
        model.setApplicationId(applicationId);
        // The name is copied as a locale string here, whereas insertModel reads it with getString.
        model.setName(modelObject.getLocaleString("name"));

        String businessId = modelObject.getString("businessid");

        // 流程模型的描述是当前模型对象的描述
        model.setDescription(modelObject.getString("description"));

        // A blank businessid falls back to the model key; for example key Proc_001 with no
        // businessid gives businessId Proc_001.
        businessId = StringUtils.isEmpty(businessId) ? modelKey : businessId;
        model.setBusinessId(businessId);

        // 主子流程编码
        if (modelObject.get("primarysubprocess") != null) {
            // Only a non-null value overwrites the stored primary sub-process code; when it is
            // absent the old code is kept.
            model.setPrimarySubprocess(modelObject.getString("primarysubprocess"));
        }
        modelManager.update(model);

        // Stays 0 when no resource name ends in graph_json, and that 0 is then recorded as the
        // source resource id.
        Long originalResourceId = 0L;

        // 更新资源.根据模型对应的BPMN元素XMLID
        Long newResourceId = model.getBPMNXMLID();
        // The existing model's flow-chart resource is reused: its id stays the same and only its
        // data is set from the package.
        ResourceEntity resourceEntity = commandContext.getResourceEntityManager().findById(newResourceId);

        // 遍历资源列表，主要是获取流程模型的元数据
        for (DynamicObject resource : resources) {
            // 资源名称、如果是元数据就更新
            String name = resource.getString("name");

            // Only the first graph_json resource is applied before the loop stops; here name is
            // dereferenced without the null check that insertResources makes.
            if (name.endsWith("graph_json")) {
                setResourceData(resource, resourceEntity);
                originalResourceId = resource.getLong("id");
                break;
            }
        }

        Long modelId = model.getId();
        // 补偿多语言资源（比如历史数据等）
        ExtractMultiLanguageWordsUtil.repairMultiLangResWords(newResourceId, model.getName().toString(), modelId,
                model.getVersion());

        // 获取模型已部署的流程定义id
        Long newProcdefId = 0L;
        // A model with no deployment id keeps newProcdefId at 0, as does one whose deployment
        // holds no definition with this key.
        Long deploymentId = model.getDeploymentId();
        if (!WfUtils.isEmpty(deploymentId)) {
            ProcessDefinitionEntity processDefinition =
                    commandContext.getProcessDefinitionEntityManager().findProcessDefinitionByDeploymentAndKey(deploymentId, modelKey);
            if (processDefinition != null) {
                newProcdefId = processDefinition.getId();
            }
        }

        // 记录原资源与新模型、流程定义、资源的关系
        recordResourceRelation(originalResourceId, model, newProcdefId, newResourceId);

        // 处理流程模型的动态属性部分
        BpmnModelUtil.disposeDynamicPartial(resourceEntity.getData(), modelId);

        return modelId;
    }

    /**
     * 插入单据主题
     * @param commandContext
     */
    private void insertBillSubject(CommandContext commandContext) {
        // 获取模型主题
        List<DynamicObject> billSubject = deployModel.getBillSubject();
        // A missing or empty bill subject list skips this step; only the first entry is ever used.
        if (billSubject == null || billSubject.isEmpty()) return;
        
        // The entity is created before the existence check and is simply not inserted when a
        // subject for the same entity number already exists.
        BillSubjectModelEntity billEntity = commandContext.getBillSubjectModelEntityManager().create();
        // 单据主题列表集合获取表单id，查找是否已经存在
        DynamicObject resource = billSubject.get(0);
        String entityNumber = resource.getString("entityNumber");
        // 同一单据只插入一条单据主题
        boolean exist = QueryServiceHelper.exists("wf_billsubjectmodel", new QFilter[] { new QFilter("entityNumber", "=", entityNumber) });
        // 如果不存在
        if (!exist) {
            // 取出具体单据主题信息，并插入
            billEntity.setId(null);
            billEntity.setBillId(resource.getString("billId"));
            billEntity.setEntityNumber(resource.getString("entityNumber"));
            billEntity.setFormKey(resource.getString("formKey"));
            billEntity.setCreatorId(resource.getLong("creatorId"));
            // Creation and modification times come from the engine clock, not from the package,
            // while the creator and modifier ids are copied from it.
            billEntity.setCreateDate(Context.getProcessEngineConfiguration().getClock().getCurrentTime());
            billEntity.setModifierId(resource.getLong("modifierId"));
            billEntity.setModifyDate(Context.getProcessEngineConfiguration().getClock().getCurrentTime());
            billEntity.setBillName(resource.getLocaleString("billName"));
            // 单据主题名称，依次取subjectShowname、billSubjectName、billSubject
            ILocaleString billSubjectName = resource.getLocaleString(ManagementConstants.SUBJECTSHOWNAME);
            // Name fallback: subject show name, then bill subject name, then the raw billSubject
            // value, taking the first that is not empty.
            if (WfUtils.isEmpty(billSubjectName)) {
                billSubjectName = resource.getLocaleString(ManagementConstants.BILLSUBJECTNAME);
            }
            if (WfUtils.isEmpty(billSubjectName)) {
                billSubjectName = resource.getLocaleString("billSubject");
            }
            billEntity.setBillSubjectName(billSubjectName);
            billEntity.setBillSubject(resource.getLocaleString("billSubject"));
            billEntity.setFormKeyName(resource.getLocaleString(ManagementConstants.FORMKEYNAME));
            billEntity.setSample(resource.getString(ManagementConstants.SAMPLE));
            billEntity.setBillSubjectMob(resource.getLocaleString(ManagementConstants.BILLSUBJECTMOB));
            billEntity.setBillSubjectMobName(resource.getLocaleString(ManagementConstants.BILLSUBJECTMOBNAME));
            billEntity.setBusinessFieldMappingInfo(resource.getString(ManagementConstants.BUSINESSFIELDMAPPINGINFO));
            // 插入到单据主题表中
            commandContext.getBillSubjectModelEntityManager().insert(billEntity);
        }
    }

    /**
     * 分别导入角色、组织类型、关键审批人、移动表单配置等基础数据
     * @param commandContext
     * @param deployModel
     */
    private void insertCommonBaseDatas(CommandContext commandContext, DeployModel deployModel) {
        // Roles and key auditors take the command context; the other inserts go through the shared
        // helpers with a target entity name.
        ImportExportProcessUtil.insertRoles(commandContext, deployModel.getRoles());
        ImportExportProcessUtil.insertCommonBaseData(deployModel.getOrgType(), "wf_orgtype", true, true, false, ENTRYENTITY);
        ImportExportProcessUtil.insertKeyAuditors(commandContext, deployModel.getKeyAuditor());
        // 移动表单配置单独开启一个事务
        TXHandle tx = TX.requiresNew();
        try {
            // 移动表单配置
            ImportExportProcessUtil.insertCommonBaseData(deployModel.getMobileFormConfig(), "bos_mobileformconfig", true, true, false, ENTRYENTITY);
        } catch (Exception e) {
            // Marking rollback before rethrowing makes the new transaction discard the mobile form
            // config writes, while the rethrown exception still aborts the import.
            tx.markRollback();
            throw e;
        } finally {
            // Closing in finally ends the new transaction on both paths; the inserts after it run
            // in the surrounding transaction again.
            tx.close();
        }
        // 移动单据汇总配置插入
        ImportExportProcessUtil.insertMobileBillSummaryCfg(isCoverSummaryCfg, deployModel.getMobileBillSummaryCfg());
        // 导入常用审批意见
        ImportExportProcessUtil.insertCommonAuditComment(deployModel.getCommonAuditComment(), "wf_commonauditcommenttree", true, false, false, null);
        // 意见组
        ImportExportProcessUtil.insertCommonBaseData(deployModel.getAuditCommentGroup(), "wf_auditcommentgroup", true, false, false, null);
        // 表达式扩展
        ImportExportProcessUtil.insertCommonBaseData(deployModel.getExpressionExtension(), "wf_expressionext", true, false, false, null);
    }

    /**
     * 插入流程模型、转成ModelEntity
     * @param models
     * @param commandContext
     * @param category
     * @return
     */
    private ModelEntity insertModel(List<DynamicObject> models, CommandContext commandContext,
                                    ProcessCategoryEntity category) {
 
        // With no model in the package nothing is inserted and null is returned, which leaves the
        // command's result null.
        if (models == null || models.isEmpty())
            return null;
        // 取出模型动态对象
        DynamicObject modelObject = models.get(0);

        // 创建实体
        ModelEntity model = commandContext.getModelEntityManager().create();

        // 设置模型信息：组织id、创建人和修改人来自请求上下文；创建日期、修改日期为当前时间
        model.setOrgUnitId(RequestContext.get().getOrgId());
        model.setCreatorId(Long.valueOf(RequestContext.get().getUserId()));
        model.setModifierId(Long.valueOf(RequestContext.get().getUserId()));
        // Organisation, creator, modifier and timestamps come from the importing request and the
        // engine clock, not from the package.
        model.setCreateDate(Context.getProcessEngineConfiguration().getClock().getCurrentTime());
        model.setModifyDate(Context.getProcessEngineConfiguration().getClock().getCurrentTime());

        // 设置模型的标识和名称
        String key = modelObject.getString("key");
        model.setKey(key);
        model.setName(modelObject.getString("name"));

        // 设置流程业务Id
        String businessId = modelObject.getString("businessid");
        // A blank businessid falls back to the model key, as on the overwrite path.
        businessId = StringUtils.isEmpty(businessId) ? key : businessId;
        model.setBusinessId(businessId);

        // 设置描述、流程所在的分类
        model.setDescription(modelObject.getString("description"));

        // The category is dereferenced directly, so the category step must have returned one.
        model.setCategory(category.getId());

        // 设置模型对应的业务对象、业务对象id、应用id
        model.setEntraBill(modelObject.getString("entrabill"));

        String entraBillId = modelObject.getString("entrabillid_id");
        model.setEntraBillId(entraBillId);

        String applicationId = modelObject.getString("applicationid");
        if (WfUtils.isEmpty(applicationId)) {
            applicationId = WfUtils.getApplicationIdByBillId(entraBillId);
        }
        model.setApplicationId(applicationId);

        model.setOperation(modelObject.getString("operation"));

        model.setType(modelObject.getString("type"));
        // 主子流程编码
        if (modelObject.get("primarysubprocess") != null) {
            model.setPrimarySubprocess(modelObject.getString("primarysubprocess"));
        }

        // 新增这个模型实体
        commandContext.getModelEntityManager().insert(model, true);

        // insertResources reads this model's id after the insert above.
        return model;
    }

    /**
     * 插入流程的元数据资源及相关联关系
     * @param resources
     * @param model
     * @param commandContext
     */
    private void insertResources(List<DynamicObject> resources, ModelEntity model, CommandContext commandContext) {
        // With no resources the model gets no BPMN XML id and is not updated again.
        if (resources == null || resources.isEmpty())
            return;

        for (DynamicObject resource : resources) {

            // An entity is created for every resource, but only graph_json resources are filled
            // and inserted.
            ResourceEntity resourceEntity = commandContext.getResourceEntityManager().create();

            // 只处理流程图资源
            String name = resource.getString("name");

            if (name != null && name.endsWith("graph_json")) {

                // 新增属性
                resourceEntity.setId(null);
                // 资源名称
                resourceEntity.setName(name);
                // A freshly imported resource belongs to no deployment, so its deployment id is 0.
                resourceEntity.setDeploymentId(0L);
                // 是否为生成的资源
                resourceEntity.setGenerated(resource.getBoolean("generated"));
                // 资源当时语言环境
                resourceEntity.setCurrentLanguage(resource.getString("currentlanguage"));
                setResourceData(resource, resourceEntity);

                commandContext.getResourceEntityManager().insert(resourceEntity);

                // The ids are read after the insert so the relation and the multi-language repair
                // use the id of the stored resource.
                Long modelId = model.getId();
                Long newResourceId = resourceEntity.getId();
                // 更新模型的元素XMLID为新的流程资源id
                model.setBPMNXMLID(newResourceId);

                ExtractMultiLanguageWordsUtil.repairMultiLangResWords(newResourceId, model.getName().toString(), modelId,
                        model.getVersion());
                // 关联模型资源关系
                recordResourceRelation(resource.getLong("id"), model, 0L, newResourceId);

                // 处理流程模型的动态属性
                BpmnModelUtil.disposeDynamicPartial(resourceEntity.getData(), modelId);
            }
        }
        
        // 更新这个流程模型
        commandContext.getModelEntityManager().updateModel(model);
    }

    /**
     * 设置流程资源，导入模型对应的实体属性
     * 注意：资源数据中节点node_1的组织id会被替换为当前组织id
     * @param resource
     * @param resourceEntity
     * @return
     */
    protected String setResourceData(DynamicObject resource, ResourceEntity resourceEntity) {

        // 资源数据和内容
        String data = resource.getString("data");
        // Both fields are read; data takes precedence and content is used only when data is empty.
        String content = resource.getString("content");
        // data和content，以data为主！
        if (WfUtils.isNotEmpty(data)) {
            // 修改data中的组织id为当前组织id
            data = replaceResourceOrg(data);
            // When data is present it is stored as the data field, and the localized content is
            // stored alongside it.
            resourceEntity.setData(data);
            // 设置多语言文本内容
            resourceEntity.setContent(resource.getLocaleString("content"));
        } else if (WfUtils.isNotEmpty(content)) {
            // Without data, the content text, after the same org replacement, is stored as the
            // data field and no content is set.
            content = replaceResourceOrg(content);
            resourceEntity.setData(content);
        }

        // Returns the rewritten data, or the untouched empty data value when only content was
        // used; the calls shown here ignore the result.
        return data;
    }

    /**
     * 替换流程资源中节点node_1的组织id为当前组织id
     * @param resource
     * @return
     */
    private String replaceResourceOrg(String resource) {
        // Group 1 captures from the node_1 item id, lazily up to the first orgUnitId key and its
        // opening quote; the digits between the groups are the old org id. Without DOTALL the dot
        // does not cross line breaks, so both keys must be on one line.
        String org = "(\"itemId\":\"node_1\".*?\"orgUnitId\":\")\\d+(\")";
        // $1 and $2 put the captured prefix and closing quote back, so only the digits are
        // replaced by the current org id.
        String replacement = "$1" + RequestContext.get().getOrgId() + "$2";

        // replaceFirst changes only the first match, and other nodes keep their imported org ids.
        // For example "itemId":"node_1","orgUnitId":"100" with current org 200 becomes
        // "itemId":"node_1","orgUnitId":"200".
        return resource.replaceFirst(org, replacement);
    }

    /**
     * 关联资源关系
     * @param originalResourceId 资源id
     * @param newModel
     * @param newProcdefId
     * @param newResourceId
     */
    private void recordResourceRelation(Long originalResourceId, ModelEntity newModel, Long newProcdefId, Long newResourceId) {
        // The relation is keyed on the package's first model whichever path called this; the
        // models list must be non-empty.
        List<DynamicObject> models = deployModel.getModels();
        DynamicObject model = models.get(0);
        // 工具类--》插入或更新资源关系
        ImportExportProcessUtil.insertOrUpdateResRelation(model, originalResourceId, newModel, newProcdefId, newResourceId, isCoverModel);
    }
}
