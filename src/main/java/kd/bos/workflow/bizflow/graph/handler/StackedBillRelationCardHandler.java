/*
 * Handles cards that stack several bills into one node. Setting the content writes the shared
 * fields to the relation's own data map. When the stacked size is positive, it also adds a
 * subtitle, a name showing the bill count, and the business keys, registered in the graph data
 * under the card's resource id. Otherwise it only logs. Click and select get the card's bill ids
 * back from the page cache through getStackedBillIds. Clicking opens a bill list through the card
 * link manager, and selecting passes the ids to the graph plugin. Subclasses reuse setCommonData
 * and getStackedBillIds.
 */
package kd.bos.workflow.bizflow.graph.handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.model.BillRelationGraphData;
import kd.bos.workflow.bizflow.graph.model.CardBillInfo;
import kd.bos.workflow.bizflow.graph.model.StackedBillRelation;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.BillCirculateRelationConstants;

/**
 * 堆叠的关联卡片处理器。查看详情打开卡片列表页
 */
@SuppressWarnings("unchecked")
public class StackedBillRelationCardHandler extends AbstractBillRelationCardHandler<StackedBillRelation> {

	/**
	 * 聚合卡片默认有权限查看
	 */
	@Override
	protected boolean isHasPermission(StackedBillRelation relation, Map<String, CardBillInfo> billMap) {
		// billMap is not read, so the answer does not depend on any bill's permission data.
		return true;
	}

	@Override
	protected void setBillRelationCardContent(StackedBillRelation relation, Map<String, BillRelation> relMap,
			Map<String, CardBillInfo> billMap, BillRelationGraphData graphData) {
		Map<String, Object> datas = relation.getDatas();
		List<String> businessKeys = relation.getStackedBusKeys();
		// Only getStackedSize decides the branch, not the length of businessKeys. For example,
		// size 5 gives the name "单据总数：5" (total bills: 5).
		int size = relation.getStackedSize();
		setCommonData(relation, relMap, datas);
		if (size > 0) {
			datas.put(GraphCodecConstants.KEY_SUBTITLE,
					ResManager.loadKDString("查看有权限的单据", "StackedBillRelationCardHandler_1", "bos-wf-engine", new Object[0]));
			datas.put("name", String.format(
					ResManager.loadKDString("单据总数：%s", "StackedBillRelationCardHandler_2", "bos-wf-engine", new Object[0]),
					size));
			graphData.getBusinessKeysMap().put(relation.getResourceId(relMap), businessKeys);
		} else {
			logger.debug(String.format("The card %s (%s) has no data and may have been deleted.",
					relation.getResourceId(relMap), relation.getBusinessKey()));
		}
	}

	/**
	 * Writes the fields that every stacked card carries, with KEY_ISSTACKED always true.
	 * getStackedBillIds builds its cache key from a KEY_ITEMID value, which is the resource id
	 * written here.
	 */
	protected void setCommonData(StackedBillRelation relation, Map<String, BillRelation> relMap,
			Map<String, Object> datas) {
		datas.put(GraphCodecConstants.KEY_TITLE, relation.getEntityName());
		datas.put(GraphCodecConstants.KEY_ENTITYNUMBER, relation.getEntityNumber());
		datas.put(GraphCodecConstants.KEY_ITEMID, relation.getResourceId(relMap));
		datas.put(GraphCodecConstants.KEY_ISSTACKED, true);
		datas.put(GraphCodecConstants.KEY_ACCOUNTID, relation.getAccountId());
		datas.put(GraphCodecConstants.KEY_TENANTID, relation.getTenantId());
	}

	@Override
	public void clickHyperLink(IFormView view, Map<String, Object> param) {
		String entityNumber = (String) param.get(GraphCodecConstants.KEY_ENTITYNUMBER);
		String title = (String) param.get(GraphCodecConstants.KEY_TITLE);
		// The title and entity number from the parameters are passed along with the ids to open
		// the bill list.
		List<String> ids = getStackedBillIds(view, param);
		getCardLinkManager(view).clickShowBillListLink(view, title, entityNumber, ids);
	}

	/**
	 * 获取聚合节点中单据关键字id列表
	 */
	protected List<String> getStackedBillIds(IFormView view, Map<String, Object> param) {
		String itemId = (String) param.get(GraphCodecConstants.KEY_ITEMID);
		// The key is "<CACHEKEY_STACKEDBILLIDS>.<itemId>". A null item id becomes "null" in the
		// key, and a missing entry yields a new empty list.
		String billIdStr = view.getPageCache().get(String.format("%s.%s", BillCirculateRelationConstants.CACHEKEY_STACKEDBILLIDS, itemId));
		if (billIdStr != null) {
			// The JSON is read as a raw List. The class-level @SuppressWarnings("unchecked")
			// covers returning it as List<String>.
			return SerializationUtils.fromJsonString(billIdStr, List.class);
		}
		return new ArrayList<>();
	}

	@Override
	public void selectCard(IFormView view, Map<String, Object> params) {
		IBillRelationGraphPluginHandler plugin = getBillRelationGraphHandlerPlugin(view);
		List<String> ids = getStackedBillIds(view, params);
		// The caller's map is changed: the ids are added under PARAM_BILLIDS before the plugin
		// sees it.
		params.put(BillCirculateRelationConstants.PARAM_BILLIDS, ids);
		plugin.selectStackedCard(params);
	}

	@Override
	public void deselectCard(IFormView view, Map<String, Object> param) {
		IBillRelationGraphPluginHandler plugin = getBillRelationGraphHandlerPlugin(view);
		// Unlike selectCard, no ids are added; the parameters pass through unchanged.
		plugin.deselectStackedCard(param);
	}
}
