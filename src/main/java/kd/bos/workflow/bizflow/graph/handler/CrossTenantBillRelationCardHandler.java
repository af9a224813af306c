/*
 * Card handler for bills owned by another tenant. It treats every such card as viewable and fills
 * the common fields. Because no bill data is loaded, it then replaces the name with a localized
 * cross-tenant label and the subtitle with a view-bill label. A hyperlink click builds a URL to
 * the other tenant's tracker form, carrying form id, bill id and account, and selection events are
 * ignored.
 */
package kd.bos.workflow.bizflow.graph.handler;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.service.ctbotp.utils.CtBotpApiUtils;
import kd.bos.service.ctbotp.utils.CtBotpTenantUtils;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.model.BillRelationGraphData;
import kd.bos.workflow.bizflow.graph.model.CardBillInfo;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecConstants;

public class CrossTenantBillRelationCardHandler extends BillRelationCardHandler {

	@Override
	protected boolean isHasPermission(BillRelation relation, Map<String, CardBillInfo> billMap) {
		// Always true, so the base class never locks these cards and always calls the content step
		// below.
		return true;
	}

	@Override
	protected void setBillRelationCardContent(BillRelation relation, Map<String, BillRelation> relMap, Map<String, CardBillInfo> billMap, BillRelationGraphData graphData) {
		Map<String, Object> datas = relation.getDatas();
		setCommonDatas(relation, datas);
		datas.put("name", ResManager.loadKDString("跨租户单据", "CrossTenantBillRelationCardHandler_1", "bos-wf-engine", new Object[0]));
		// Overwrites the subtitle that setCommonDatas just set to the bill number.
		datas.put(GraphCodecConstants.KEY_SUBTITLE, ResManager.loadKDString("查看单据", "CrossTenantBillRelationCardHandler_2", "bos-wf-engine", new Object[0]));
	}

	@Override
	public void clickHyperLink(IFormView view, Map<String, Object> param) {
		RequestContext context = RequestContext.get();
		// Without a request context the click is ignored and no URL is opened.
		if (context == null) {
			return;
		}
		String entityNumber = (String) param.get(GraphCodecConstants.KEY_ENTITYNUMBER);
		String businessKey = (String) param.get(GraphCodecConstants.KEY_BUSINESSKEY);
		String accountId = (String) param.get(GraphCodecConstants.KEY_ACCOUNTID);
		String tenantId = (String) param.get(GraphCodecConstants.KEY_TENANTID);
		// The tenant record is looked up with the tenant and account ids from the click
		// parameters, and its base URL starts the link.
		DynamicObject tenant = CtBotpTenantUtils.getTenantInfoById(tenantId, accountId);
		StringBuilder url = new StringBuilder();
		url.append(CtBotpApiUtils.getUrl(tenant));
		// Values are appended as given; for example, entity X with key 42 yields
		// ...?formId=bos_ctbotp_lookuptracker&billFormId=X&billId=42&accountId= followed by the
		// account id.
		url.append("?formId=bos_ctbotp_lookuptracker");
		url.append("&billFormId=").append(entityNumber);
		url.append("&billId=").append(businessKey);
		url.append("&accountId=").append(accountId);
		view.openUrl(url.toString());
	}
	
	/**
	 * Overrides the base forwarding to the graph plugin, so cross-tenant cards never notify it of
	 * selection or deselection.
	 */
	@Override
	public void selectCard(IFormView view, Map<String, Object> param) {
		//do nothing
		
	}
	
	@Override
	public void deselectCard(IFormView view, Map<String, Object> param) {
		//do nothing
		
	}
	
}
