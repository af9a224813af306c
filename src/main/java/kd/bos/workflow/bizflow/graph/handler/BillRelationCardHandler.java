/*
 * Default card handler for a same-tenant bill relation. It looks up the permission flag and the
 * loaded bill in the shared bill map, keyed by entity number plus business key, and fills the
 * card's common display fields. When a bill was loaded, it attaches the bill and its unreadable
 * fields to the card data and copies name, department and status. Hyperlink clicks open that
 * single bill in view mode through CardLinkManager. Card selection and deselection are forwarded
 * to the form's graph plugin.
 */
package kd.bos.workflow.bizflow.graph.handler;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.workflow.bizflow.graph.model.BillCardData;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.model.BillRelationGraphData;
import kd.bos.workflow.bizflow.graph.model.CardBillInfo;
import kd.bos.workflow.bizflow.graph.util.BizFlowGraphUtil;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecConstants;

public class BillRelationCardHandler extends AbstractBillRelationCardHandler<BillRelation> {

	
	@Override
	protected boolean isHasPermission(BillRelation relation, Map<String, CardBillInfo> billMap) {
		// The bill map must contain this key; a missing entry leaves billInfo null and the next
		// call throws a NullPointerException.
		String uniqueKey = BizFlowGraphUtil.getUniqueKey(relation.getEntityNumber(), relation.getBusinessKey());
		CardBillInfo billInfo = billMap.get(uniqueKey);
		return billInfo.isHasPermission();
	}
	
	@Override
	protected void setBillRelationCardContent(BillRelation relation, Map<String, BillRelation> relMap, Map<String, CardBillInfo> billMap, BillRelationGraphData graphData) {
		String uniqueKey = BizFlowGraphUtil.getUniqueKey(relation.getEntityNumber(), relation.getBusinessKey());
		CardBillInfo billInfo = billMap.get(uniqueKey);
		DynamicObject dynamicObject = billInfo.getBill();
		Map<String, Object> datas = relation.getDatas();
		// Common fields are written before the null check, so a card without a loaded bill still
		// shows title, bill number and identity data.
		setCommonDatas(relation, datas);
		BillCardData cardData = relation.getCardData();
		// With a null bill, the name, department and status keys are not written at all.
		if (dynamicObject != null) {
			cardData.setBill(dynamicObject);
			cardData.addCanNotReadFields(billInfo.getCanNotReadFields());
			setBillCardFieldValue(datas, cardData);
		}
	}

	/**
	 * Copies identity and tenant data into the card; the entity name goes under both the title and
	 * entity-name keys, and the method is protected so the cross-tenant subclass can reuse it.
	 */
	protected void setCommonDatas(BillRelation relation, Map<String, Object> datas) {
		datas.put(GraphCodecConstants.KEY_TITLE, relation.getEntityName());
		datas.put(GraphCodecConstants.KEY_SUBTITLE, relation.getBillNo());
		datas.put(GraphCodecConstants.KEY_BUSINESSKEY, relation.getBusinessKey());
		datas.put(GraphCodecConstants.KEY_ENTITYNAME, relation.getEntityName());
		datas.put(GraphCodecConstants.KEY_ENTITYNUMBER, relation.getEntityNumber());
		datas.put(GraphCodecConstants.KEY_ACTIVITYINSTID, relation.getActivityInstId());
		datas.put(GraphCodecConstants.KEY_HASCUSTOMRELATION, relation.isHasCustomRelation());
		datas.put(GraphCodecConstants.KEY_ACCOUNTID, relation.getAccountId());
		datas.put(GraphCodecConstants.KEY_TENANTID, relation.getTenantId());
	}
	
	@Override
	public void clickHyperLink(IFormView view, Map<String, Object> param) {
		// Entity number and business key are cast from the click parameters, so a non-String value
		// there throws ClassCastException.
		String entityNumber = (String) param.get(GraphCodecConstants.KEY_ENTITYNUMBER);
		String businessKey = (String) param.get(GraphCodecConstants.KEY_BUSINESSKEY);
		getCardLinkManager(view).clickShowSingleBillLink(view, entityNumber, businessKey);
	}
	
	@Override
	public void selectCard(IFormView view, Map<String, Object> param) {
		// The plugin lookup never returns null; on a form without a graph plugin the interface's
		// default methods handle the event.
		IBillRelationGraphPluginHandler plugin = getBillRelationGraphHandlerPlugin(view);
		plugin.selectCard(param);
		
	}
	
	@Override
	public void deselectCard(IFormView view, Map<String, Object> param) {
		IBillRelationGraphPluginHandler plugin = getBillRelationGraphHandlerPlugin(view);
		plugin.deselectCard(param);
	}
	
}
