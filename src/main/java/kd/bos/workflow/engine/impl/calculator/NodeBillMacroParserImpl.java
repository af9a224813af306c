/*
 * Collects the business keys of the bills handled at a given node; the macro is the node id
 * followed by "Bill". It returns them joined with commas, or "" when none qualify. parseMacro
 * reads the node's historic activity instances and keeps those whose entity number equals the
 * entity configured on the node. When the transient target node's onlySrcBill setting resolves to
 * true, it keeps only keys that appear among the source bills of the current bill.
 * getTargetEntityNumber supplies the configured entity, and getSourceBills queries the
 * bill-tracking service for the source bills.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFEngineException;

/**
 * <p>
 * 对应的单据主键列表。
 * </p>
 * <p>
 * <!N2>Bill
 * </p>
 */
public class NodeBillMacroParserImpl extends DefaultMacroParserImpl implements MacroParser {

    protected Log logger = LogFactory.getLog(getClass().getName());

    public NodeBillMacroParserImpl(String macro) {
        super(macro);
    }

    @Override
    public Object parseMacro(ExecutionEntity execution) {
        String activityId = macro.substring(0, macro.length() - "Bill".length());

		Long procinstId = execution.getProcessInstanceId();
		// Both transient variables are keyed per current activity, e.g. activity "UserTask3" reads
		// "UserTask3." followed by the EXPECTENTITYNUMBER constant.
		String vEntityNumberName = String.format("%s.%s", execution.getActivityId(), VariableConstants.EXPECTENTITYNUMBER);
		String targetEntityNumber = (String) execution.getTransientVariable(vEntityNumberName);
		String targetNodeId = (String) execution.getTransientVariable("targetNode");

        List<HistoricActivityInstanceEntity> actInsts = Context.getCommandContext()
            .getHistoricActivityInstanceEntityManager().findByActivityId(execution.getProcessInstanceId(),
                activityId);
        // No instance of the node in this process instance means there is nothing to collect.
        if (actInsts.isEmpty()) {
            return "";
        }

	    FlowElement node = ProcessDefinitionUtil.getFlowElement(execution.getProcessDefinitionId(), procinstId, activityId);
		FlowElement target = ProcessDefinitionUtil.getFlowElement(execution.getProcessDefinitionId(), procinstId, targetNodeId);
		// Throws WFEngineException when the node type carries no entity, so the macro fails rather
		// than returning "".
		String ten = getTargetEntityNumber(node);

		// Stays false when no target node is found, so every matching key is kept without querying
		// source bills.
		boolean onlySrcBill = false;
		if (target!=null) {
			Object customPropValue = target.getCustomPropValue("onlySrcBill");
			if (customPropValue == null) {
				customPropValue = WfConfigurationUtil.getConfigCenterVal("onlySrcBill");
			}
			// -取节点设置
			// -取不到，取配置中心配置的
			// -再取不到，默认只取源单
			onlySrcBill = customPropValue == null || "true".equalsIgnoreCase(String.valueOf(customPropValue));
		}
		logger.debug(String.format("targetElement:%s/%s/%s,targetNodeId:%s,onlySrcBill:%s",
				targetEntityNumber, ten, execution.getEntityNumber(),
				targetNodeId, onlySrcBill));

		// Source bills are queried only when filtering needs them.
		Set<String> srchjjs = onlySrcBill ? getSourceBills(execution) :new HashSet<>();
		List<Object> pks = new ArrayList<>(actInsts.size());
		for (HistoricActivityInstanceEntity i : actInsts) {
			// 取单据主键
			String bk = i.getBusinessKey();

			if (!ten.equals(i.getEntityNumber())) {
				continue;
			}

			// This condition does not depend on the instance, so when the transient expected
			// entity differs from the node's entity no key is added and the result is "".
			if (WfUtils.isEmpty(targetEntityNumber) || targetEntityNumber.equals(ten)) {
				// 如果只取源单
				if (onlySrcBill) {
					if (srchjjs.contains(bk)) {
						pks.add(bk);
					}
				} else {
					// 获取所有
					pks.add(bk);
				}
			}
        }
        if (!pks.isEmpty()) {
            logger.debug("ret" + WfUtils.listToString(pks, ","));
            // For example, two matching instances with keys 101 and 102 give "101,102".
            return WfUtils.listToString(pks, ",");
        }

        return "";
    }

    /**
     * Builds the query key list from the current bill's business key plus the keys in the
     * per-activity SRCPKS transient variable (a JSON string array), skipping duplicates; e.g.
     * business key 100 and ["200","100"] give [100, 200]. The business key and every listed key
     * must parse as a Long, or NumberFormatException is thrown.
     */
    private Set<String> getSourceBills(ExecutionEntity execution) {
        String vSrcPksname = String.format("%s.%s", execution.getActivityId(), VariableConstants.SRCPKS);
        String srcPks = (String) execution.getTransientVariable(vSrcPksname);

        List<Long> queryPks = new ArrayList<>(16);
        queryPks.add(Long.valueOf(execution.getBusinessKey()));
        if (WfUtils.isNotEmpty(srcPks)) {
            List<String> srcPkList = SerializationUtils.fromJsonString(srcPks, List.class);
            for (String i : srcPkList) {
                Long li = Long.valueOf(i);
                if (!queryPks.contains(li)) {
                    queryPks.add(li);
                }
            }
        }

        logger.debug("queryPks" + WfUtils.listToString(queryPks, ","));

        Set<String> srchjjs = new HashSet<>();
        // Only the value sets of the returned map are used. Every source key across all entries is
        // merged into one set of strings so it can be compared with historic business keys.
        Map<String, HashSet<Long>> srcs = BFTrackerServiceHelper.findSourceBills(
                execution.getEntityNumber(), queryPks.toArray(new Long[0]));
        for (Map.Entry<String, HashSet<Long>> entry : srcs.entrySet()) {
            for (Long pk : entry.getValue()) {
                srchjjs.add(String.valueOf(pk));
            }
        }
        logger.debug("srchjjs" + WfUtils.listToString(srchjjs, ","));

        return srchjjs;
    }

	/**
	 * Reads the entity number directly from a UserTask or CallActivity, and maps an AutoTask's
	 * entity id to a number through MetadataDao. Any other element type, or a null number, raises
	 * WFEngineException naming the node id.
	 */
	private String getTargetEntityNumber(FlowElement node) {
		String ten = null;
		if (node instanceof UserTask) {
			ten = ((UserTask) node).getEntityNumber();
		} else if (node instanceof AutoTask) {
			String entityId = ((AutoTask) node).getEntityId();
			ten = MetadataDao.getNumberById(entityId);
		} else if (node instanceof CallActivity) {
			ten = ((CallActivity) node).getEntityNumber();
		}
		if (ten == null) {
			throw new  WFEngineException(String.format(
					ResManager.loadKDString("节点%s未设置实体。", "NodeBillMacroParserImpl_1",
							"bos-wf-engine", new Object[0]), node.getId()));
		}
		return ten;
	}
}
