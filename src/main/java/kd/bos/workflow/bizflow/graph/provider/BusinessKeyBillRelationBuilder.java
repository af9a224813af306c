/*
 * Builds the bill relation graph around one bill: the provider supplies its link-down and link-up
 * rows, and BillRelation nodes are joined through their target lists, always from source bill to
 * target bill. The downstream pass runs before the upstream pass. Both passes share paramData's
 * relation map, so a bill met again is linked to its existing node instead of being rebuilt. At
 * any level with at least stackSize rows, rows are grouped by entity (and by bill type when
 * enabled), and a group that still reaches the threshold becomes one stacked node. Last, every
 * node reachable from the roots is recorded per entity.
 */
package kd.bos.workflow.bizflow.graph.provider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bizflow.graph.model.BOTPRelationParamData;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.model.BillTypeInfo;
import kd.bos.workflow.bizflow.graph.model.StackedBillRelation;
import kd.bos.workflow.bizflow.graph.util.BizFlowGraphUtil;
import kd.bos.workflow.engine.WfConfigurationUtil;

/**
 * 关联ID的业务流单据关系图构建器
 *
 * @param <P> 数据提供类
 */
public class BusinessKeyBillRelationBuilder<P extends AbstractBusinessKeyRelationGraphProvider<R, U, D>, R, U, D> {
	/**
	 * 堆叠阈值
	 */
	private int stackSize;
	/**
	 * 启用单据类型
	 */
	private boolean enableBillType;
	/**
	 * 参与堆叠的UniqueKey缓存映射集合<br/>
	 * Map&lt;UniqueKey,stackUniqueKey&gt;
	 */
	private Map<String, String> stackedUniqueKeyMap = new HashMap<String, String>(32);
	/**
	 * 当前单据的标识，用来区分是否为同一组数据
	 */
	protected String billEntityNumber;
	protected String billPrimaryKey;
	/**
	 * 数据提供类接口
	 */
	protected P provider;
	protected Log log = LogFactory.getLog(getClass());

	public BusinessKeyBillRelationBuilder(P provider) {
		// Threshold used at every level: a level or group with this many rows or more is stacked.
		this.stackSize = BizFlowGraphUtil.getBillRelationGraphStackSize();
		this.provider = provider;
		// Bill-type splitting of stacked groups is on only when the configured stack type is
		// exactly "billtype"; any other value, null included, leaves it off.
		this.enableBillType = "billtype".equals(WfConfigurationUtil.getBillRelationGraphStackType());
	}

	/**
	 * 查询关联单据信息，并构建业务流单据关系的完整信息，包含向下与向上
	 *
	 * @param paramData 构建业务流单据关系所需信息
	 * @param current   当前单据节点
	 * @return 当前业务流节点的向上节点集合，用于获取业务流单据树的根节点
	 */
	protected List<BillRelation> buildBillRelation(BOTPRelationParamData paramData, BillRelation current) {
		//当前单据的实体编码
		this.billEntityNumber = current.getEntityNumber();
		// Both passes read these fields. The key must parse with Long.valueOf, because each pass
		// picks its own row out of the provider's answer by numeric id.
		this.billPrimaryKey = current.getBusinessKey();
		//当前单据的向上单据集合
		List<BillRelation> roots = new ArrayList<BillRelation>();
		//初始下游单据关系
		initBillLinkDownRelation(paramData, current);
		//初始上游单据关系
		initBillLinkUpRelation(roots, paramData, current);
		// The stacked-member lookup is only needed while the two passes run. Clearing it keeps one
		// build's stacks out of a later call on the same builder.
		this.stackedUniqueKeyMap.clear();
		//单据关系初始完成后，初始化根据实体id作为key的单据关系图，为了后续图展示的性能优化
		Set<String> handled = new HashSet<String>();
		// The walk starts at the roots, so the current bill and its downstream nodes are reached
		// through target links. The handled set stops a node that is reachable by several paths,
		// or by a cycle, from being visited twice.
		initAssistMapDatas(paramData, roots, handled);
		return roots;
	}

