/*
 * Static helpers that the workflow engine and forms call for business-flow processes. At
 * deployment they write one process-config row per start item and create the signal subscriptions
 * that start an instance. At run time they build bill executions, decide which nodes to skip when
 * a flow restarts from a chosen node, judge whether a bill task may close, and assign trace and
 * batch numbers. For forms they open the bill-relation graph page. The only shared state is the
 * static logger. Skip decisions depend on the BOOTNODEID and BOOTNODEPREVNODEIDS variables already
 * being set on the execution.
 */
package kd.bos.workflow.bizflow.util;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.model.BillCard;
import kd.bos.workflow.bizflow.graph.model.SelectedRowData;
import kd.bos.workflow.bizflow.graph.util.BizFlowGraphUtil;
import kd.bos.workflow.bpmn.model.AllowNextPersonSettingModel;
import kd.bos.workflow.bpmn.model.BillCloseConfig;
import kd.bos.workflow.bpmn.model.BillRelationshipModel;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BillTaskCallActivity;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.EventStartItem;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.IEntitySupport;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.StartItem;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.billconv.BillConvertConstant;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.history.SkipReason;
import kd.bos.workflow.engine.impl.bpm.calculator.billrelation.BillRelationHelper;
import kd.bos.workflow.engine.impl.bpmn.behavior.SkipInfo;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.BillCirculateRelationConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.SignalEventSubscriptionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.condition.ConditionType;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.exception.WFBizException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * BizFlow工具类
 */
public class BizFlowUtil {

    /**
     * Private constructor so the class is never instantiated; every member is static.
     */
    private BizFlowUtil() {
    }

    /**
     * Shared logger and the only static state in the class.
     */
    private static Log log = LogFactory.getLog(BizFlowUtil.class);

    /**
     * 获得指定单据的关联的直接上游单据
     *
     * @param entityNumber 单据标识
     * @param billId       单据ID
     * @return 直接上游单据
     */
    public static Map<String, Set<String>> getDirectSourceBills(String entityNumber, String billId) {
        // Wraps the single bill id in a one-element list for the relation helper, then copies its
        // answer into a fresh HashMap. Callers therefore always get a non-null, mutable map, which
        // is empty when the helper returns null or an empty map.
        Map<String, Set<String>> billsMap = new HashMap<String, Set<String>>();
        List<String> targetPks = new ArrayList<String>();
        targetPks.add(billId);
        Map<String, Set<String>> ret = BillRelationHelper.get().getDirectSourceBill(entityNumber, targetPks);
        if (ret != null && !ret.isEmpty()) {
            billsMap.putAll(ret);
        }

        return billsMap;
    }

    /**
     * 获得指定单据的关联的直接上游单据ID
     *
     * @param entityNumber 单据标识
     * @param billId       单据ID
     * @return 直接上游单据ID
     */
    @Deprecated
    public static Set<String> getDirectSourceBillIds(String entityNumber, String billId, String bizTraceNo) {
        // The bizTraceNo argument is not used. The helper's map is flattened into one set: null
        // value sets are skipped, and an id that appears under several keys ends up in the result
        // once.
        Set<String> ret = new HashSet<String>(8);
        List<String> targetPks = new ArrayList<String>(1);
        targetPks.add(billId);
        Map<String, Set<String>> tmp = BillRelationHelper.get().getDirectSourceBill(entityNumber, targetPks);
        if (tmp != null && !tmp.isEmpty()) {
            for (Map.Entry<String, Set<String>> t : tmp.entrySet()) {
                if (t.getValue() != null) {
                    ret.addAll(t.getValue());
                }
            }
        }
        return ret;
    }

    /**
     * 获取指定单据直接上游单据id
     *
     * @param entityNumber 单据标识
     * @param billId       单据id
     * @return
     */
    public static Set<String> getDirectSourceBillIds(String entityNumber, String billId) {
        // Unlike the deprecated overload, this one reads source ids from the link entries stored
        // on the bill itself, not from the relation helper. It returns an empty set when the bill
        // cannot be loaded.
        Set<String> srcIds = new HashSet<String>(1);

        DynamicObject entity = WfUtils.findBusinessObject(billId, entityNumber);
        if (entity == null)
            return srcIds;

        // The link-set metadata names each link entry of the entity; each entry key is used below
        // both to find rows and to build the source-id field name.
        LinkSetElement linkSet = EntityMetadataCache.getLinkSet(entityNumber);

        ExtendedDataEntitySet dataEntitySet = new ExtendedDataEntitySet();

        MainEntityType entityType = null;
        // Uses the loaded object's own type when it is already a MainEntityType, and only
        // otherwise asks the metadata cache for it, so Parse always gets a main entity type.
        IDataEntityType dataEntityType = entity.getDataEntityType();
        if (dataEntityType instanceof MainEntityType)
            entityType = (MainEntityType) dataEntityType;
        else
            entityType = EntityMetadataCache.getDataEntityType(entityNumber);

        // Parsing indexes the single bill's rows so that FindByEntityKey can return every row of a
        // given link entry.
        dataEntitySet.Parse(new DynamicObject[]{entity}, entityType);
        for (LinkSetItemElement itemElement : linkSet.getItems()) {
            // entity中没有该关联分录时跳过
            ExtendedDataEntity[] linkRows = dataEntitySet.FindByEntityKey(itemElement.getLinkEntityKey());
            if (linkRows == null)
                continue;

            for (ExtendedDataEntity linkRow : linkRows) {
                // The source bill id sits in a field named after the link entry key plus
                // "_sbillid"; for an entry key "billentry_lk" that is "billentry_lk_sbillid".
                // Values from every row of every entry go into one set, so repeated sources
                // collapse.
                Object srcId = linkRow.getValue(itemElement.getLinkEntityKey() + "_sbillid");
                srcIds.add(String.valueOf(srcId));
            }
        }
        return srcIds;
    }

    /**
     * Looks up an entity's display name through a cache map that the caller owns. On a miss it
     * loads the metadata, takes the name in the current request language and stores it with an
     * assignment inside put. On any exception it returns the entity number itself and logs a
     * warning; that fallback is not stored, so the next call tries the lookup again.
     */
    public static String getEntityName(Map<String, String> entityMap, String entityNumber) {
        String entityName = entityMap.get(entityNumber);
        if (entityName == null) {
            try {
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
                entityMap.put(entityNumber,
                        entityName = entityType.getDisplayName().get(RequestContext.get().getLang().toString()));
            } catch (Exception e) {
                entityName = entityNumber;

                log.warn(String.format("get %s entityName failed, %s", entityNumber, WfUtils.getExceptionStacktrace(e)));
            }
        }
        return entityName;
    }

