/*
 * Handles events for settlement records. It takes the entity number and business keys from the
 * context's JSON, or from an EntityEvent when no JSON object is parsed, and continues only for
 * "ap_settlerecord". When an enabled business-flow process config exists for "ap_finapbill", it
 * loads the records and collects their mainbillid values for tryCloseBizFlow. It also groups their
 * "cas_paybill" entry sources by mainbillid for tryMountTargetBySrcBill. Failures of these two
 * service calls are only logged; any other exception is logged and rethrown.
 */
package kd.bos.bec.engine.servicehanler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.pojo.BusinessObject;
import kd.bos.bec.model.EntityEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.service.impl.WorkflowServiceImpl;

/**
 * 尝试关闭结算记录对应的业务流，并按付款单挂载目标单据
 *
 */
public class TryCloseBizFlowEventHandler extends AbstractEventServiceJobHandler {

    /**
     * Job type key returned by getType.
     */
    public static final String TYPE = "tryCloseBizFlow";

    /**
     * Entity number of the settlement record and the header fields that are loaded from it.
     */
    private static final String APSETTLERECORD = "ap_settlerecord";
    private static final String MAINBILLID = "mainbillid";
    private static final String BILLENTITY = "billentity";

    @Override
    public String getType() {

        return TYPE;
    }

    @Override
    public String getName() {

        return "try Close BizFlow";
    }

    @Override
    public void execute(EvtJobEntity job, String configuration, ExecutionEntity execution,
                        CommandContext commandContext) {

        EventDispatchContext edContext = null;
        try {
            edContext = restoreEventContext(configuration);
            WorkflowServiceImpl service = (WorkflowServiceImpl) ServiceFactory.getService(WorkflowService.class);

            String json = edContext.getJson();
            JSONObject jsonParam = JSON.parseObject(json);
            List<String> businessKeys = new ArrayList<>(4);

            String entityNumber = null;
            if (jsonParam != null) {
                // remove reads each field and takes it out of the parsed object; the JSON path
                // yields exactly one business key.
                entityNumber = (String) jsonParam.remove("entityNumber");
                String businessKey = (String) jsonParam.remove("businessKey");
                businessKeys.add(businessKey);
            } else if (edContext.getEvent() instanceof EntityEvent) {
                EntityEvent entityEvent = (EntityEvent) edContext.getEvent();
                entityNumber = entityEvent.getEntityNumber();
                businessKeys = entityEvent.getBusinesskeys();
            }

            // Nothing to do when either the entity number or the keys are missing.
            if (WfUtils.isEmpty(entityNumber) || WfUtils.isEmptyForCollection(businessKeys)) {
                return;
            }

            // Only settlement records go on; other entities return silently.
            if (!APSETTLERECORD.equalsIgnoreCase(entityNumber)
                    || !WfUtils.isNotEmptyForCollection(businessKeys)) {
                return;
            }
            // Work is done only when wf_processconfig holds an enabled BizFlow config for
            // "ap_finapbill".
            QFilter[] qFilters = {new QFilter("entitynumber", "=", "ap_finapbill"),
                    new QFilter("enable", "=", Boolean.TRUE),
                    new QFilter("processtype", "=", ModelType.BizFlow.name())};
            if (QueryServiceHelper.exists("wf_processconfig", qFilters)) {

                List<Long> ids = new ArrayList<>(businessKeys.size());
                for (String key : businessKeys) {
                    // A non-numeric key throws NumberFormatException, which the outer catch logs
                    // and rethrows.
                    ids.add(Long.parseLong(key));
                }
                // Loads the main bill id and bill entity, plus each entry's source bill id and
                // entity.
                DynamicObject[] apBills = BusinessDataServiceHelper.load(entityNumber,
                        String.format("%s,%s,%s,%s", MAINBILLID, BILLENTITY, "entry.billid", "entry.e_billentity"),
                        new QFilter[]{new QFilter("id", "in", ids)});

                if (apBills != null && apBills.length > 0) {
                    List<String> apBillBo = new ArrayList<>(apBills.length);
                    Map<String, List<BusinessObject>> casbills = new HashMap<>();

                    for (DynamicObject dyn : apBills) {
                        // Each loaded record's mainbillid is queued for closing, even when it has
                        // no entries.
                        String apBillId = dyn.getString(MAINBILLID);
                        apBillBo.add(apBillId);
                        DynamicObjectCollection cols = dyn.getDynamicObjectCollection("entry");

                        if (cols == null || cols.isEmpty()) {
                            continue;
                        }

                        for (DynamicObject col : cols) {
                            Long srcBillId = col.getLong("billid");
                            String srcEntity = col.getString("e_billentity");

                            // 只关注付款单
                            if (!"cas_paybill".equalsIgnoreCase(srcEntity)) {
                                continue;
                            }

                            // Get-or-create per mainbillid. Example: entries cas_paybill 11 and 12
                            // under mainbillid "5" give {"5":[cas_paybill/11, cas_paybill/12]}.
                            List<BusinessObject> allEntry = casbills.get(apBillId);

                            if (allEntry == null) {
                                allEntry = new ArrayList<>();
                            }

                            allEntry.add(new BusinessObject(srcEntity,
                                    WfUtils.isEmpty(srcBillId) ? "" : String.valueOf(srcBillId)));
                            casbills.put(apBillId, allEntry);
                        }
                    }

                    // Closing runs before mounting, and each call has its own catch, so a failed
                    // close does not stop the mount.
                    if (WfUtils.isNotEmptyForCollection(apBillBo)) {
                        try {
                            service.tryCloseBizFlow(apBillBo);
                        } catch (Exception e) {
                            logger.info(String.format("tryCloseBizFlow error for [%s],error is [%s]",
                                    WfUtils.listToString(apBillBo, ","), WfUtils.getExceptionStacktrace(e)));
                        }
                    }
                    if (WfUtils.isNotEmptyForMap(casbills)) {
                        try {
                            service.tryMountTargetBySrcBill(casbills);
                        } catch (Exception e) {
                            logger.info(String.format("addToCirculateRelationBySrcBill error for [%s],error is [%s]",
                                    WfUtils.mapToString(casbills), WfUtils.getExceptionStacktrace(e)));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Errors outside the two guarded service calls are logged and propagate to the job
            // runner.
            log.info(WfUtils.getExceptionStacktrace(e));
            throw e;
        }

    }

}