	/**
	 * 初始下游单据关系
	 *
	 * @param paramData 构建业务流单据关系所需信息
	 * @param current   当前单据节点
	 */
	protected void initBillLinkDownRelation(BOTPRelationParamData paramData, BillRelation current) {
		log.info(String.format("%s getBillLinkDownNodes(%s,%s)", getClass().getName(), billEntityNumber, billPrimaryKey));
		// The provider answers with a map keyed by bill id, and only the entry for the current
		// bill is used.
		Map<Long, D> downNodes = provider.getBillLinkDownNodes(billEntityNumber, billPrimaryKey);
		if (downNodes == null || downNodes.isEmpty()) {
			return;
		}
		Long billId = Long.valueOf(billPrimaryKey);
		D linkDownNode = downNodes.get(billId);
		//初始下游单据关系
		initBillRelation(linkDownNode, current, paramData);
	}

	/**
	 * 初始下游单据关系
	 * 对应的表单数据标识为T节点，即以源单码获取目标节点数据
	 *
	 * @param linkDownNode 当前单据下游节点数据
	 * @param current      当前单据节点
	 * @param paramData    构建业务流单据关系所需信息
	 */
	private void initBillRelation(D linkDownNode, BillRelation current, BOTPRelationParamData paramData) {
		//当前业务流节点的下游节点集合
		Map<R, D> tNodes = provider.getTargetNodes(linkDownNode);
		initBillRelation(tNodes, current, paramData);
	}

	/**
	 * 初始下游单据关系
	 * 堆叠阈值判断，决定使用行堆叠结点还是单个结点
	 *
	 * @param tNodes    当前业务流节点的下游节点集合
	 * @param current   当前单据节点
	 * @param paramData 构建业务流单据关系所需信息
	 */
	private void initBillRelation(Map<R, D> tNodes, BillRelation current, BOTPRelationParamData paramData) {
		// An empty map ends the recursion on this branch.
		if (tNodes.isEmpty()) {
			return;
		}
		int size = tNodes.size();
		// Example with stackSize 5: five target rows go through grouping and may stack, while four
		// rows are all linked singly.
		if (size >= this.stackSize) {
			initStackedBillRelation(tNodes, current, paramData);
		} else {
			initSingleBillRelation(tNodes, current, paramData);
		}
	}

	/**
	 * 初始下游单据关系，按实体（及单据类型）分组后构建堆叠节点
	 *
	 * @param tNodes    当前业务流节点的下游节点集合
	 * @param current   当前单据节点
	 * @param paramData 构建业务流单据关系所需信息
	 */
	private void initStackedBillRelation(Map<R, D> tNodes, BillRelation current, BOTPRelationParamData paramData) {
		// One group per target entity; within a group a repeated business key keeps only its first
		// row.
		Map<String, GroupedRelationInfo<R, D>> groupedInfoMap = new HashMap<String, GroupedRelationInfo<R, D>>(16);
		// Every group gets the same estimate, which is sized on the whole level, not on the group.
		int estimatedSize = getEstimatedSize(tNodes.size());
		//按照实体对数据进行区分
		for (Map.Entry<R, D> entry : tNodes.entrySet()) {
			R row = entry.getKey();
			String entityNumber = provider.getEntityNumberFromRow(row);
			String businessKey = provider.getBusinessKey(row);
			GroupedRelationInfo<R, D> info = groupedInfoMap.get(entityNumber);
			if (info == null) {
				info = new GroupedRelationInfo<R, D>(estimatedSize);
				info.setEntityNumber(entityNumber);
				groupedInfoMap.put(entityNumber, info);
			}
			info.addRelationInfo(row, entry.getValue(), businessKey);
		}
		//启用单据类型，对每个实体id区分数据
		if (this.enableBillType) {
			for (GroupedRelationInfo<R, D> info : groupedInfoMap.values()) {
				// Gives this entity's bill ids per bill type id. Null or empty means there is no
				// type data, so the whole entity group is handled as one.
				Map<Long, List<String>> groupedBills = BizFlowGraphUtil.groupBillsByBillType(info.getEntityNumber(), info.getBillIds());
				if (groupedBills == null || groupedBills.isEmpty()) {
					//单据类型为空，按照之前的方式处理
					initBillRelationByGroupedInfo(current, paramData, info);
				} else {
					BillTypeInfo billType = null;
					// Fetched once for all type ids of the group. A type id missing from the
					// result leaves billType null, and the stacked node then keeps the provider's
					// name and layout.
					Map<Long, BillTypeInfo> billTypeMap = BizFlowGraphUtil.getBillTypeInfos(groupedBills.keySet());
					for (Map.Entry<Long, List<String>> entry : groupedBills.entrySet()) {
						Long billTypeId = entry.getKey();
						List<String> billIds = entry.getValue();
						billType = billTypeMap.get(billTypeId);
						// Each bill-type part is checked against stackSize on its own, so one
						// large entity group can split into parts that stack and parts that stay
						// single.
						GroupedRelationInfo<R, D> relationInfo = info.getPart(billIds);
						relationInfo.setBillType(billType);
						//单据类型不为空，根据单据类型处理
						initBillRelationByGroupedInfo(current, paramData, relationInfo);
					}
				}
			}
		} else {
			for (GroupedRelationInfo<R, D> info : groupedInfoMap.values()) {
				//未启用单据类型，直接处理
				initBillRelationByGroupedInfo(current, paramData, info);
			}
		}
	}