    /**
     * 保存流程启动配置、和，新条件规则
     *
     * @param commandContext
     * @param processDefinition
     * @param process
     */
    public static void addBizFlowProcessConfigs(CommandContext commandContext,
                                                ProcessDefinitionEntity processDefinition,
                                                kd.bos.workflow.bpmn.model.Process process) {
        // Defaults to false when the process has no next-person setting; the same value is copied
        // onto every config row written below.
        boolean allowNextPersonWhenMatch = false;
        AllowNextPersonSettingModel allowNextPersonSettingModel = process.getAllowNextPersonSettingModel();
        if (null != allowNextPersonSettingModel) {
            allowNextPersonWhenMatch = allowNextPersonSettingModel.isAllowNextPersonWhenMatch();
        }
        List<StartItem> startItems = process.getStartItems();
        // The definition's enable text is compared case-insensitively, so "Enable" and "ENABLE"
        // both count as enabled.
        boolean enable = "enable".equalsIgnoreCase(processDefinition.getEnable());
        ProcessConfigEntityManager configManager = commandContext.getProcessConfigEntityManager();
        ProcessConfigEntity processConfig = null;
        // Writes one config row per start item. The condition rule must be saved before insert
        // because its id and rule text are copied into the row. The processConfig variable is
        // reused, and each loop pass creates a fresh entity.
        for (StartItem item : startItems) {
            processConfig = configManager.create();
            insertProcessConfigCondition(commandContext, processDefinition, item.getCondition(), processConfig);
            processConfig.setProcDefId(processDefinition.getId());
            processConfig.setEnable(enable);
            processConfig.setAllowStart(item.isAllowstart());
            processConfig.setBatchNumber(item.getBatchnumber());
            processConfig.setBatchNumName(item.getBatchnumname());
            processConfig.setEntityNumber(item.getEntitynumber());
            processConfig.setOperation(item.getOperationNumbers());
            processConfig.setAllowNextPerson(allowNextPersonWhenMatch);
            processConfig.setProcessType(process.getProcessType());
            configManager.insert(processConfig);
        }

        // Event start items produce rows with start type "event" and an event number instead of
        // the entity, operation and batch fields used for bill start items.
        List<EventStartItem> evtStartItems = process.getEvtStartItems();
        for (EventStartItem item : evtStartItems) {
            processConfig = configManager.create();
            insertProcessConfigCondition(commandContext, processDefinition, item.getCondition(), processConfig);
            processConfig.setProcDefId(processDefinition.getId());
            processConfig.setEnable(enable);
            processConfig.setStartType("event");
            processConfig.setEventNumber(item.getEventNumber());
            processConfig.setAllowNextPerson(allowNextPersonWhenMatch);
            processConfig.setProcessType(process.getProcessType());
            configManager.insert(processConfig);
        }
    }

    /**
     * Binds the rule to the process definition and saves or updates it before copying its rule
     * text and id onto the config. A null rule leaves the config's start condition and rule id
     * unset.
     */
    private static void insertProcessConfigCondition(CommandContext commandContext, ProcessDefinitionEntity processDefinition, ConditionalRuleEntity condRule, ProcessConfigEntity processConfig) {
        if (condRule != null) {
            condRule.setProcdefid(processDefinition.getId());
            commandContext.getConditionRuleEntityManager().saveOrUpdateConditionRule(condRule);

            processConfig.setStartCondition(condRule.getConditionRule());
            processConfig.setCondRuleId(condRule.getId());
        }
    }

    /**
     * 添加启动需要的信号事件订阅数据
     *
     * @param commandContext
     * @param processDefinition
     * @param process
     * @param bpmnModel
     * @return
     */
    public static List<SignalEventSubscriptionEntity> addBizFlowSignalEventSubscriptions(CommandContext commandContext, ProcessDefinitionEntity processDefinition, kd.bos.workflow.bpmn.model.Process process, BpmnModel bpmnModel) {
        // Delegates with immediately set to true, so every subscription built is also inserted.
        return addBizFlowSignalEventSubscriptions(commandContext, processDefinition, process, bpmnModel, true);
    }

    /**
     * 添加启动需要的信号事件订阅数据
     *
     * @param commandContext
     * @param processDefinition
     * @param process
     * @param bpmnModel
     * @param immediately
     * @return
     */
    public static List<SignalEventSubscriptionEntity> addBizFlowSignalEventSubscriptions(CommandContext commandContext, ProcessDefinitionEntity processDefinition, kd.bos.workflow.bpmn.model.Process process, BpmnModel bpmnModel, boolean immediately) {
        // With immediately false the subscriptions are only built and returned, and the caller
        // must persist them. With true they are inserted as well as returned.
        List<SignalEventSubscriptionEntity> entities = new ArrayList<SignalEventSubscriptionEntity>(16);
        // 添加启动信号事件订阅数据
        List<StartItem> startItems = process.getStartItems();
        List<EventStartItem> eventStartItems = process.getEvtStartItems();
        // Only the first StartEvent of the process is used. If the process has none, an empty list
        // is returned and neither kind of subscription is created.
        List<StartEvent> events = process.findFlowElementsOfType(StartEvent.class);
        if (events.isEmpty()) {
            log.debug("no startEvents!");
            return entities;
        }
        StartEvent startEvent = events.get(0);
        EventSubscriptionEntityManager subscriptionEntityManager = commandContext.getEventSubscriptionEntityManager();
        // A single subscription named after the process number covers all event start items
        // together, attached to the start event.
        if (!eventStartItems.isEmpty()) {
            SignalEventSubscriptionEntity subscriptionEntity = subscriptionEntityManager.createSignalEventSubscription();
            subscriptionEntity.setEventName(process.getNumber());
            subscriptionEntity.setActivityId(startEvent.getId());
            subscriptionEntity.setProcessDefinitionId(processDefinition.getId());
            subscriptionEntity.setVersion(processDefinition.getVersion());
            if (immediately) {
                subscriptionEntityManager.insert(subscriptionEntity);
            }
            entities.add(subscriptionEntity);
        }

        if (!startItems.isEmpty()) {
            // Lists the nodes that follow the start event. Their order matters, because each start
            // item is attached to whichever of its configured nodes comes earliest in this list.
            List<String> nodeIds = bpmnModel.getFollowNodeIds(startEvent.getId());
            for (StartItem item : startItems) {
                SignalEventSubscriptionEntity subscriptionEntity = subscriptionEntityManager.createSignalEventSubscription();
                // The event name is "processNumber.entityNumber", for example "P001.bill_a", the
                // same form getSignalEvent builds for BizFlow. The activity id is null when none
                // of the item's nodes follow the start event.
                subscriptionEntity.setEventName(String.format("%s.%s", process.getNumber(), item.getEntitynumber()));
                subscriptionEntity.setActivityId(getTheHeadmostNodeId(nodeIds, item));
                subscriptionEntity.setProcessDefinitionId(processDefinition.getId());
                subscriptionEntity.setVersion(processDefinition.getVersion());
                if (immediately) {
                    subscriptionEntityManager.insert(subscriptionEntity);
                }
                entities.add(subscriptionEntity);
            }
        }
        return entities;
    }

