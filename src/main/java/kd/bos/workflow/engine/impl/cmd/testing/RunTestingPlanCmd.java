/*
 * Runs a workflow testing plan: it loads the plan and its test case, picks the configuration
 * scheme to run against, then submits a business bill and starts a process instance on that
 * scheme. The scheme's exported process resource is re-imported when republish is requested or
 * when the plan's original scheme no longer exists. After a re-import, or when delay is set, the
 * submit-and-start step goes to a close listener. That listener runs it in a new transaction once
 * the current command context has closed. Otherwise the step runs inline. The plan record then
 * gets the new business key, bill number, scheme name and running state, after the bill and
 * runtime data of the previous run are removed.
 */
package kd.bos.workflow.engine.impl.cmd.testing;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.deploy.ExportScheme;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.GetProcInstIdByBusinessKeyCMD;
import kd.bos.workflow.engine.impl.cmd.execution.DeleteAllRuntimeDatasByProcessInstanceIdCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.CommandContextCloseListener;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingCaseEntity;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPathEntity;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPlanEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.service.WfTraceType;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 启动测试计划
 */
public class RunTestingPlanCmd implements Command<Void>, Serializable {

    private static final long serialVersionUID = 2051604285325559299L;

    /**
     * Property key of the bill number, read from and written to the bill object.
     */
    private static final String BILLNO = "billno";

    private Log log = LogFactory.getLog(this.getClass());

    private Long testingPlanId;

    /**
     * When true, the case's process resource is re-imported before every run, even if a scheme
     * mapping already exists.
     */
    private boolean republish;

    /**
     * When true, submission is deferred to the close listener even without a re-import.
     */
    private boolean delay;

    /**
     * Source of the random suffix added to regenerated bill numbers.
     */
    private Random random;

    /**
     * This constructor leaves delay false.
     */
    public RunTestingPlanCmd(Long testingPlanId, boolean republish) {
        this.testingPlanId = testingPlanId;
        this.republish = republish;
        this.random = new SecureRandom();
    }

    public RunTestingPlanCmd(Long testingPlanId, boolean republish, boolean delay) {
	    this(testingPlanId, republish);
	    this.delay = delay;
    }