	/**
	 * 初始下游单据关系，递归处理
	 *
	 * @param current    当前单据节点
	 * @param paramData  构建业务流单据关系所需信息
	 * @param groupInfo  根据目标实体所获取到的单据分组数据
	 */
	private void initBillRelationByGroupedInfo(BillRelation current, BOTPRelationParamData paramData, GroupedRelationInfo<R, D> groupInfo) {
		// Ids come back in the order their rows were first added, so index 0 is the bill whose row
		// and key represent the group.
		List<String> ids = groupInfo.getBillIds();
		//判断采取堆叠还是单据关系图，使用同一判断条件拆分逻辑
		if (ids.size() >= stackSize) {
			String entityNumber = groupInfo.getEntityNumber();
			String uniqueKey = BizFlowGraphUtil.getUniqueKey(entityNumber, groupInfo.getOneBusinessKey());
			//使用堆叠的方式，如果该UniqueKey存在的话则跟随堆叠，如果不存在，创建堆叠并加入到图的关系缓存
			Map<String, BillRelation> relationMap = paramData.getRelationMap();
			// The lookup also follows stackedUniqueKeyMap, so a key that hits any member bill of
			// an earlier stack finds that stack.
			BillRelation child = getExistingBillRelation(relationMap, uniqueKey);
			if(child != null) {
				//同一个堆叠单据关系已经被创建完成。
				current.getTargets().add(child);
				// An existing node already had its downstream built, so returning here avoids
				// walking it again.
				return;
			}
			child = createStackedBillRelation(groupInfo.getOneRow(),
					groupInfo.getBillType(), ids, paramData.getEntityMap());
			current.getTargets().add(child);
			// Registered before recursing, so a path that leads back to this stack links to it
			// instead of creating another.
			relationMap.put(uniqueKey, child);
			//将与堆叠数据相关但不是堆叠数据的数据，作为新数据进行分组
			Map<R, D> tgtRowNodeMap = new HashMap<R, D>();
			// Gathers the next level for all member bills together. Rows that point at a bill of
			// this same stack are skipped, so the stack does not become its own target.
			for(D node : groupInfo.getNodes()){
				Map<R, D> nodes = provider.getTargetNodes(node);
				if(nodes == null || nodes.isEmpty()){continue;}
				for(Map.Entry<R, D> entry : nodes.entrySet()){
					R row = entry.getKey();
					String id = provider.getBusinessKey(row);
					String entity = provider.getEntityNumberFromRow(row);
					if(entityNumber.equals(entity) && ids.contains(id)){
						continue;
					}
					tgtRowNodeMap.put(row, entry.getValue());
				}
			}
			// The merged next level goes through the threshold check again, with the stacked node
			// as parent.
			initBillRelation(tgtRowNodeMap, child, paramData);
		} else {
			//使用单据关系图的方式
			initSingleBillRelation(groupInfo.getRowNodeMap(), current, paramData);
		}
	}

