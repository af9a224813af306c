/*
 * Fills in and handles stacked cards that stand for bills in another tenant. Setting the content
 * writes the shared card fields, a fixed "view details" subtitle and a "cross-tenant bill" name.
 * It also registers the stacked business keys under the card's resource id in the graph data. A
 * link click reads the cached stacked bill ids through getStackedBillIds and matches them, with
 * the card's tenant and account, against one sync-log entity and then, if nothing is found, the
 * other. The matched log ids open as a track-down or track-up list in a new main tab. Select and
 * deselect do nothing here.
 */
package kd.bos.workflow.bizflow.graph.handler;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.model.BillRelationGraphData;
import kd.bos.workflow.bizflow.graph.model.CardBillInfo;
import kd.bos.workflow.bizflow.graph.model.StackedBillRelation;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecConstants;

public class CrossTenantStackedBillRelationCardHandler extends StackedBillRelationCardHandler {

	@Override
	protected void setBillRelationCardContent(StackedBillRelation relation, Map<String, BillRelation> relMap,
			Map<String, CardBillInfo> billMap, BillRelationGraphData graphData) {
		// Unlike the parent, there is no check on the stacked size, so the subtitle and name are
		// always written and the keys are always registered, even for an empty stack.
		Map<String, Object> datas = relation.getDatas();
		setCommonData(relation, relMap, datas);
		datas.put(GraphCodecConstants.KEY_SUBTITLE,
				ResManager.loadKDString("查看详情", "CrossTenantStackedBillRelationCardHandler_1", "bos-wf-engine", new Object[0]));
		datas.put("name",
				ResManager.loadKDString("跨租户单据", "CrossTenantBillRelationCardHandler_1", "bos-wf-engine", new Object[0]));
		// Keyed by the same resource id that setCommonData stores as the item id.
		graphData.getBusinessKeysMap().put(relation.getResourceId(relMap), relation.getStackedBusKeys());

	}

	@Override
	public void clickHyperLink(IFormView view, Map<String, Object> param) {
		// Both values are cast to String from the click parameters and narrow both sync-log
		// queries below.
		String accountId = (String) param.get(GraphCodecConstants.KEY_ACCOUNTID);
		String tenantId = (String) param.get(GraphCodecConstants.KEY_TENANTID);
		// 根据接收表单的businessKey查询对应转换的单据id
		List<String> billIds = getStackedBillIds(view, param);
		// The cached ids are strings, and the "in" filters below get them as a List<Long>.
		List<Long> longIds = BizFlowUtil.getLongBusinessKeys(billIds);
		ListShowParameter listShowParameter = new ListShowParameter();
		listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// Default list form, replaced by the track-up form when the first query matches nothing.
		listShowParameter.setBillFormId("bos_ctbotp_trackdown");
		listShowParameter.setCaption(
				ResManager.loadKDString("转换详情", "CrossTenantStackedBillRelationCardHandler_2", "bos-wf-engine", new Object[0]));
		listShowParameter.setShowTitle(false);
		// All three filters apply together: bill id in the stacked ids, tenant code equal to
		// tenantId and account id equal to accountId. Only the id column is read.
		QFilter[] filters = { new QFilter("tbillid", "in", longIds), new QFilter("ttenantcode", "=", tenantId),
				new QFilter("taccountid", "=", accountId) };
		DynamicObjectCollection billLinks = QueryServiceHelper.query("bos_ctbotp_synclog_s", "id", filters);
		// 如果不是该账套中租户所在的单据查不到任何数据，查询下游单据
		if (billLinks.isEmpty()) {
			filters = new QFilter[] { new QFilter("sbillid", "in", longIds),
					new QFilter("stenantcode", "=", tenantId), new QFilter("saccountid", "=", accountId) };
			billLinks = QueryServiceHelper.query("bos_ctbotp_synclog_t", "id", filters);
			listShowParameter.setBillFormId("bos_ctbotp_trackup");
		}
		// Nothing was found in either log, so the item id, tenant and account are logged and -1
		// becomes the only link-query key.
		if (billLinks.isEmpty()) {
			String itemId = (String) param.get(GraphCodecConstants.KEY_ITEMID);
			logger.info(String.format("No associated information found. itemId: %s, tenantId: %s, accountId: %s",
					itemId, tenantId, accountId));
			listShowParameter.addLinkQueryPkId(-1);
		} else {
			// Each matched log row's id is added as a link-query primary key.
			for (DynamicObject billLink : billLinks) {
				listShowParameter.addLinkQueryPkId(billLink.get("id"));
			}
		}
		view.showForm(listShowParameter);
	}

	/**
	 * Empty overrides; the parent would put the ids into the parameters and notify the graph
	 * plugin.
	 */
	@Override
	public void selectCard(IFormView view, Map<String, Object> param) {
	}

	@Override
	public void deselectCard(IFormView view, Map<String, Object> param) {
	}
}