    /**
     * 获取启动项配置的节点id
     *
     * @param item
     * @return
     */
    public static List<String> getStartItemNodeIds(StartItem item) {
        // The node-id setting is a space-separated string. A null or blank setting gives an empty
        // list, and empty tokens from repeated spaces are dropped: "n1  n2" splits into ["n1", "",
        // "n2"] and yields [n1, n2].
        List<String> nodeIds = null;
        String itemNodeIds = item.getNodeid();
        if (itemNodeIds == null || "".equals(itemNodeIds.trim())) {
            log.debug("ids is null! " + item.getEntitynumber());
            return new ArrayList<String>();
        }
        String[] ids = itemNodeIds.split(" ");
        if (ids == null || ids.length == 0) {
            return new ArrayList<String>();
        }
        nodeIds = new ArrayList<String>(ids.length);
        for (String id : ids) {
            if ("".equals(id.trim())) {
                continue;
            }
            nodeIds.add(id);
        }
        return nodeIds;
    }

    /**
     * 获取排在最前面的节点id
     *
     * @param nodeIds
     * @param item
     * @return
     */
    private static String getTheHeadmostNodeId(List<String> nodeIds, StartItem item) {
        // The index starts at nodeIds.size(), so only ids actually present in nodeIds can win, and
        // the one with the smallest position is returned. For nodeIds [a, b, c] and an item
        // setting "c b", c sits at 2 and b at 1, so b is returned. The result is null when no id
        // is found.
        String nodeId = null;
        List<String> ids = getStartItemNodeIds(item);
        int index = nodeIds.size();
        for (String id : ids) {
            int temp = nodeIds.indexOf(id);
            if (temp > -1 && temp < index) {
                index = temp;
                nodeId = id;
            }
        }
        return nodeId;
    }

    public static List<Long> getLongBusinessKeys(Collection<String> businessKeys) {
        // Each key is parsed separately. A key that fails to parse, including a null key, is
        // logged and skipped, so the result can be shorter than the input and positions need not
        // line up.
        List<Long> ids = new ArrayList<Long>(businessKeys.size());
        for (String businessKey : businessKeys) {
            try {
                ids.add(Long.valueOf(businessKey));
            } catch (NumberFormatException e) {
                log.error(WfUtils.getExceptionStacktrace(e));
            }
        }
        return ids;
    }

    /**
     * 显示指定实例的单据之间的关联单据关系图
     *
     * @param procInstId  流程实例ID
     * @param view        表单视图
     * @param businessKey 业务主键
     * @return
     */
    public static String showBillRelation(Long procInstId, IFormView view, String businessKey) {
        // Uses "all" as the permission strategy.
        return showBillRelation(procInstId, view, businessKey, "all");
    }

    /**
     * 显示指定实例的单据之间的关联单据关系图
     *
     * @param procInstId   流程实例ID
     * @param view         表单视图
     * @param businessKey  业务主键
     * @param permStrategy 权限策略
     * @return
     */
    public static String showBillRelation(Long procInstId, IFormView view, String businessKey,
                                          String permStrategy) {
        // Checks that relation rows exist before opening anything. If none exist it shows a tip
        // and returns null instead of a page id.
        String tip = validateBillRelationData(procInstId);
        if (tip != null) {
            view.showTipNotification(tip);
            return null;
        }

        // The same three values go in as both custom and client parameters, so the graph form can
        // read them on either side.
        String id = String.valueOf(procInstId);
        FormShowParameter parameter = new FormShowParameter();

        parameter.setFormId(BillCirculateRelationConstants.FORMID_BILLRELATION);
        parameter.setCustomParam("billId", businessKey);
        parameter.setCustomParam("procInstId", id);
        parameter.setCustomParam(BillCirculateRelationConstants.PARAM_PERMSTRATEGY, permStrategy);

        // 客户端参数
        parameter.setClientParam("billId", businessKey);
        parameter.setClientParam("procInstId", id);
        parameter.setClientParam(BillCirculateRelationConstants.PARAM_PERMSTRATEGY, permStrategy);

        return showBillRelationGraph(view, parameter);
    }

    private static String showBillRelationGraph(IFormView view, FormShowParameter parameter) {
        // Shared tail of every showBillRelation overload: it opens the form in a new main tab,
        // flags it as the relation graph, passes the server-render switch, and returns the page id
        // of the shown form.
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        parameter.setClientParam(BillCirculateRelationConstants.PARAM_ISBILLRELATIONGRAPH, true);
        parameter.setClientParam(BillCirculateRelationConstants.PARAM_SERVERRENDER, BizFlowGraphUtil.isServerRender());

        view.showForm(parameter);
        return parameter.getPageId();
    }

    /**
     * 显示指定业务对象的单据之间的关联单据关系图
     *
     * @param view        表单视图
     * @param entityNumber 单据标识
     * @param businessKey 业务主键
     * @return
     */
    public static String showBillRelation(IFormView view, String entityNumber, String businessKey) {
        return showBillRelation(view, entityNumber, businessKey, "all");
    }