	/**
	 * 初始下游单据关系（成单据关系目标集合），递归处理
	 *
	 * @param tNodes    当前业务流节点的下游节点集合
	 * @param current   当前单据节点
	 * @param paramData 构建业务流单据关系所需信息
	 */
	private void initSingleBillRelation(Map<R, D> tNodes, BillRelation current, BOTPRelationParamData paramData) {
		BillRelation child = null;
		// Rows are deduplicated within this call by business key alone, since one bill can appear
		// through several rows.
		Set<String> billIds = new HashSet<String>(tNodes.size());
		Map<String, BillRelation> relationMap = paramData.getRelationMap();
		for (Map.Entry<R, D> entry : tNodes.entrySet()) {
			R row = entry.getKey();
			String businessKey = provider.getBusinessKey(row);
			if (!billIds.add(businessKey)) {
				continue;
			}
			//获取当前单据的实体编码
			String entityNumber = provider.getEntityNumberFromRow(row);
			//获取当前单据的唯一主键
			String uniqueKey = BizFlowGraphUtil.getUniqueKey(entityNumber, businessKey);
			BillRelation relation = getExistingBillRelation(relationMap, uniqueKey);
			if(relation != null) {
				// A bill already folded into a stack is left unlinked here because the stack
				// stands for it, while a plain node is linked as a target. Neither kind is
				// recursed into again.
				if (!(relation instanceof StackedBillRelation)) {
					child = relation;
					current.getTargets().add(child);
				}
				//已经存在的单据关系不再重复创建与递归
				continue;
			}
			// The new node is linked and registered before its own downstream rows are walked, so
			// a cycle back to it finds it in the map.
			child = provider.createBillRelation(row, paramData.getEntityMap());
			current.getTargets().add(child);
			relationMap.put(uniqueKey, child);
			initBillRelation(entry.getValue(), child, paramData);
		}
	}

	/**
	 * 初始上游单据关系
	 *
	 * @param roots     当前单据的向上单据集合
	 * @param paramData 构建业务流单据关系所需信息
	 * @param current   当前单据节点
	 */
	protected void initBillLinkUpRelation(List<BillRelation> roots, BOTPRelationParamData paramData, BillRelation current) {
		log.info(String.format("%s getBillLinkUpNodes(%s,%s)", getClass().getName(), billEntityNumber, billPrimaryKey));
		Map<Long, U> upNodes = provider.getBillLinkUpNodes(billEntityNumber, billPrimaryKey);
		// No upstream rows means the current bill is itself a root.
		if (upNodes == null || upNodes.isEmpty()) {
			roots.add(current);
			return;
		}
		Long billId = Long.valueOf(billPrimaryKey);
		U linkUpNode = upNodes.get(billId);
		initBillRelation(linkUpNode, current, roots, paramData);
		// Roots stay empty when the source map was empty or every source bill already had a node;
		// in that case the current bill is taken as a root.
		if(roots.isEmpty()) {
			roots.add(current);
		}
	}

	/**
	 * 初始上游单据关系
	 *
	 * @param linkUpNode 当前单据上游节点数据
	 * @param current    当前单据节点
	 * @param roots      业务流单据树的根节点集合
	 * @param paramData  构建业务流单据关系所需信息
	 * @return 当前业务流节点的向上节点
	 */
	private BillRelation initBillRelation(U linkUpNode, BillRelation current, List<BillRelation> roots, BOTPRelationParamData paramData) {
		//当前业务流节点的向上节点集合
		Map<R, U> sNodes = provider.getSourceNodes(linkUpNode);
		return initBillRelation(sNodes, current, roots, paramData);
	}

	/**
	 * 初始上游单据关系
	 * 堆叠阈值判断，决定使用行堆叠结点还是单个结点
	 *
	 * @param sNodes    当前业务流节点的上游节点
	 * @param current   当前单据节点
	 * @param roots     业务流单据树的根节点集合
	 * @param paramData 构建业务流单据关系所需信息
	 * @return 当前业务流节点的向上节点
	 */
	private BillRelation initBillRelation(Map<R, U> sNodes, BillRelation current, List<BillRelation> roots,
										  BOTPRelationParamData paramData) {
		// Null tells the caller that nothing lies above, which makes the caller's node a root.
		if (sNodes.isEmpty()) {
			return null;
		}
		BillRelation root = null;
		int size = sNodes.size();
		if (size >= this.stackSize) {
			root = initStackedBillRelation(sNodes, current, roots, paramData);
		} else {
			root = initSingleBillRelation(sNodes, current, roots, paramData);
		}
		return root;
	}