    @Override
    public Void execute(final CommandContext commandContext) {

        TestingPlanEntity testPlan = commandContext.getTestingPlanEntityManager().findById(testingPlanId);

        // A plan already in "running" state is rejected before any bill or process is created.
        if ("running".equals(testPlan.getState())) {
            throw new KDBizException(ResManager.loadKDString("当前测试计划正在运行中，不能重复运行。",
                    "RunTestingPlanCmd_1", "bos-wf-engine", new Object[0]));
        }

        try {
            // 根据测试计划创建业务单据并发起流程
            WfTraceType.getOrCreate().setTesting(true);

            runTestingPlan(testPlan, commandContext);
        } catch (Exception e) {
            // Every exception is rewrapped with the plan number, id and original message,
            // including the KDBizException thrown when bill submission fails.
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "测试计划%1$s“%2$s”启动失败，原因：%3$s。",
                    "RunTestingPlanCmd_2", "bos-wf-engine", new Object[0]), testPlan.getNumber(), testPlan.getId(), e.getMessage()));
        } finally {
            WfTraceType.getOrCreate().setTesting(false);
        }

        return null;
    }

    /**
     * Scheme choice, traced with a case mapping of {"100":200} and an original scheme id of 100:
     * republish re-imports the resource and then maps 100 to the new id. An existing mapping maps
     * 100 to 200 without importing. With no mapping, 100 is reused if it still exists, and
     * otherwise the resource is re-imported.
     */
    private void runTestingPlan(TestingPlanEntity testPlan, CommandContext commandContext) {
        TestingCaseEntity testCase = commandContext.getTestingCaseEntityManager().findById(testPlan.getCaseId());
        Long oriSchemeId = testPlan.getSchemeId();
        Long newSchemeId = null;
        boolean republished = false;
        if (this.republish) {
            newSchemeId = getRepublishedSchemeId(commandContext, testCase, oriSchemeId);
            republished = true;
        } else if (WfUtils.isNotEmpty(testCase.getSchemeMapJson())) {
            newSchemeId = getNewSchemeId(testCase.getSchemeMapJson(), oriSchemeId);
        } else {
            boolean exist = commandContext.getDynamicConfigSchemeEntityManager().exist(oriSchemeId);
            if (exist) {
                newSchemeId = oriSchemeId;
            } else {
                newSchemeId = getRepublishedSchemeId(commandContext, testCase, oriSchemeId);
                republished = true;
            }
        }

        // Prefers the process definition created by the latest import over the case's original
        // definition.
        Long procDefId = WfUtils.isNotEmpty(testCase.getNewProcdefId())
                ? testCase.getNewProcdefId()
                : testCase.getProcDefId();
        // The deferred path runs after this context closes, in its own transaction, so submission
        // comes after the import and case update are done.
        if (republished || this.delay) {
            commandContext.addCloseListener(new TestingPlanRepublishedProcessListener(testPlan, procDefId, newSchemeId));
        } else {
            submitBillAndUpdateTestingPlan(commandContext, testPlan, procDefId, newSchemeId);
        }
    }

    /**
     * The order matters: the bill is submitted first because its primary key becomes the process
     * business key, and the plan is updated last with both results.
     */
    private void submitBillAndUpdateTestingPlan(final CommandContext commandContext, TestingPlanEntity testPlan, Long procDefId, Long newSchemeId) {
        BillInfo bill = submitBill(commandContext, testPlan.getEntityNumber(), testPlan, newSchemeId);

        ProcessDefinitionEntity procDef = commandContext.getProcessDefinitionEntityManager().findById(procDefId);
        startProcessInstance(bill.getBusinessKey(), testPlan.getStarterId(), newSchemeId, procDef.getKey(), procDef.getVersion());

        updateTestingPlan(commandContext, testPlan, bill, newSchemeId, procDef);
    }

    /**
     * Importing overwrites the case's scheme mapping and new definition id, so the lookup below
     * reads the fresh mapping.
     */
    private Long getRepublishedSchemeId(final CommandContext commandContext, TestingCaseEntity testCase,
            Long oriSchemeId) {
        log.debug(String.format("重新导入方案... 测试计划ID：%s", this.testingPlanId));
        importSchemeAndUpdateTestcase(commandContext, testCase);
        return getNewSchemeId(testCase.getSchemeMapJson(), oriSchemeId);
    }

    /**
     * Mapping keys are original scheme ids as strings and values are the imported ids, as written
     * by importSchemeAndUpdateTestcase.
     */
    private Long getNewSchemeId(String schemeMapJson, Long oriSchemeId) {
        JSONObject schemeIdMap = JSONObject.parseObject(schemeMapJson);
        return schemeIdMap.getLong(String.valueOf(oriSchemeId));
    }

    /**
     * cleanOldBillInfo must run before setNewBusinesskey because it reads the previous run's
     * business key from the plan.
     */
    private void updateTestingPlan(final CommandContext commandContext, TestingPlanEntity testPlan, BillInfo bill, Long schemeId, ProcessDefinitionEntity procDef) {
        testPlan.setNewSchemeId(schemeId);
        cleanOldBillInfo(commandContext, testPlan);
        testPlan.setNewBusinesskey(bill.getBusinessKey());
        testPlan.setBillNo(bill.getBillNo());
        ILocaleString schemeName = getSchemeName(testPlan, procDef);
        testPlan.setSchemeName(schemeName);
        testPlan.setResultInfo(null);
        testPlan.setErrorInfo(null);
        testPlan.setState("running");
        testPlan.setStartTime(WfUtils.now());
        testPlan.setEndTime(null);
        commandContext.getTestingPlanEntityManager().update(testPlan);
    }

    /**
     * Rewrites each locale's name in place to "key/version/last segment" of the new definition.
     * With key "P2" and version "3", the name "P1/1.0/Default" becomes "P2/3/Default". The greedy
     * regex keeps only the text after the last slash. A name with fewer than two slashes is not
     * matched and is used whole, so "Default" also becomes "P2/3/Default".
     */
    private ILocaleString getSchemeName(TestingPlanEntity testPlan, ProcessDefinitionEntity procDef) {
        ILocaleString schemeName = testPlan.getSchemeName();
        for (String key : schemeName.keySet()) {
            String name = schemeName.get(key);
            if (WfUtils.isNotEmpty(name)) {
                String schemeNameRep = name.replaceFirst(".+/.+/(.+)", "$1");
                String newSchemeName = String.format("%s/%s/%s", procDef.getKey(), procDef.getVersion(), schemeNameRep);
                schemeName.setItem(key, newSchemeName);
            }
        }
        return schemeName;
    }


    /**
     * The business key, initiator, scheme id and testing plan id are passed as process variables.
     * The instance is started by definition key and version rather than by id.
     */
    private void startProcessInstance(String businessKey, Long initiator, Long schemeId, String procKey, String procVersion) {
        Map<String, Object> variables = new HashMap<>();
        variables.put("_businessKey_", businessKey);
        variables.put("_initiator_", String.valueOf(initiator));
        variables.put("SCHEMEID", schemeId);
        variables.put("testingPlanId", this.testingPlanId);

        log.debug(String.format("测试计划启动流程：Key-Version：%s-%s  Param：%s", procKey, procVersion, variables));
        WorkflowService service = ServiceFactory.getService(WorkflowService.class);
        service.startProcessInstanceByKeyAndVersion(procKey, procVersion, businessKey, variables);
    }

    /**
     * 导入方案并更新测试用例
     */
    private void importSchemeAndUpdateTestcase(final CommandContext commandContext, TestingCaseEntity testCase) {

        // Collection primary keys are ignored while deserializing the exported scheme, so the
        // imported collections get new keys.
        DcxmlSerializer serializer = new DcxmlSerializer(ExportScheme.getDCBinder());
        serializer.setColloctionIgnorePKValue(true);
        ExportScheme exportScheme = (ExportScheme)serializer.deserializeFromString(testCase.getProcessResource(), null);
        boolean clearAllSchemes = false;
        // The import is told not to clear existing schemes. It returns the new definition id under
        // "newProcDefId" and the created schemes under "configSchemeEntities".
        Map<String, Object> newProcDefIdAndSchemes =
                Context.getProcessEngineConfiguration().getRepositoryService().importScheme(exportScheme, clearAllSchemes);
        Long newProcDefId = (Long)newProcDefIdAndSchemes.get("newProcDefId");
        testCase.setNewProcdefId(newProcDefId);

        JSONObject schemeIdMap = new JSONObject();
        List<DynamicConfigSchemeEntity> schemes =
                (List<DynamicConfigSchemeEntity>)newProcDefIdAndSchemes.get("configSchemeEntities");
        for (DynamicConfigSchemeEntity scheme : schemes) {
            // Each created scheme is indexed by the id it had before export, which is the form
            // that getNewSchemeId looks up.
            schemeIdMap.put(String.valueOf(scheme.getOldSchemeId()), scheme.getId());
        }

        testCase.setSchemeMapJson(JSONObject.toJSONString(schemeIdMap));
        commandContext.getTestingCaseEntityManager().update(testCase);
    }

    /**
     * 使用单据的服务方法提交单据
     */
    private BillInfo submitBill(final CommandContext commandContext, String entityNumber, TestingPlanEntity testPlan, Long newSchemeId) {

        // 找不到的话就用 testPlan 中保存的单据数据反序列化
        DynamicObject billObj = WfUtils.findBusinessObject(testPlan.getBusinesskey(), entityNumber);
        // When the original bill can no longer be found, it is rebuilt from the JSON snapshot
        // stored on the plan.
        if (null == billObj) {
            String billJson = testPlan.getBillJson();
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            billObj = (DynamicObject)DataEntitySerializer.deSerializerFromString(billJson, entityType);
        }

        String billno = null;
        OperationResult ret = null;
        // These option variables mark the operation as workflow-driven and ask it to skip right
        // checks, interaction and warnings, so that submission is not held up by prompts.
        OperateOption options = OperateOption.create();
        options.setVariableValue("WF", "TRUE");
        options.setVariableValue("ishasright", String.valueOf(true));
        options.setVariableValue("isStrict", String.valueOf(false));
        options.setVariableValue("ignoreinteraction", String.valueOf(true));
        options.setVariableValue("ignorewarn", String.valueOf(true));

        // The original bill is submitted itself only on a first run (no new business key yet)
        // while its status is "A". Otherwise a copy with a fresh number is submitted.
        if (WfUtils.isEmptyString(testPlan.getNewBusinesskey()) && "A".equals(billObj.get("billstatus"))) {
            // 单据状态为A时直接提交原单据
            billno = (String)billObj.get(BILLNO);
            ret = doSubmitOperate(entityNumber, billObj, options, newSchemeId);
        }
        else {
            // Only entities that have a bill number property get a regenerated number. For other
            // entities billno stays null in the returned BillInfo.
            if (billObj.getDynamicObjectType().getProperty(BILLNO) != null) {
                // 重新生成单据号（增加随机数以防单据编号重复）
                String currentDate = new SimpleDateFormat("MMdd").format(new Date());
                // The suffix ranges from 0 to 99999 without padding. The entity number is cut to
                // its first 19 characters. For entity "ab_orderbill" and suffix 42, the number is
                // "ab_orderbill-" followed by the month and day as four digits, then "-42".
                Integer suffix = random.nextInt(100000);
                String entityNumberPre = entityNumber;
                if (entityNumberPre.length() > 19) {
                    entityNumberPre = entityNumberPre.substring(0, 19);
                }
                billno = String.format("%s-%s-%s", entityNumberPre, currentDate, suffix.toString());
                billObj.set(BILLNO, billno);
                billObj.set("billstatus", "A");
            }

            //新增或克隆到新的动态对象
            DynamicObject newBill = (DynamicObject)OrmUtils.clone(billObj, false, true);

            // The new bill is a clone of the source bill, submitted so that the source record
            // stays as it is.
            log.debug(String.format("测试计划提交单据：%s %s", entityNumber, billno));

            // 开始提交
            ret = doSubmitOperate(entityNumber, newBill, options, newSchemeId);
        }

        // 处理失败信息
        if (null != ret && ret.isSuccess()) {
            // The first successful primary key becomes the business key used to start the process.
            return new BillInfo(String.valueOf(ret.getSuccessPkIds().get(0)), billno);
        }
        else {
            // The error text takes the form "message[error1 error2 ]". The brackets and validation
            // errors are added only when a result exists.
            StringBuilder sb = new StringBuilder();
            if (null != ret) {
                if (WfUtils.isNotEmpty(ret.getMessage())) {
                    sb.append(ret.getMessage()).append("[");
                }

                List<ValidateResult> validateResults = ret.getValidateResult().getValidateErrors();
                if (null != validateResults && !validateResults.isEmpty()) {
                    for (ValidateResult vr : validateResults) {
                        List<OperateErrorInfo> errorInfos = vr.getAllErrorInfo();
                        if (null != errorInfos && !errorInfos.isEmpty()) {
                            for (OperateErrorInfo oei : errorInfos) {
                                sb.append(oei.getMessage()).append(" ");
                            }
                        }
                    }
                }

                sb.append("]");
            }

            throw new KDBizException(sb.toString());
        }

    }

    // 执行单据操作
    private OperationResult doSubmitOperate(String entityNumber, DynamicObject bizObj, OperateOption options, Long schemeId) {

        // 获取提交操作名称
        String optNumber = "";
        // The operation number is taken from the scheme's BPMN model. The code looks at the nodes
        // just before the first end event and uses the first decision option of the first user
        // task that has any. If no such task is found, it falls back to "submit".
        WorkflowService service = ServiceFactory.getService(WorkflowService.class);
        BpmnModel bpmnModel = service.getManagementService().getDynamicConfigSchemeBpmnModel(schemeId);
        List<EndEvent> endEventList = bpmnModel.getMainProcess().findFlowElementsOfType(EndEvent.class);
        // Only the first end event of the main process is examined.
        EndEvent endEvent = endEventList.get(0);
        List<FlowElement> allNodes = bpmnModel.getPreviousNodes(endEvent.getId());
        if (null != allNodes && !allNodes.isEmpty()) {
            for (FlowElement element : allNodes) {
                if (null != element && "UserTask".equals(element.getType())) {
                    if (null != element.getDecisionOptions() && !element.getDecisionOptions().isEmpty()) {
                        DecisionOption dOption = element.getDecisionOptions().get(0);
                        optNumber = dOption.getNumber();
                        break;
                    }
                }
            }
        }
        if (WfUtils.isEmptyString(optNumber)) {
            optNumber = "submit";
        }

        // 执行提交
        OperationResult ret = OperationServiceHelper.executeOperate(optNumber,
                entityNumber, new DynamicObject[] {bizObj}, options);

        return ret;
    }

    /**
     * Only the first UserTask with a non-empty modify expression is read, and the loop stops there
     * even if that expression is unusable. The text "{amount==100}" gives {"amount":"100"} and
     * "{flag}" gives {"flag":""}. For "{a==b==c}" only "a" and "b" are used. An expression without
     * surrounding braces gives an empty map.
     */
    private Map<String, String> getFirstModifyExp(List<TestingPathEntity> pathList) {
        Map<String, String> retMap = new HashMap<>();
        if (null != pathList && !pathList.isEmpty()) {
            for (TestingPathEntity item : pathList) {
                if ("UserTask".equals(item.getActivityType()) && WfUtils.isNotEmpty(item.getModifyExp())) {
                    String expStr = item.getModifyExp().trim();
                    if (expStr.length() > 1 && expStr.startsWith("{") && expStr.endsWith("}")) {
                        expStr = expStr.substring(1, expStr.length() - 1);
                        String[] kvSet = expStr.split("==");
                        if (kvSet.length >= 1) {
                            String key = kvSet[0];
                            String value = (kvSet.length > 1) ? kvSet[1] : "";
                            retMap.put(key, value);
                        }
                    }
                    break;
                }
            }
        }

        return retMap;
    }


    /**
     * 清理老单据流程信息
     */
    private void cleanOldBillInfo(CommandContext commandContext, TestingPlanEntity testPlan) {

        // The key stored by the previous run is cleaned up only when it differs from the original
        // bill's key, so the original bill is never deleted here.
        String oldBusinessKey = testPlan.getNewBusinesskey();
        if (WfUtils.isNotEmptyString(oldBusinessKey) && !oldBusinessKey.equals(testPlan.getBusinesskey())) {
            // Runtime data of the previous run's process instance is removed before its bill is
            // deleted.
            Long procInstId = new GetProcInstIdByBusinessKeyCMD(oldBusinessKey).execute(commandContext);
            if (null != procInstId) {
                new DeleteAllRuntimeDatasByProcessInstanceIdCmd(procInstId).execute(commandContext);
            }

            // 删除旧的单据信息
            MainEntityType type = EntityMetadataCache.getDataEntityType(testPlan.getEntityNumber());
            DeleteServiceHelper.delete(type, new Object[] { oldBusinessKey });
        }
    }


    /**
     * Pairs the submitted bill's primary key with its bill number. The number is null when the
     * entity has no bill number property.
     */
    static class BillInfo {

        private String businessKey;
        private String billNo;

        public BillInfo(String businessKey, String billNo) {
            this.businessKey = businessKey;
            this.billNo = billNo;
        }

        public String getBusinessKey() {
            return businessKey;
        }

        public void setBusinessKey(String businessKey) {
            this.businessKey = businessKey;
        }

        public String getBillNo() {
            return billNo;
        }

        public void setBillNo(String billNo) {
            this.billNo = billNo;
        }
    }




    /**
     * 命令上下文关闭后在新事务中提交单据并发起流程实例的监听器
     */
    class TestingPlanRepublishedProcessListener implements CommandContextCloseListener {

        /**
         * The plan, definition id and scheme id are captured when the listener is created and are
         * used later, after the creating context has closed.
         */
        private TestingPlanEntity testPlan;

        private Long procDefId;

        private Long newSchemeId;

        public TestingPlanRepublishedProcessListener(TestingPlanEntity testPlan, Long procDefId, Long newSchemeId) {
            this.testPlan = testPlan;
            this.procDefId = procDefId;
            this.newSchemeId = newSchemeId;
        }

        @Override
        public void closing(CommandContext commandContext) {
        }

        @Override
        public void afterSessionsFlush(CommandContext commandContext) {
        }

        /**
         * Opens a new transaction through the engine's command executor and runs the same
         * submit-and-update step as the inline path.
         */
        @Override
        public void closed(CommandContext commandContext) {

            CommandExecutor commandExecutor = commandContext.getProcessEngineConfiguration().getCommandExecutor();
            CommandConfig commandConfig = commandExecutor.getDefaultConfig().transactionRequiresNew();
            commandExecutor.execute(commandConfig, new Command<Void>() {
                @Override
                public Void execute(CommandContext commandContext) {
                    submitBillAndUpdateTestingPlan(commandContext, testPlan, procDefId, newSchemeId);
                    return null;
                }
            });
        }

        @Override
        public void closeFailure(CommandContext commandContext) {
        }
    }

}
