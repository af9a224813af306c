package kd.bos.workflow.engine.impl.flowchart.cmd;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.precomputation.FullViewFlowcharCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;
import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;

import org.dom4j.Node;

public class GetPreComputerViewFlowchatDataCmd extends GetBizViewFlowchatDataCmd {

    private static Log log = LogFactory.getLog(GetPreComputerViewFlowchatDataCmd.class);
    private Boolean isPreComputator;
    private Boolean isImmediate;

    public GetPreComputerViewFlowchatDataCmd(Boolean isPreComputator, Boolean isImmediate,
                                             HistoricProcessInstanceEntity hisProcInst) {
        super(hisProcInst, false);
        this.isPreComputator = isPreComputator;
        this.isImmediate = isImmediate;
    }

    protected void initContext() {
        super.initContext();
        if (isPreComputator) {
            Long procInstId = context.getProcInstId(); 
            IPreComputorRecord precomputationProcess = new FullViewFlowcharCmd(procInstId, isImmediate).execute(Context.getCommandContext());
            initPrecomputationContext(precomputationProcess);
        }
    }

    protected void initPrecomputationContext(IPreComputorRecord record) {

        CommentEntity comment = null;
        List<IPreComputorRecordItem> data = record.getPcrData();
        for (IPreComputorRecordItem node : data) {
            Boolean isnormal = node.getIsNormal();
            String nodeId = node.getNodeId();
            String nodeType = node.getNodeType();
            String status = node.getStatus();
            String errType = node.getErrType();
            LocaleString assignee = new LocaleString();

			String lang = RequestContext.get().getLang().toString();
			log.debug( "initPrecomputationContext:" + nodeId);

            if (isnormal || "participantError".equals(errType)) {
                if (nodeType.contains("SequenceFlow")) {
                    context.getPreEdgeIds().add(nodeId);
                    continue;
                }
                context.getTraversedNodeIds().remove(nodeId);
                context.getSkipNodeIds().remove(nodeId);
                context.getCanceledNodeIds().remove(nodeId);
                comment = Context.getCommandContext().getCommentEntityManager().create();
                assignee.setItem(lang, null);
                comment.setAssignee(assignee);
                if ("skip".equals(status)) {
                    context.getSkipNodeIds().add(nodeId);
                } else if ("byAuto".equals(status)) {
                    context.getPreNodeIds().add(nodeId);
                    StringBuilder assBuilder = new StringBuilder();
					ILocaleString ass = WfUtils.getPromptWordLocaleString("自动审批", "GetPreComputerViewFlowchatDataCmd_3","bos-wf-engine");
                    if (ass != null) {
                        assBuilder.append(ass.get(lang));
                        assBuilder.append(" ");
                    }
                    String assigneeName = node.getAssigneeName() == null ? null : node.getAssigneeName().toString();
                    if (WfUtils.isNotEmpty(assigneeName)) {
						ILocaleString assName  = WfUtils.getPromptWordLocaleString("预估的参与人:", "GetPreComputerViewFlowchatDataCmd_1", "bos-wf-engine");
                        if (assName != null) {
                            assBuilder.append(assName.get(lang));
                            assBuilder.append(assigneeName);
                        }
                    } else {
						ILocaleString assName = WfUtils.getPromptWordLocaleString("未计算到预估的参与人。", "GetPreComputerViewFlowchatDataCmd_2", "bos-wf-engine");
                        if (assName != null) {
                            assBuilder.append(assName.get(lang));
                        }
                    }
                    assignee.setItem(lang, assBuilder.toString());
                    comment.setAssignee(assignee);
                }else if("autonode".equals(status)){
                    context.getPreNodeIds().add(nodeId);
                }else {
                    context.getPreNodeIds().add(nodeId);
                    String assigneeName = node.getAssigneeName() == null ? null : node.getAssigneeName().toString();
                    if (WfUtils.isNotEmpty(assigneeName)) {
						ILocaleString ass = WfUtils.getPromptWordLocaleString("预估的参与人:", "GetPreComputerViewFlowchatDataCmd_1", "bos-wf-engine");
                        if (ass != null) {
                            assignee.setItem(lang, ass.get(lang) + assigneeName);
                        }
                        comment.setAssignee(assignee);
                    } else {
						ILocaleString ass  = WfUtils.getPromptWordLocaleString("未计算到预估的参与人。", "GetPreComputerViewFlowchatDataCmd_2", "bos-wf-engine");
                        if (ass != null) {
                            assignee.setItem(lang, ass.get(lang));
                        }
                        comment.setAssignee(assignee);
                    }
                }
                context.getCommentMap().put(nodeId, comment);
            } else {
				context.setOtherInfos("tips", String.format(
						ResManager.loadKDString("节点%1$s预测失败：%2$s","GetPreComputerViewFlowchatDataCmd_4","bos-wf-engine",  new Object[0]),
						node.getNodeName(), node.getErrMsg()));
                if (Integer.valueOf(1).equals(node.getLevel())) {
					context.setOtherInfos("tips", String.format(
							ResManager.loadKDString("流程预测结束：%1$s", "GetPreComputerViewFlowchatDataCmd_5", "bos-wf-engine", new Object[0]),
							node.getErrMsg()));
                }
                log.warn(String.format("在计算%1$s时出现异常%2$s", node.getNodeName(), node.getExceptionMsg()));
                break;
            }
        }
    }

    protected void adjustNode(Node node) {
        super.adjustNode(node);
        adjustFlowSequence(node, context.getPreEdgeIds());
    }
}