	/**
	 * 初始上游单据关系
	 *
	 * @param sNodes    当前业务流节点的上游节点集合
	 * @param current   当前单据节点
	 * @param roots     业务流单据树的根节点集合
	 * @param paramData 构建业务流单据关系所需信息
	 * @return 当前业务流节点的上游节点
	 */
	private BillRelation initStackedBillRelation(Map<R, U> sNodes, BillRelation current, List<BillRelation> roots,
												 BOTPRelationParamData paramData) {
		Map<String, GroupedRelationInfo<R, U>> groupedInfoMap = new HashMap<String, GroupedRelationInfo<R, U>>(16);
		int estimatedSize = getEstimatedSize(sNodes.size());
		for (Map.Entry<R, U> entry : sNodes.entrySet()) {
			R row = entry.getKey();
			String entityNumber = provider.getEntityNumberFromRow(row);
			String businessKey = provider.getBusinessKey(row);
			GroupedRelationInfo<R, U> info = groupedInfoMap.get(entityNumber);
			if (info == null) {
				info = new GroupedRelationInfo<R, U>(estimatedSize);
				info.setEntityNumber(entityNumber);
				groupedInfoMap.put(entityNumber, info);
			}
			info.addRelationInfo(row, entry.getValue(), businessKey);
		}
		// Holds the result of the last group processed. Callers only test it for null, and it is
		// non-null whenever any group was handled.
		BillRelation root = null;
		if (this.enableBillType) {
			for (GroupedRelationInfo<R, U> info : groupedInfoMap.values()) {
				Map<Long, List<String>> groupedBills = BizFlowGraphUtil.groupBillsByBillType(info.getEntityNumber(), info.getBillIds());
				if (groupedBills == null || groupedBills.isEmpty()) {
					root = initBillRelationByGroupedInfo(current, roots, paramData, info);
				} else {
					BillTypeInfo billType = null;
					Map<Long, BillTypeInfo> billTypeMap = BizFlowGraphUtil.getBillTypeInfos(groupedBills.keySet());
					for (Map.Entry<Long, List<String>> entry : groupedBills.entrySet()) {
						Long billTypeId = entry.getKey();
						List<String> billIds = entry.getValue();
						billType = billTypeMap.get(billTypeId);
						GroupedRelationInfo<R, U> relationInfo = info.getPart(billIds);
						relationInfo.setBillType(billType);
						root = initBillRelationByGroupedInfo(current, roots, paramData, relationInfo);
					}
				}
			}
		} else {
			for (GroupedRelationInfo<R, U> info : groupedInfoMap.values()) {
				root = initBillRelationByGroupedInfo(current, roots, paramData, info);
			}
		}
		return root;
	}

	/**
	 * 初始上游单据关系，递归处理
	 *
	 * @param current   当前单据节点
	 * @param roots     业务流单据树的根节点集合
	 * @param paramData 构建业务流单据关系所需信息
	 * @param info      根据源实体所获取到的单据分组数据
	 * @return 当前业务流节点的上游节点
	 */
	private BillRelation initBillRelationByGroupedInfo(BillRelation current, List<BillRelation> roots,
													   BOTPRelationParamData paramData, GroupedRelationInfo<R, U> info) {
		BillRelation root = null;
		List<String> ids = info.getBillIds();
		//判断采取堆叠还是单据关系图，使用同一判断条件拆分逻辑
		if (ids.size() >= this.stackSize) {
			String entityNumber = info.getEntityNumber();
			String uniqueKey = BizFlowGraphUtil.getUniqueKey(entityNumber, info.getOneBusinessKey());
			//使用堆叠的方式，如果该UniqueKey存在的话则跟随堆叠，如果不存在，创建堆叠并加入到图的关系缓存
			Map<String, BillRelation> relationMap = paramData.getRelationMap();
			BillRelation stacked = getExistingBillRelation(relationMap, uniqueKey);
			// Upstream edges are stored on the parent, so the current node is added to the
			// existing stack's targets and the stack is returned as the upstream node.
			if (stacked != null) {
				stacked.getTargets().add(current);
				return stacked;
			}
			stacked = createStackedBillRelation(info.getOneRow(), info.getBillType(), ids,
					paramData.getEntityMap());
			// Registered before walking higher, so a loop back reaches this stack.
			relationMap.put(uniqueKey, stacked);
			stacked.getTargets().add(current);
			root = stacked;
			//将与堆叠数据相关但不是堆叠数据的数据，作为新数据进行分离
			Map<R, U> srcRowNodeMap = new HashMap<R, U>();
			// Sources of all member bills are merged, leaving out rows that are themselves members
			// of this stack.
			for (U node : info.getNodes()) {
				Map<R, U> nodes = provider.getSourceNodes(node);
				if (nodes == null || nodes.isEmpty()) {
					continue;
				}
				for (Map.Entry<R, U> entry : nodes.entrySet()) {
					R row = entry.getKey();
					String id = provider.getBusinessKey(row);
					String entity = provider.getEntityNumberFromRow(row);
					if (entityNumber.equals(entity) && ids.contains(id)) {
						continue;
					}
					srcRowNodeMap.put(row, entry.getValue());
				}
			}
			// A null result means nothing lies above the stack, so the stack becomes a root;
			// otherwise the higher node is passed back.
			BillRelation parent = initBillRelation(srcRowNodeMap, stacked, roots, paramData);
			if (parent == null) {
				//没有上游单据，作为根节点
				roots.add(root);
			} else {
				root = parent;
			}
		} else {
			//使用单据关系图的方式
			root = initSingleBillRelation(info.getRowNodeMap(), current, roots, paramData);
		}
		return root;
	}