    /**
     * 显示指定业务对象的单据之间的关联单据关系图
     *
     * @param view         表单视图
     * @param entityNumber 单据标识
     * @param businessKey  业务主键
     * @param permStrategy 权限策略
     * @return
     */
    public static String showBillRelation(IFormView view, String entityNumber, String businessKey,
                                          String permStrategy) {
        // Opens the graph by entity number and bill id alone; unlike the process-instance
        // overloads, it does not first check that relation data exists.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(BillCirculateRelationConstants.FORMID_BILLRELATION);

        parameter.setCustomParam("billId", businessKey);
        parameter.setCustomParam("entityNumber", entityNumber);
        parameter.setCustomParam(BillCirculateRelationConstants.PARAM_PERMSTRATEGY, permStrategy);

        // 客户端参数
        parameter.setClientParam("billId", businessKey);
        parameter.setClientParam("entityNumber", entityNumber);
        parameter.setClientParam(BillCirculateRelationConstants.PARAM_PERMSTRATEGY, permStrategy);

        return showBillRelationGraph(view, parameter);
    }

    /**
     * 显示指定业务对象的单据之间的关联单据关系图，用指定的SelectedRowData对象
     *
     * @param view         表单视图
     * @param entityNumber 单据标识
     * @param rowData      选择的行数据
     * @return
     */
    public static String showBillRelation(IFormView view, String entityNumber, SelectedRowData rowData) {
        FormShowParameter parameter = new FormShowParameter();
        // The primary key is turned into text for the bill id. The whole selected row goes only
        // into the custom parameters, as JSON.
        String businessKey = String.valueOf(rowData.getPrimaryKeyValue());
        parameter.setFormId(BillCirculateRelationConstants.FORMID_BILLRELATION);

        // 客户端参数
        parameter.setClientParam("billId", businessKey);
        parameter.setClientParam("entityNumber", entityNumber);

        // 自定义参数
        parameter.setCustomParam("billId", businessKey);
        parameter.setCustomParam("entityNumber", entityNumber);
        parameter.setCustomParam(BillCirculateRelationConstants.PARAM_SELECTEDROWDATA, JSON.toJSONString(rowData));

        return showBillRelationGraph(view, parameter);
    }

    /**
     * 显示指定业务对象的单据之间的关联单据关系图，用指定的BillCard集合
     *
     * @param view              表单视图
     * @param billCards         指定的BillCard集合
     * @param currentEntityNumber 当前单据标识
     * @param currentBusinessKey  当前单据PK
     * @return
     */
    public static String showBillRelation(IFormView view, List<BillCard> billCards, String currentEntityNumber, String currentBusinessKey) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(BillCirculateRelationConstants.FORMID_BILLRELATION);

        // 客户端参数
        parameter.setClientParam("billId", currentBusinessKey);
        parameter.setClientParam("entityNumber", currentEntityNumber);

        // 自定义参数
        parameter.setCustomParam("billId", currentBusinessKey);
        parameter.setCustomParam("entityNumber", currentEntityNumber);
        // The cards travel to the form as JSON. They are also logged in Base64 form when not
        // empty; a failure in that logging is only warned about and does not stop the form from
        // opening.
        parameter.setCustomParam(BillCirculateRelationConstants.PARAM_BILLCARDS, JSON.toJSONString(billCards));

