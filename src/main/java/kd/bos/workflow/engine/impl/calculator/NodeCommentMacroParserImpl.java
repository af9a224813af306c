/*
 * Builds the text of the handling comments left at a node; the macro is the node id followed by
 * "Comment". Each message is rendered in the language given by the transient "lang" variable. Only
 * the first historic activity instance returned for the node is used. For a YunzhijiaTask node,
 * the comments of the parent task and of all tasks under it are merged, with the parent's comment
 * placed first as a labelled final result. For other nodes, the comments of the single task are
 * concatenated, and without an instance the result is "".
 */
package kd.bos.workflow.engine.impl.calculator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;

/**
 * <p>
 * 节点处理意见。<br>
 * </p>
 * <p>
 * see also {@linkplain DefaultMacroParserImpl}。
 * </p>
 */
public class NodeCommentMacroParserImpl extends DefaultMacroParserImpl implements MacroParser {

	private static Log logger = LogFactory.getLog(NodeCommentMacroParserImpl.class.getName());

    // 初始化时，获取到宏变量，后续不再更改。
	public NodeCommentMacroParserImpl(String macro) {
		super(macro);
	}

	@Override
	public Object parseMacro(ExecutionEntity execution) {
		String activityId = macro.substring(0, macro.length() - "Comment".length());
		logger.debug("[NodeCommentMacroParserImpl] enter NodeCommentMacroParserImpl activity is " + activityId);
		HistoricActivityInstanceEntityManager actMgr = Context.getCommandContext()
				.getHistoricActivityInstanceEntityManager();

		List<HistoricActivityInstanceEntity> entities = actMgr.findByActivityId(execution.getProcessInstanceId(),
				activityId);
	    HistoricActivityInstanceEntity actiInstance = (entities != null && !entities.isEmpty()) ? entities.get(0)
						: null;
		if (actiInstance != null) {
			logger.debug(String.format("the lastest actInst of [%s] is [%s]", activityId, actiInstance.getId()));
			Long parentTaskId = null;
			QFilter commentfilter = null;
			StringBuilder sb = new StringBuilder();
			String result = "";
			String lang = (String) execution.getTransientVariable("lang");
			// With the default resource text, a parent comment "同意" and child comments by A "ok"
			// and B "no" give "最终结果：同意A：ok；B：no；". The final result leads whatever order the
			// comments come back in.
			if (actiInstance.getActivityType().equalsIgnoreCase("YunzhijiaTask")) {
				Long taskId = actiInstance.getParentTaskId();
				parentTaskId = taskId;
				QFilter filter = new QFilter("parentTaskId", "=", actiInstance.getParentTaskId());
				List<HistoricTaskInstanceEntity> tasks = Context.getCommandContext().getHistoricTaskInstanceEntityManager().findByQueryFilters(new QFilter[]{filter});
				List<Long> taskIds = new ArrayList<>(tasks.size());
				for (HistoricTaskInstanceEntity i : tasks) {
					taskIds.add(i.getId());
				}
				// The parent task is added to the id list so its own comment is fetched by the
				// same query.
				taskIds.add(taskId);
				commentfilter = new QFilter("taskId", "in", taskIds);
				commentfilter.and(new QFilter("type", "=", "comment"));
				List<CommentEntity> comments = Context.getCommandContext().getCommentEntityManager().findByQueryFilters(new QFilter[]{commentfilter});
				for (CommentEntity c : comments) {
					String commentMessage = WfMultiLangUtils.getCurrentLang(c.getCommentMessage(), lang);
					// If the parent has several comments, each one overwrites result, so only the
					// last one read is kept.
					if (c.getTaskId().equals(parentTaskId)) {
						result = String.format(
								ResManager.loadKDString("最终结果：%s", "NodeCommentMacroParserImpl_0",
										"bos-wf-engine", new Object[0]),
								commentMessage);
					} else {
						// Each child comment is prefixed with its assignee's name for the current
						// locale and ends with a full-width semicolon.
						sb.append(c.getTaskAssignee().getLocaleValue()).append("：").append(commentMessage).append("；");
					}
				}
				StringBuilder sd = new StringBuilder();
				sd.append(result).append(sb);
				return sd.toString();
			} else {
			    Long taskId = actiInstance.getTaskId();
			    // An instance without a task id yields "", since result is still empty.
			    if (WfUtils.isNotEmpty(taskId)) {
				commentfilter = new QFilter("taskId", "=", taskId);
				commentfilter.and(new QFilter("type", "=", "comment"));
				List<CommentEntity> comments = Context.getCommandContext().getCommentEntityManager().findByQueryFilters(new QFilter[]{commentfilter});
				for (CommentEntity c : comments) {
				    String commentMessage = WfMultiLangUtils.getCurrentLang(c.getCommentMessage(), lang);
				    // Messages are appended with no separator, e.g. "ok" and "done" give "okdone".
				    sb.append(commentMessage);
				}
			    }
			    StringBuilder sd = new StringBuilder();
			    sd.append(result).append(sb);
			    return sd.toString();
			}
		} else {
			logger.debug(String.format("the lastest actInst of [%s] is null", activityId));
		}
		return "";
	}
}