	/**
	 * 初始上游单据关系
	 *
	 * @param sNodes    当前业务流节点的上游节点集合
	 * @param current   当前单据节点
	 * @param roots     业务流单据树的根节点集合
	 * @param paramData 构建业务流单据关系所需信息
	 * @return 当前业务流节点的上游节点
	 */
	private BillRelation initSingleBillRelation(Map<R, U> sNodes, BillRelation current, List<BillRelation> roots,
												BOTPRelationParamData paramData) {
		BillRelation root = null;
		BillRelation parent = null;
		Set<String> billIds = new HashSet<String>(sNodes.size());
		Map<String, BillRelation> relationMap = paramData.getRelationMap();
		for (Map.Entry<R, U> entry : sNodes.entrySet()) {
			R row = entry.getKey();
			// The upstream side keys bills by the provider's business key, like the rest of the
			// builder, so duplicate rows of one bill are walked once.
			String businessKey = provider.getBusinessKey(row);
			if (!billIds.add(businessKey)) {
				continue;
			}
			//获取当前单据的实体编码
			String entityNumber = provider.getEntityNumberFromRow(row);
			//获取当前单据的唯一主键
			String uniqueKey = BizFlowGraphUtil.getUniqueKey(entityNumber, businessKey);
			BillRelation relation = getExistingBillRelation(relationMap, uniqueKey);
			if(relation != null) {
				// A plain existing node gets the current node as a target, while a stack holding
				// this bill is not linked. Either way the existing node counts as the upstream
				// result; it is neither walked again nor added to roots.
				if (!(relation instanceof StackedBillRelation)) {
					//堆叠单据，不可能作为上向单据的根单据
					relation.getTargets().add(current);
				}
				root = relation;
				continue;
			}
			// The new parent is linked above the current node and registered before its own
			// sources are walked.
			parent = provider.createBillRelation(row, paramData.getEntityMap());
			root = parent;
			parent.getTargets().add(current);
			relationMap.put(uniqueKey, parent);
			//获取上级单据的上游节点
			parent = initBillRelation(entry.getValue(), parent, roots, paramData);
			if (parent == null) {
				//没有上级单据，作为根节点
				roots.add(root);
			} else {
				root = parent;
			}
		}
		return root;
	}

	/**
	 * 获取MAP缓存中的Relation对象
	 *
	 * @param relationMap Map&lt;UniqueKey,Relation&gt;
	 * @param uniqueKey   唯一标记
	 * @return 实际的单据关系数据对象
	 */
	private BillRelation getExistingBillRelation(Map<String, BillRelation> relationMap, String uniqueKey) {
		// A direct hit comes first. Otherwise, for a bill folded into a stack but not the stack's
		// first bill, the stored key leads to the stack.
		BillRelation relation = relationMap.get(uniqueKey);
		if (relation != null) {
			return relation;
		}
		String stackedUniqueKey = this.stackedUniqueKeyMap.get(uniqueKey);
		if (stackedUniqueKey != null) {
			relation = relationMap.get(stackedUniqueKey);
		}
		return relation;
	}