        if (billCards != null && !billCards.isEmpty()) {
            try {
                log.info("CustomBillRelationDatas: " + SerializationUtils.serializeToBase64(billCards));
            } catch (Exception e) {
                log.warn(WfUtils.getExceptionStacktrace(e));
            }
        }
        return showBillRelationGraph(view, parameter);
    }

    private static String validateBillRelationData(Long procInstId) {
        // Reads only the biztraceno field of the historic instance. When it has a trace number,
        // relation rows are counted across the whole trace, which can include other instances
        // carrying that number; otherwise they are counted for this instance id alone. A null
        // return means data exists.
        RepositoryService service = ServiceFactory.getService(WorkflowService.class).getRepositoryService();
        QFilter[] filters = null;

        HistoricProcessInstanceEntity processInstance = (HistoricProcessInstanceEntity) service.findEntityById(procInstId,
                "wf_hiprocinst", "biztraceno");
        if (processInstance != null && WfUtils.isNotEmpty(processInstance.getBizTraceNo())) {
            filters = new QFilter[]{new QFilter("biztraceno", "=", processInstance.getBizTraceNo())};
        } else {
            filters = new QFilter[]{new QFilter("procinstid", "=", procInstId)};
        }

        Long count = service.getEntityCountByFilter("wf_circulaterelation", filters);
        if (count.longValue() < 1) {
            return WFMultiLangConstants.getBillRelationNoDatasTip();
        }
        return null;
    }

    /**
     * 显示指定流程实例的单据关联图
     *
     * @param procInstId 流程实例Id
     * @param view       表单视图
     * @return
     */
    public static String showBillRelation(Long procInstId, IFormView view) {
        // Passes a null business key and uses the default "all" permission strategy.
        return showBillRelation(procInstId, view, null);
    }

    /**
     * 创建单据节点的执行实例和AT任务
     *
     * @param commandContext
     * @param processInstance
     * @param flowElement
     * @param entityNumber
     * @param businessKey
     */
    public static ExecutionEntity createBillExecutionAndContinue(CommandContext commandContext,
                                                                 ExecutionEntity processInstance, FlowElement flowElement, String entityNumber, String businessKey) {
        // Passes 0 as the current activity instance id.
        return createBillExecutionAndContinue(commandContext, processInstance, flowElement, 0L,
                entityNumber, businessKey);
    }

    public static ExecutionEntity createBillExecutionAndContinue(CommandContext commandContext,
                                                                 ExecutionEntity processInstance, FlowElement flowElement, Long currentActInstId,
                                                                 String entityNumber, String businessKey) {
        // Builds the bill execution and its child, then only plans a continue operation on the
        // agenda; the flow actually moves on when the agenda runs that operation.
        log.debug(String.format(
                "crateBillExecutionAndContinue: procInstId:_%s_ nodeId:_%s_ actInstId:_%s_ entityNumber:_%s_ businessKey:_%s_",
                processInstance.getId(), flowElement.getId(), currentActInstId, entityNumber,
                businessKey));
        ExecutionEntity executionEntity = createBillExecutionAndRecordRelation(commandContext,
                processInstance, flowElement, currentActInstId, entityNumber, businessKey);
        Context.getAgenda().planContinueProcessOperation(executionEntity);
        return executionEntity;
    }

    public static ExecutionEntity createBillExecutionAndRecordRelation(CommandContext commandContext,
                                                                       ExecutionEntity processInstance, FlowElement flowElement, Long currentActInstId,
                                                                       String entityNumber, String businessKey) {
        // 单据执行实例
        ExecutionEntityManager executionManager = commandContext.getExecutionEntityManager();
        // Builds two levels. The bill execution is a child of the process instance and carries the
        // bill number, entity and key; it is marked as a bill execution and left inactive. The
        // execution that moves on is a child of it. findBillExecution walks from such a child back
        // up to this bill level.
        ExecutionEntity billExecution = executionManager.createChildExecution(processInstance);

        String billNo = TaskBehaviorUtil.getTaskBillNo(entityNumber, businessKey);
        billExecution.setBillNo(billNo);
        billExecution.setEntityNumber(entityNumber);
        billExecution.setBusinessKey(businessKey);
        billExecution.setBillExecution(Boolean.TRUE);
        billExecution.setActive(Boolean.FALSE);
        billExecution.setCurrentFlowElement(flowElement);
        billExecution.setActivityId(flowElement.getId());
        // AT 执行实例
        ExecutionEntity executionEntity = executionManager.createChildExecution(billExecution);
        executionEntity.setActivityId(flowElement.getId());
        executionEntity.setCurrentFlowElement(flowElement);
        executionEntity.setCurrentActInstId(currentActInstId);
        commandContext.getCirculateRelationEntityManager().recordCirculateRelationShip(executionEntity, flowElement);
        return executionEntity;
    }

    /**
     * 解析批次配号的值
     *
     * @param bizScope
     * @param batchNumber
     * @return
     */
    public static String parseBatchNumberValue(BusinessModelVariableScope bizScope, String batchNumber) {
        // An empty or null batch number is returned unchanged. Otherwise the setting is wrapped as
        // an expression and evaluated against the bill object, so "billno" becomes "${billno}". A
        // null result becomes an empty string.
        if (WfUtils.isEmpty(batchNumber))
            return batchNumber;

        String batchNumberExpression = String.format("${%s}", batchNumber);
        Object value = ExpressionCalculatorUtil.parseValue(bizScope.getDynamicObject(), bizScope, batchNumberExpression,
                null);
        return (value == null) ? "" : String.valueOf(value);
    }

    /**
     * 根据变量获取节点启动重试时的跳过信息
     *
     * @param execution
     * @param flowNode
     * @return
     */
    public static SkipInfo getSkipInfoWhenBoot(ExecutionEntity execution, FlowNode flowNode) {
        // Reads the restart variables. A boot-node or previous-node reason takes priority;
        // otherwise a node whose entity matches the execution's target entity is skipped with
        // NOSAMEBILL. The first-node flag is set in every case.
        SkipInfo skipInfo = new SkipInfo(false);

        String bootNodeId = (String) execution.getVariable(VariableConstants.BOOTNODEID);
        String prevNodeIds = (String) execution.getVariable(VariableConstants.BOOTNODEPREVNODEIDS);
        String skipReason = getSkipReasonWhenBoot(flowNode, bootNodeId, prevNodeIds);
        log.debug(String.format("prcInstanceId[%s],skipReason[%s]", execution.getProcessInstanceId(), skipReason));
        if (skipReason != null) {
            skipInfo.setSkip(true);
            skipInfo.setSkipReason(skipReason);
        } else if (isTargetEntity(execution, flowNode)) {
            // 节点的单据是目标实体单据时，也跳过
            skipInfo.setSkip(true);
            skipInfo.setSkipReason(SkipReason.NOSAMEBILL);
        }
        skipInfo.setFirstNode(BpmnModelUtil.isFirstNodeByModel(flowNode));

        return skipInfo;
    }

    public static boolean isSequenceFlowInStartPath(ExecutionEntity execution, FlowNode currentNode,
                                                    SequenceFlow flow) {
        // Executions that are not BizFlow follow every outgoing flow.
        if (!BizFlowUtil.isBizFlowExecution(execution))
            return true;

        String bootNodeId = (String) execution.getVariable(VariableConstants.BOOTNODEID);
        String prevNodeIds = (String) execution.getVariable(VariableConstants.BOOTNODEPREVNODEIDS);
        // For a node on the path before the boot node, only flows leading to another previous node
        // or to the boot node are taken, so a restart replays just the recorded path. Flows from
        // any other node are always taken. Membership is a substring test on the stored string.
        if (prevNodeIds != null && prevNodeIds.contains(currentNode.getId())) {
            String target = flow.getTargetRef();

            // 目标是前节点或者是启动节点，才走这条连线
            return prevNodeIds.contains(target) || (bootNodeId != null && bootNodeId.equals(target));
        } else
            return true;

    }

    /**
     * 是否目标实体单据
     *
     * @param execution
     * @param target
     * @return
     */
    public static boolean isTargetEntity(ExecutionEntity execution, FlowElement target) {
        // Reads the variable locally on this execution only, then compares entity numbers
        // case-insensitively. Elements that do not implement IEntitySupport, or that have no
        // entity number, never match.
        String tagEntityNumber = (String) execution.getVariableLocal("bizTargetEntity");
        log.debug(String.format("prcInstanceId[%s],targetNumber[%s]", execution.getProcessInstanceId(), tagEntityNumber));
        if (tagEntityNumber != null && (target instanceof IEntitySupport)
                && ((IEntitySupport) target).getEntityNumber() != null
                && tagEntityNumber.equalsIgnoreCase(((IEntitySupport) target).getEntityNumber()))
            return true;

        return false;
    }

    /**
     * 是否跳过节点，并记录节点运行状态
     *
     * @param executionEntity
     * @param flowNode
     * @return
     */
    public static boolean ifSkipWhenBootThenRecordExecutionType(DelegateExecution executionEntity, FlowNode flowNode) {
        // Records the skip in history.
        return ifSkipWhenBootThenRecordExecutionType(executionEntity, flowNode, true);
    }

    public static boolean ifSkipWhenBootThenRecordExecutionType(DelegateExecution executionEntity, FlowNode flowNode, boolean record) {
        // Executions that are not an ExecutionEntity are never skipped.
        if (!(executionEntity instanceof ExecutionEntity))
            return false;

        ExecutionEntity execution = (ExecutionEntity) executionEntity;

        SkipInfo skipInfo = BizFlowUtil.getSkipInfoWhenBoot(execution, flowNode);
        // 启动节点是调用活动或启用了调用活动的单据任务时不跳过；否则走下面的 skipInfo.isSkip()
        if (SkipReason.BOOTNODE.equals(skipInfo.getSkipReason())) {
            if (flowNode instanceof CallActivity) {
                return false;
            }
            if (flowNode instanceof BillTask) {
                BillTaskCallActivity callActivity = ((BillTask) flowNode).getBillTaskCallActivity();
                if (callActivity != null && callActivity.isEnableCallActivity()) {
                    return false;
                }
            }
        }

        // When a skip applies and record is true, history marks the activity as "skip" with its
        // reason. Returning true tells the caller to bypass the node.
        if (skipInfo.isSkip()) {
            if (record)
                Context.getCommandContext().getHistoryManager().recordActivityExecutionType(execution,
                        "skip", skipInfo.getSkipReason());
            return true;
        }
        return false;
    }

    private static String getSkipReasonWhenBoot(FlowNode flowNode, String bootNodeId, String prevNodeIds) {
        // A node with a null id is never skipped. The boot node is checked first, so a node that
        // is both the boot node and in the previous list gets BOOTNODE.
        if (flowNode.getId() == null)
            return null;

        if (bootNodeId != null && bootNodeId.equals(flowNode.getId())) {
            return SkipReason.BOOTNODE;
        }

        if (prevNodeIds != null && prevNodeIds.contains(flowNode.getId())) {
            // 跳过
            log.debug(String.format("curNode:[%s],prevNodeIds:[%s]", flowNode.getId(), prevNodeIds));
            return SkipReason.NONBOOTNODE;
        }

        return null;
    }

    public static boolean isNonBootNode(DelegateExecution execution, FlowNode flowNode) {
        // True when no boot node variable is set, so outside a restart every node counts as
        // non-boot.
        String bootNodeId = (String) execution.getVariable(VariableConstants.BOOTNODEID);
        return bootNodeId == null || !bootNodeId.equals(flowNode.getId());
    }

    /**
     * 是否业务流程模型
     *
     * @param bpmnModel
     * @return
     */
    public static boolean isBizFlow(BpmnModel bpmnModel) {
        // A null model is not BizFlow. The check compares the main process type with the BizFlow
        // enum name.
        return bpmnModel != null && ModelType.BizFlow.name().equals(bpmnModel.getMainProcess().getProcessType());
    }

    public static boolean isBizFlowExecution(ExecutionEntity executionEntity) {
        // Compares the execution's "processType" variable; when that variable is unset the answer
        // is false.
        return ModelType.BizFlow.name().equals(executionEntity.getVariable("processType"));
    }

    /**
     * 判断当前流程实体流程类型是否为审批流节点
     *
     * @param executionEntity
     * @return
     */
    public static boolean isAuditFlowExecution(ExecutionEntity executionEntity) {
        // Null-safe: a null execution is not an audit flow.
        return null == executionEntity ? false : ModelType.AuditFlow.name().equals(executionEntity.getVariable("processType"));
    }

    /**
     * 设置业务追溯编号
     *
     * @param commandContext
     * @param entityNumber
     * @param businessKey
     * @param variables
     * @param jobEntity
     */
    public static void setBizTraceNo(CommandContext commandContext, String entityNumber, String businessKey,
                                     Map<String, Object> variables, JobEntity jobEntity, boolean bizFlow) {
        // A trace number already present in the variables is kept. A new one is generated only for
        // BizFlow starts that have none, and it is written back into the variables. For a
        // non-BizFlow start with no variable the number stays null, and the job gets null.
        String bizTraceNo = null;
        boolean newable = true;
        if (variables != null) {
            bizTraceNo = (String) variables.get("biztraceno");
        }
        if (!bizFlow || !WfUtils.isEmpty(bizTraceNo)) {
            newable = false;
        } else {
            newable = true;
            bizTraceNo = WfUtils.getBizTraceNo(entityNumber, businessKey);
            if (variables != null) {
                variables.put("biztraceno", bizTraceNo);
            }
        }
        // 检查是否已经启动
        // 业务追溯点检查
        // 是否存在已经启动的主流程
        if (newable && WfUtils.isNotEmpty(bizTraceNo)) {
            // Only a newly generated number is checked. A BizFlow instance with the same number
            // that has not ended, meaning its endTime is null, makes the start fail with the
            // duplicate error.
            QFilter[] filters = {new QFilter("endTime", "is null", null), new QFilter("biztraceno", "=", bizTraceNo),
                    new QFilter("processtype", "=", ModelType.BizFlow.name())};
            long count = commandContext.getHistoricProcessInstanceEntityManager().countByFilter("id", filters, false);
            if (count > 0) {
                throw new WFException(WFErrorCode.bizTraceNoDuplicated(), entityNumber, businessKey, bizTraceNo);
            }
        }
        JobEntityManager jobMgr = commandContext.getJobEntityManager();
        // The job always gets the number. The source job is updated best-effort: a failure there
        // is only logged, and the main job is still updated afterwards.
        jobEntity.setBizTraceNo(bizTraceNo);
        try { // 给寻址job写bizTraceNo
            Long srJobId = jobEntity.getSrcJobId();
            JobEntity srcJob = null;
            if (WfUtils.isNotEmpty(srJobId) && (srcJob = jobMgr.findById(srJobId)) != null) {
                srcJob.setBizTraceNo(bizTraceNo);
                jobMgr.update(srcJob);
            }
        } catch (Exception e) {
            log.warn(String.format("给寻址job写bizTraceNo失败%s", WfUtils.getExceptionStacktrace(e)));
        }
        jobMgr.update(jobEntity);
    }

    /**
     * 添加批次配号
     *
     * @param execution
     * @return
     */
    public static void setExecutionBatchNumber(ExecutionEntity execution) {
        // Uses the first start item whose entity equals the execution's entity; break stops after
        // that match. When the entity number is null or no item matches, the batch number is left
        // unchanged.
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcDefId(execution.getProcessDefinitionId());
        List<StartItem> startItems = bpmnModel.getMainProcess().getStartItems();
        String entityNumber = execution.getEntityNumber();
        String businessKey = execution.getBusinessKey();
        for (StartItem startItem : startItems) {
            if (entityNumber == null || !entityNumber.equals(startItem.getEntitynumber())) {
                continue;
            }

            DynamicObject dynamicObject = WfUtils.findBusinessObject(businessKey, entityNumber);
            BusinessModelVariableScope bizScope = new BusinessModelVariableScope(dynamicObject);
            String batchNumber = BizFlowUtil.parseBatchNumberValue(bizScope, startItem.getBatchnumber());
            execution.setBatchNumber(batchNumber);
            log.debug(String.format("set %s batchNumber %s", execution.getId(), batchNumber));
            break;
        }
    }

    /**
     * A null flow can always close. Close rules apply only to BOTP target-bill relations. The bill
     * task is looked for first as the flow's source, then as the bill execution's node, then
     * through history. Its own close condition decides when it has one; otherwise the flow's task
     * close rule does.
     */
    public static boolean canCloseTask(VariableScope scope, SequenceFlow flow) {
        if (flow == null) {
            return true;
        }

        // 判断任务是否可以被关闭（在流出口）
        BillTask billTask = null;
        BillRelationshipModel conversionInfo = flow.getBillRelationshipModel();
        // 常规做法：通过出线录入的关闭规则
        if (BillConvertConstant.RELATIONTYPE_BOTPTARGETBILLS.equalsIgnoreCase(conversionInfo.getRelationType())) {
            if (flow.getSourceFlowElement() instanceof BillTask) {
                billTask = (BillTask) flow.getSourceFlowElement();
            }

            ExecutionEntity execution = null;
            // The scope is either a task, whose execution is used, or an execution itself.
            if (scope instanceof TaskEntity) {
                execution = ((TaskEntity) scope).getExecution();
            } else { // ExecutionEntity
                execution = (ExecutionEntity) scope;
            }

            // 如果出线的起点不是单据任务节点，则从单据执行实例或历史活动中找最近的单据任务节点
            if (billTask == null && execution != null && execution.getParent() != null) {
                ExecutionEntity billExecution = execution.getParent();
                // The model is resolved with the bill execution's definition, scheme and instance
                // ids.
                BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(billExecution.getProcessDefinitionId(),
                        billExecution.getSchemeId(), billExecution.getProcessInstanceId());
                FlowElement element = bpmnModel.getFlowElement(billExecution.getActivityId());
                if (element instanceof BillTask) {
                    billTask = (BillTask) element;
                } else {
                    // The history search uses the child execution's id, not the bill execution's.
                    String billTaskId = findClosestBillTaskId(execution.getId(), flow);
                    element = (billTaskId != null) ? bpmnModel.getFlowElement(billTaskId) : null;
                    if (element instanceof BillTask) {
                        billTask = (BillTask) element;
                    }
                }
            }

            // 如果是单据任务，且有单据关闭条件，则按单据关闭条件判断
            if (billTask != null) {
                BillCloseConfig billCloseConfig = billTask.getBillCloseConfig();
                if (billCloseConfig != null && billCloseConfig.getBillCloseCondition() != null) {
                    ConditionType.logItemName(billTask);
                    return isMeetBillCloseCondition(billTask, execution);
                }
            }
        }

        return BizFlowUtil.canCloseTask(scope, conversionInfo);
    }

    public static boolean canCloseTask(VariableScope scope, BillRelationshipModel conversionInfo) {
        // Only BOTP target-bill relations carry a close rule. If there is no rule the task may
        // close; otherwise the rule is evaluated against the scope. Other relation types always
        // allow closing.
        if (conversionInfo != null && BillConvertConstant.RELATIONTYPE_BOTPTARGETBILLS.equals(conversionInfo.getRelationType())) {
            ConditionalRuleEntity taskCloseRule = conversionInfo.getTaskCloseRule();
            if (taskCloseRule == null) {
                return true;
            } else {
                return ConditionUtil.hasTrueCondition(taskCloseRule, scope, "bizFlow-close-rule");
            }
        }
        return true;
    }

    public static boolean isMeetBillCloseCondition(BillTask billTask, ExecutionEntity executionEntity) {
        // Defaults to closable when there is no close condition. The evaluation key includes the
        // bill task id, for example "bizFlow-billCloseCondition-task1".
        boolean isMeetCloseCondition = true;
        BillCloseConfig billCloseConfig = billTask.getBillCloseConfig();
        if (billCloseConfig != null && billCloseConfig.getBillCloseCondition() != null) {
            String key = String.format("bizFlow-billCloseCondition-%s", billTask.getId());
            isMeetCloseCondition = ConditionUtil.hasTrueCondition(billCloseConfig.getBillCloseCondition(), executionEntity,
                    key);
        }
        return isMeetCloseCondition;
    }

    /**
     * 找到flow节点之前最近的单据活动
     *
     * @param executionId
     * @param flow
     * @return
     */
    public static String findClosestBillTaskId(Long executionId, SequenceFlow flow) {
        // 按步骤倒序查找执行实例的历史活动
        QFilter[] filters = {new QFilter("executionId", "=", executionId)};
        // History entries come newest first by step. Entries before the flow's own entry are
        // ignored; after it, the first BillTask entry is returned. For the list [flowX, n3
        // UserTask, n2 BillTask], searching with flowX gives n2. The result is null if the flow is
        // absent or no bill task follows it.
        String fields = String.format("%s, %s", "activityId", "activityType");
        List<HistoricActivityInstanceEntity> actInsts = Context.getCommandContext()
                .getHistoricActivityInstanceEntityManager().findByQueryFilters(filters, fields,
                        String.format("%s DESC", "step"));
        if (actInsts.isEmpty()) {
            return null;
        }

        boolean find = false;
        for (HistoricActivityInstanceEntity actInst : actInsts) {
            String actId = actInst.getActivityId();
            String actType = actInst.getActivityType();

            // 找到连线之后，第一个单据活动即为最近的单据活动
            if (find && "BillTask".equals(actType)) {
                return actId;
            }
            // 找到该连线
            if (actId.equals(flow.getId())) {
                find = true;
            }
        }
        return null;
    }

    /**
     * 删除待办信息
     *
     * @param commandContext
     * @param taskId
     */
    public static void deleteToDoMsg(CommandContext commandContext, Long taskId) {
        // An empty task id does nothing. The user ids come from the task's identity links, and
        // to-do deletion is called only when at least one link exists.
        if (WfUtils.isEmpty(taskId)) {
            return;
        }
        // 待办消息
        List<IdentityLinkEntity> identityLinks = commandContext.getIdentityLinkEntityManager()
                .findIdentityLinksByTaskId(taskId);
        List<Long> userIds = new ArrayList<Long>(identityLinks.size());
        for (IdentityLinkEntity iden : identityLinks) {
            userIds.add(iden.getUserId());
        }
        if (!userIds.isEmpty()) {
            commandContext.getMessageService().deleteToDo(taskId, userIds);
        }
    }

    /***
     * 结束执行实例的活动实例
     *
     * @param commandContext
     * @param executeExecution
     * @return
     */
    public static HistoricActivityInstanceEntity makeEndActInst(CommandContext commandContext,
                                                                ExecutionEntity executeExecution) {
        // Marks the ended activity as "cancel".
        return makeEndActInst(commandContext, executeExecution, "cancel");
    }

    public static HistoricActivityInstanceEntity makeEndActInst(CommandContext commandContext,
                                                                ExecutionEntity executeExecution, String executionType) {
        HistoricActivityInstanceEntityManager actinstMgr = commandContext.getHistoricActivityInstanceEntityManager();
        // Looks up the activity instance by the execution's current activity instance id. If
        // found, it stamps the end time as now; the duration is the end minus the create time, so
        // a create time of 1000 ms and an end of 6000 ms give 5000 ms. It then sets the type and
        // updates the row. It returns null when there is no such instance.
        HistoricActivityInstanceEntity currentActInst = actinstMgr.findById(executeExecution.getCurrentActInstId());
        if (currentActInst != null) {
            Date endTime = WfUtils.now();
            log.debug(String.format("结束活动实例%s", currentActInst.getId()));
            currentActInst.setEndTime(endTime);
            currentActInst.setDurationInMillis(endTime.getTime() - currentActInst.getCreateDate().getTime());
            ((HistoricActivityInstanceEntityImpl) currentActInst).calRealDuration();
            currentActInst.setExecutionType(executionType);
            actinstMgr.update(currentActInst);
        }
        return currentActInst;
    }

    /**
     * 结束任务
     *
     * @param execution
     * @param task
     */
    public static void closeUserTask(CommandContext commandContext, ExecutionEntity execution, TaskEntity task) {
        // Only BizFlow executions may close a user task this way; a null execution or any other
        // process type throws the cannot-close error with the task's bill number. The steps run in
        // order: delete the task with reason "billExcepAbort", remove the to-dos, end the activity
        // instance as "cancel", then deactivate the execution.
        if (execution != null && ModelType.BizFlow.name().equalsIgnoreCase(execution.getProcessType())) {
            Long taskId = task.getId();
            log.debug(String.format("删除任务%s和代办", taskId));
            commandContext.getTaskHelper().deleteTask(taskId, "billExcepAbort", false);
            // 待办消息
            deleteToDoMsg(commandContext, taskId);
            // 结束执行实例的活动实例
            makeEndActInst(commandContext, execution);
            // 设置执行实例为非活动
            execution.setActive(false);
        } else {
            throw new WFBizException(null, WFErrorCode.cannotCloseAuditFlowTask(), task.getBillNo());
        }
    }

    /**
     * 单据节点完结，不继续
     *
     * @param commandContext
     * @param execution
     * @param task
     */
    public static void completeBillTaskNotContinue(CommandContext commandContext, ExecutionEntity execution,
                                                   TaskEntity task) {
        // The task is hidden and a compensation-convert job is inserted and scheduled
        // asynchronously; the activity end is recorded on the task's execution. The child
        // executions are then deleted and the execution deactivated whether or not a task was
        // given, and no continue is planned.
        if (task != null) {
            task.setDisplay(false);
            // 新增补偿转换任务
            JobEntity job = commandContext.getJobManager().createCompensationConvertTaskJob(task, null);
            commandContext.getJobEntityManager().insert(job);
            commandContext.getJobManager().scheduleAsyncJob(job);
            commandContext.getHistoryManager().recordActivityEnd(task.getExecution(), null);
        }

        // 删除子执行实例
        commandContext.getExecutionEntityManager().deleteChildrenExecutions(execution.getId());
        execution.setActive(false);
    }

    /**
     * 获取启动信号事件名称
     *
     * @param processType
     * @param processNumber
     * @param entityNumber
     * @return
     */
    public static String getSignalEvent(String processType, String processNumber, String entityNumber) {
        // Produces the names written by addBizFlowSignalEventSubscriptions:
        // "processNumber.entityNumber" for BizFlow, and the bare process number otherwise, as used
        // by the event-start subscription.
        if (ModelType.BizFlow.name().equals(processType)) {
            return String.format("%s.%s", processNumber, entityNumber);
        }
        return processNumber;
    }

    /**
     * 删除业务流程关系数据
     *
     * @param commandContext
     * @param businessKey
     */
    public static void deleteBizRelationData(CommandContext commandContext, String businessKey) {
        // Removes circulate relations recorded for the bill, and conversion records in which the
        // bill is the target.
        commandContext.getCirculateRelationEntityManager()
                .deleteByFilters(new QFilter[]{new QFilter("businesskey", "=", businessKey)});
        commandContext.getExeConversionEntityManager()
                .deleteByFilters(new QFilter[]{new QFilter("tagbusinesskey", "=", businessKey)});
    }

    /**
     * 查找单据执行实例
     *
     * @param exec
     * @return
     */
    public static ExecutionEntity findBillExecution(ExecutionEntity exec) {
        // Starts at exec itself and walks up the parent chain, returning the first execution
        // flagged as a bill execution, or null when none is found.
        while (exec != null) {
            if (exec.isBillExecution())
                return exec;
            exec = exec.getParent();
        }
        return null;
    }
}
