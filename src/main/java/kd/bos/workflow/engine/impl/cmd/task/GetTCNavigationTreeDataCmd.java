/*
 * Builds the navigation tree for a user's task center. It has four fixed groups, whose children
 * are per-entity counts from grouped SQL, one node counting the user's transferred tasks, and the
 * user's own saved nodes with counts per rule, nested by parent id. execute joins the three lists
 * in that order, so the fixed groups always come first. The user id given at construction is the
 * only state and is bound into every query here that filters by user. Children of the fixed groups
 * get a parent id equal to the hash code of a fixed label, while custom nodes are linked by their
 * stored ids.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntityImpl;

import org.apache.commons.collections.CollectionUtils;

public class GetTCNavigationTreeDataCmd implements Command<List<TaskCenterNavigationEntity>>, Serializable {

	private static final long serialVersionUID = 1L;
	/** 登录用户ID*/
	private long uid;
	/**统计常量KEY*/
	private static final String COUNT = "count";
	/** 通用子节点查询KEY*/
    private static final String GETGENERALCHILDREN_CONST = "getGeneralChildren";

	public GetTCNavigationTreeDataCmd(long uid){
		this.uid=uid;
	}
	/*
	 * 获的任务中心的导航数据
	 * @see kd.bos.workflow.engine.impl.interceptor.Command#execute(kd.bos.workflow.engine.impl.interceptor.CommandContext)
	 */
	@Override
	public List<TaskCenterNavigationEntity> execute(CommandContext commandContext) {

		// The order of the three addAll calls sets the display order: fixed groups, then the
		// transfer node, then the roots of the custom tree.
		List<TaskCenterNavigationEntity> navigationNodes = new ArrayList<TaskCenterNavigationEntity>();
		// 获得通用的任务中心的导航结点
		navigationNodes.addAll(getGeneralNavigationNodes());
		// 获取转交的导航节点
		navigationNodes.addAll(getTransferNavigationNodes());
		// 获得自定义的导航节点
		navigationNodes.addAll(getCustomNavigationNodes(uid, commandContext));


		return navigationNodes;
	}

	/**
	 * Loads the user's saved navigation nodes, fills in how many displayed non-mobile tasks are
	 * linked to each through the rule relation table, and returns them as a forest of roots.
	 * Example: nodes with ids 5 and 7 give the IN list "5,7". A result row with ruleid 7 and count
	 * 3 sets node 7's count to 3, while node 5, having no row, keeps its count unchanged.
	 */
	private List<TaskCenterNavigationEntity> getCustomNavigationNodes(long userId, CommandContext commandContext) {
		List<TaskCenterNavigationEntity> customNavigationNodes = commandContext.getTaskCenterNavigationEntityManager()
				.getNavigationByUserid(userId);

		// The IN list needs at least one id, and skipping the query on an empty list also keeps
		// the substring below from getting a negative end.
		if (WfUtils.isNotEmptyForCollection(customNavigationNodes)) {
			// 根据分组规则ID，去查询待我审批任务的数量
			StringBuilder nodes = new StringBuilder();

			for (TaskCenterNavigationEntity node : customNavigationNodes) {
				nodes.append(node.getId()).append(",");
			}
			// Drops the trailing comma left by the loop.
			String nodesStr = nodes.substring(0, nodes.length() - 1);

			StringBuilder sql = new StringBuilder();
			sql.append("SELECT count(1) count, c.FRULEID ruleid FROM t_wf_task a ");
			sql.append("INNER JOIN t_wf_rtrelation c ON a.fid = c.FTASKID ");
			sql.append("WHERE c.FRULEID in (");
			sql.append(nodesStr);
			sql.append(") AND a.FISDISPLAY = '1' AND a.fendtype != 'mobile' ");
			sql.append(" group by c.FRULEID");

			try(DataSet ds = DB.queryDataSet("WfTaskCenterCustom.queryGridData", DBRoute.workflow, sql.toString());){

				for (Iterator<Row> iter = ds.iterator(); iter.hasNext();) {
					Row r = iter.next();

					// Linear scan per result row: the first node whose id equals the row's ruleid
					// takes the count, and the break stops the search there.
					for (int j = 0; j < customNavigationNodes.size(); j++) {
						if (customNavigationNodes.get(j).getId().equals(r.getLong("ruleid"))) {
							customNavigationNodes.get(j).setCount(r.getInteger(COUNT));
							break;
						}
					}

				}

			}
		}

		// Reversal happens before tree building, so roots and each node's children come out in the
		// opposite order of the list returned by the entity manager.
		Collections.reverse(customNavigationNodes);

		customNavigationNodes = serializationTaskCenterNavigationEntitys(customNavigationNodes);
		return customNavigationNodes;
	}

	/**
	 * 将具有父子关系的所有导航转换为一个对象树
	 *
	 * @param allNodes
	 * @return
	 */
	private List<TaskCenterNavigationEntity> serializationTaskCenterNavigationEntitys(List<TaskCenterNavigationEntity> allNodes) {
		// Null or empty input is returned as is.
		if (allNodes == null || allNodes.size() < 1) {
			return allNodes;
		}
		// Nodes with parent id 0 are roots and the rest are reachable only as descendants, so a
		// node whose parent is not in the list is left out of the result.
		List<TaskCenterNavigationEntity> roots = findRoots(allNodes);
		// subtract removes one occurrence per element of roots, matched by equals, and keeps the
		// non-root candidates in their original order.
		@SuppressWarnings("unchecked")
		List<TaskCenterNavigationEntity> notRoots = (List<TaskCenterNavigationEntity>) CollectionUtils.subtract(allNodes,
				roots);
		for (TaskCenterNavigationEntity root : roots) {
			List<TaskCenterNavigationEntity> children = findChildren(root, notRoots);
			root.setChildren(children);
		}
		return roots;
	}

	/**
	 * Collects, in list order, every node whose parent id is 0.
	 */
	public List<TaskCenterNavigationEntity> findRoots(List<TaskCenterNavigationEntity> allNodes) {
		// 找到哪些是根节点
		List<TaskCenterNavigationEntity> roots = new ArrayList<TaskCenterNavigationEntity>();
		for (TaskCenterNavigationEntity node : allNodes) {
			if (0 == node.getParentid()) {
				roots.add(node);
			}
		}
		return roots;
	}

	/**
	 * Recursively attaches descendants. It takes the direct children of root from the candidates,
	 * then searches each child's children only among candidates not claimed at this level, so the
	 * pool shrinks as depth grows. Parent ids are compared with equals, so boxed ids of equal
	 * value match.
	 */
	private List<TaskCenterNavigationEntity> findChildren(TaskCenterNavigationEntity root,
			List<TaskCenterNavigationEntity> notRoots) {
		List<TaskCenterNavigationEntity> children = new ArrayList<TaskCenterNavigationEntity>();
		for (TaskCenterNavigationEntity node : notRoots) {
			if (node.getParentid().equals(root.getId())) {
				children.add(node);
			}
		}
		@SuppressWarnings("unchecked")
		List<TaskCenterNavigationEntity> notChildren = (List<TaskCenterNavigationEntity>) CollectionUtils
				.subtract(notRoots, children);

		for (TaskCenterNavigationEntity child : children) {
			List<TaskCenterNavigationEntity> tmpChildren = findChildren(child, notChildren);
			child.setChildren(tmpChildren);
		}

		return children;
	}

	/**
	 * 构造通用的任务中心加载树对象
	 *
	 * @return
	 */
	public List<TaskCenterNavigationEntity> getGeneralNavigationNodes() {
		// The icon paths below are appended to this value to form full image addresses.
		String fileServerUrl = UrlService.getImageFullUrl("");
		// The request language filters the localized name tables, so child names come in the
		// current user's language.
		String lang = RequestContext.get().getLang().toString();
		List<TaskCenterNavigationEntity> generalNodes = new ArrayList<TaskCenterNavigationEntity>();
		TaskCenterNavigationEntity toHandleNode = new TaskCenterNavigationEntityImpl();
		// Counts the user's displayed non-mobile pending tasks per entity, joining participants to
		// find tasks the user takes part in. The three placeholders take uid, the display flag "1"
		// and the language, in that order.
		String sql = "select count(*) count,b.fentityName entityname,a.FENTITYNUMBER entitynumber from t_wf_task a "
				+ " INNER JOIN t_wf_task_l b on a.fid=b.fid "
				+ " INNER JOIN t_wf_participant on a.fid=t_wf_participant.ftaskid"
				+ " where t_wf_participant.fuserid = ? and a.FISDISPLAY = ? AND a.fendtype != 'mobile' AND b.FLOCALEID = ? GROUP BY a.FENTITYNUMBER,b.fentityName";
        Object[] params = {uid, "1", lang};
		toHandleNode.setName(new LocaleString(ResManager.loadKDString("待办任务", "GetTCNavigationTreeDataCmd_1","bos-wf-engine")));
		toHandleNode.setNumber("wf_task");
		// 使用全路径
		toHandleNode.setImgSrc(fileServerUrl + "private/wf/navigation/toHandle.png");
		toHandleNode.setHoverImgSrc(fileServerUrl + "private/wf/navigation/toHandle_L.png");
		// Children of this group carry the hash code of a fixed label as their parent id, not a
		// stored id, which keeps each group's children apart without a database key.
		toHandleNode.setChildren(getGeneralChildren(sql,params,"getToHandNavigation","toHandle".hashCode()));
		generalNodes.add(toHandleNode);

		TaskCenterNavigationEntity handledNode = new TaskCenterNavigationEntityImpl();
		// Task history assigned to the user, grouped by entity; FENDTIME not null limits it to
		// completed entries.
		sql = "SELECT count(*) count,b.fentityName entityname,a.FENTITYNUMBER entitynumber from t_wf_hitaskinst a INNER JOIN t_wf_hitaskinst_l b on a.FID = b.FID where a.FASSIGNEEID=? "
				+ "AND a.FENDTIME is not null"
				+ " and a.FISDISPLAY = ? AND a.fendtype != 'mobile' AND b.FLOCALEID = ? GROUP BY a.FENTITYNUMBER,b.fentityName";
		params = new Object[]{uid, "1", lang};
		handledNode.setName(new LocaleString(ResManager.loadKDString("已办任务", "GetTCNavigationTreeDataCmd_2","bos-wf-engine")));;
		handledNode.setNumber("wf_hitaskinst");
		handledNode.setImgSrc(fileServerUrl + "private/wf/navigation/handled11.png");
		handledNode.setHoverImgSrc(fileServerUrl + "private/wf/navigation/handled_L.png");
		handledNode.setChildren(getGeneralChildren(sql, params,GETGENERALCHILDREN_CONST, "handled".hashCode()));
		generalNodes.add(handledNode);

		TaskCenterNavigationEntity toApplyNode = new TaskCenterNavigationEntityImpl();
		// Root executions (parent id 0) started by the user, grouped by entity; placeholders take
		// uid then language.
		sql = "SELECT count(*) count,b.fentrabillname entityname,a.FENTITYNUMBER entitynumber from t_wf_execution a LEFT JOIN t_wf_execution_l b ON a.fid = b.fid WHERE a.FPARENTID=0 AND a.FSTARTUSERID =? "
				+ "AND b.FLOCALEID = ? GROUP BY a.FENTITYNUMBER,b.fentrabillname";
		params = new Object[]{uid, lang};
		toApplyNode.setName(new LocaleString(ResManager.loadKDString("在办申请", "GetTCNavigationTreeDataCmd_3","bos-wf-engine")));
		toApplyNode.setNumber("wf_execution");
		toApplyNode.setImgSrc(fileServerUrl + "private/wf/navigation/toApply.png");
		toApplyNode.setHoverImgSrc(fileServerUrl + "private/wf/navigation/toApply_L.png");
		toApplyNode.setChildren(getGeneralChildren(sql, params,GETGENERALCHILDREN_CONST, "toApply".hashCode()));
		generalNodes.add(toApplyNode);

		TaskCenterNavigationEntity applyedNode = new TaskCenterNavigationEntityImpl();
		// The locale condition sits in the join's ON clause, before the WHERE placeholder, which
		// is why the parameters below put the language first and the user id second.
		sql = "SELECT count(*) count,b.fentrabillname entityname,a.FENTITYNUMBER entitynumber from t_wf_hiprocinst a LEFT JOIN t_wf_hiprocinst_l b ON a.fid = b.fid "
				+ "AND b.FLOCALEID = ? WHERE a.FCREATORID =? AND a.FENDTIME is not NULL AND FENDTYPE <> '20' GROUP BY a.FENTITYNUMBER,b.fentrabillname";
		params = new Object[]{lang, uid};
		applyedNode.setName(new LocaleString(ResManager.loadKDString("已办申请", "GetTCNavigationTreeDataCmd_4","bos-wf-engine")));
		applyedNode.setNumber("wf_hiprocinst");
		applyedNode.setImgSrc(fileServerUrl + "private/wf/navigation/applyed.png");
		applyedNode.setHoverImgSrc(fileServerUrl + "private/wf/navigation/applyed_L.png");
		applyedNode.setChildren(getGeneralChildren(sql, params,GETGENERALCHILDREN_CONST, "applyed".hashCode()));
		generalNodes.add(applyedNode);

		return generalNodes;
	}

    /**
     * 获取转交任务的导航节点
     *
     * @return
     */
    private List<TaskCenterNavigationEntity> getTransferNavigationNodes() {
        List<TaskCenterNavigationEntity> entitys = new ArrayList<TaskCenterNavigationEntity>();
        TaskCenterNavigationEntity entity = new TaskCenterNavigationEntityImpl();
        // The label is a localized template whose placeholder is filled with the configured
        // transfer name.
        entity.setName(
                new LocaleString(String.format(ResManager.loadKDString("我的%s", "GetTCNavigationTreeDataCmd_5","bos-wf-engine"), WfConfigurationUtil.getTransferName())));
        entity.setNumber("transfer");
		// Counts non-mobile current tasks that appear in the handling log with type transfer and
		// owner uid. Because the log is used in a subquery, a task with several such log rows
		// counts once.
		String sql = "select count(*) count from t_wf_task a WHERE a.fid in (SELECT ftaskId FROM t_wf_taskhandlelog l WHERE l.FOWNERID = ? AND l.ftype = 'transfer' )"
				+ " AND a.fendtype != 'mobile' ";
		Object[] params= new Object[]{uid};
		// Stays 0 when the query returns no row.
		int count=0;
		try(DataSet ds = DB.queryDataSet("wf_toHandle_transfer_count", DBRoute.workflow, sql, params);){
			Iterator<Row> iter = ds.iterator();
			if (iter.hasNext()) {
				Row row = iter.next();			
				count=row.getInteger(COUNT);
			}
		}	
        entity.setCount(count);
        entitys.add(entity);
        return entitys;
    }

	/**
	 * Runs a grouped count query and turns each row into a child node holding entity name, entity
	 * number and count, all tagged with the given parent id. The query must alias its columns
	 * count, entityname and entitynumber. An empty result gives an empty list.
	 */
	public List<TaskCenterNavigationEntity> getGeneralChildren(String sql, Object[] params, String queryKey, long parentid) {
		List<TaskCenterNavigationEntity> navigationChildren = new ArrayList<TaskCenterNavigationEntity>();
		try(DataSet ds = DB.queryDataSet(queryKey, DBRoute.workflow, sql, params);){
			for (Iterator<Row> iter = ds.iterator(); iter.hasNext();) {
				TaskCenterNavigationEntity child = new TaskCenterNavigationEntityImpl();
				Row row = iter.next();
				child.setParentid(parentid);
				child.setName(new LocaleString(row.getString("entityname")));
				child.setNumber(row.getString("entitynumber"));
				child.setCount(row.getInteger(COUNT));
				navigationChildren.add(child);
			}
		}
		return navigationChildren;
	}
}