	/**
	 * 初始化根据实体id作为key的单据关系图，为了后续图展示的性能优化
	 * 内部方法，此种方式的单据关系图构建完成后，直接调用
	 *
	 * @param paramData 构建业务流单据关系所需信息
	 * @param relations 初始业务流节点
	 * @param handled   已处理的节点唯一标记集合
	 */
	private void initAssistMapDatas(BOTPRelationParamData paramData, List<BillRelation> relations, Set<String> handled) {
		for (BillRelation relation : relations) {
			if (handled.add(relation.getUniqueKey())) {
				initAssistMapData(paramData, relation);
				initAssistMapDatas(paramData, relation.getTargets(), handled);
			}
		}
	}

	/**
	 * 初始化根据实体id作为key的单据关系图，为了后续图展示的性能优化
	 *
	 * @param paramData 构建业务流单据关系所需信息
	 * @param relation  当前业务流节点
	 */
	private void initAssistMapData(BOTPRelationParamData paramData, BillRelation relation) {
		// Cross-tenant nodes are left out of the per-entity id map.
		if(relation.isCrossTenant()) {
			return;
		}
		Map<String, Set<String>> entityBillMap = paramData.getEntityBillMap();
		String entityNumber = relation.getEntityNumber();
		Set<String> billIds = entityBillMap.get(entityNumber);
		if (billIds == null) {
			billIds = new HashSet<String>();
			entityBillMap.put(entityNumber, billIds);
		}
		billIds.add(relation.getBusinessKey());
	}

	/**
	 * 构建堆叠的业务流单据节点
	 * 在下游单据关系中，就是将一堆根上游单据的相同下游单据合并成一个节点；
	 * 在上游单据关系中，就是将一堆根下游单据的相同上游单据合并成一个节点。
	 *
	 * @param stackRow        源节点数据，R可能是源单据也可能是目标单据，需要构建堆叠节点来展示
	 * @param billType        实体单据类型数据（包含名称与FormId）
	 * @param stackedBillIds  堆叠节点下的业务键（单据ID、单据分录ID）
	 * @param entityMap       Map&lt;EntityNumber,EntityName&gt;
	 * @return 堆叠单据关系数据对象
	 */
	private StackedBillRelation createStackedBillRelation(R stackRow, BillTypeInfo billType,
														  List<String> stackedBillIds, Map<String, String> entityMap) {
		// The provider builds the node from the group's first row and all member ids.
		StackedBillRelation stacked = provider.createStackedBillRelation(stackRow, stackedBillIds, entityMap);
		String entityNumber = stacked.getEntityNumber();
		//根据单据类型更新单据的名称与FormId
		if(billType != null) {
			stacked.setLayoutFormId(billType.getLayout());
			stacked.setEntityName(billType.getName());
		}
		int size = stackedBillIds.size();
		//0号位的是原始数据
		for(int i = 1; i < size; i++){
			String billId = stackedBillIds.get(i);
			this.stackedUniqueKeyMap.put(BizFlowGraphUtil.getUniqueKey(entityNumber, billId), stacked.getUniqueKey());
		}
		return stacked;
	}

	/**
	 * 构建业务流单据节点
	 *
	 * @param entityNumber 单据实体编码
	 * @param billId       单据ID
	 * @param entityMap    Map&lt;EntityNumber,EntityName&gt;
	 * @return 单据关系数据对象
	 */
	protected BillRelation createBillRelation(String entityNumber, String billId, Map<String, String> entityMap) {
		// Delegates to the provider's entity-and-id overload; nothing is put in the relation map
		// here.
		return provider.createBillRelation(entityNumber, billId, entityMap);
	}

	/**
	 * 对HashMap数据集合进行提前扩容
	 *
	 * @param relSize HashMap需要存在的数据数量
	 * @return 用来扩容HashMap的估算值
	 */
	private int getEstimatedSize(int relSize) {
		int estimatedSize = 0;
		// Example: 25000 rows give 5000, while 9999 rows give 0, which the group constructor takes
		// as keeping the default capacity.
		if (relSize >= 10000) {
			estimatedSize = relSize / 5;
		}
		return estimatedSize;
	}

	/**
	 * 按单据分组的临时数据结构<br/>
	 * 如果前端没有重复性校验，存在脏数据
	 *
	 * @param <R> 单据映射数据对象
	 * @param <N> 上下游节点数据对象
	 */
	private static class GroupedRelationInfo<R, N> {
		/**
		 * 实体编码
		 */
		private String entityNumber;
		/**
		 * 实体单据类型数据
		 */
		private BillTypeInfo billType;
		/**
		 * 区分实体下所有单据的业务数据
		 */
		private R oneRow;
		/**
		 * 区分实体下所有单据的主键数据
		 */
		private String oneBillId;
		/**
		 * 实体下每一个单据对应的映射节点数据，可能存在脏数据的情况，如果前端没有重复性校验
		 */
		private Map<String, InfoPair<R, N>> infoMap = new LinkedHashMap<String, InfoPair<R, N>>();

		public GroupedRelationInfo(int estimatedSize) {
			// Only a positive estimate replaces the default map.
			if (estimatedSize > 0) {
				this.infoMap = new LinkedHashMap<String, InfoPair<R, N>>(estimatedSize);
			}
		}

		public String getEntityNumber() {
			return entityNumber;
		}

		public void setEntityNumber(String entityNumber) {
			this.entityNumber = entityNumber;
		}

		public BillTypeInfo getBillType() {
			return billType;
		}

		public void setBillType(BillTypeInfo billType) {
			this.billType = billType;
		}

		/**
		 * Keyed by business key, so a repeated key keeps the first row and node. The first
		 * accepted row and key become the group's representative, so they always belong to the
		 * same bill.
		 */
		public void addRelationInfo(R row, N node, String businessKey) {
			// Dirty Data
			if (infoMap.containsKey(businessKey)) {
				return;
			}
			if (this.oneRow == null) {
				this.oneRow = row;
			}
			if (oneBillId == null) {
				oneBillId = businessKey;
			}
			infoMap.put(businessKey, new InfoPair<R, N>(row, node));
		}

		public List<String> getBillIds() {
			// Returns a fresh list in insertion order on each call; changing it does not touch the
			// group.
			return new ArrayList<String>(infoMap.keySet());
		}

		public String getOneBusinessKey() {
			return oneBillId != null ? oneBillId : "";
		}

		public R getOneRow() {
			return oneRow;
		}

		public Collection<N> getNodes(){
			Collection<N> nodes = new ArrayList<N>(infoMap.size());
			for(InfoPair<R, N> pair : infoMap.values()){
				nodes.add(pair.getNode());
			}
			return nodes;
		}

		public Map<R, N> getRowNodeMap() {
			// Built as a HashMap, so its iteration order is not the group's insertion order.
			Map<R, N> map = new HashMap<R, N>(infoMap.size());
			for (InfoPair<R, N> pair : infoMap.values()) {
				map.put(pair.getRow(), pair.getNode());
			}
			return map;
		}

		/**
		 * 拆解当前分组，返回含有部分数据的新分组
		 *
		 * @param ids 需要获取数据的Key值
		 * @return 含有部分数据的新分组
		 */
		public GroupedRelationInfo<R, N> getPart(List<String> ids) {
			// Each id must be a key of this group, or pair is null and the call throws. The part's
			// first id becomes its representative, and its bill type is left for the caller to
			// set.
			GroupedRelationInfo<R, N> part = new GroupedRelationInfo<R, N>(ids.size());
			part.setEntityNumber(this.entityNumber);
			for (String id : ids) {
				InfoPair<R, N> pair = this.infoMap.get(id);
				part.addRelationInfo(pair.getRow(), pair.getNode(), id);
			}
			return part;
		}
	}

	/**
	 * 单据映射数据对象与节点数据对象的组合<br/>
	 *
	 * @param <R> 单据映射数据对象
	 * @param <N> 上下游节点数据对象
	 */
	private static class InfoPair<R, N> {
		private R row;
		private N node;

		public InfoPair(R row, N node) {
			this.row = row;
			this.node = node;
		}

		public R getRow() {
			return row;
		}

		public N getNode() {
			return node;
		}
	}

}
