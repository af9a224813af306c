/*
 * Base for handlers that fill one card of a bill-relation graph. setCardContent asks the subclass
 * whether the viewer may see the bill. It then either lets the subclass fill the card or marks the
 * relation's data map as locked, with the entity name as title and a localized no-permission tip.
 * Subclasses supply the permission check and the content step. They reuse helpers that copy name,
 * department and status into the card, build a link manager from the hosting form's
 * permission-strategy parameter, and find the form's graph plugin.
 */
package kd.bos.workflow.bizflow.graph.handler;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bizflow.graph.model.BillCardData;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.model.BillRelationGraphData;
import kd.bos.workflow.bizflow.graph.model.CardBillInfo;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.BillCirculateRelationConstants;

public abstract class AbstractBillRelationCardHandler<T extends BillRelation> implements IBillRelationCardHandler {
	protected Log logger = LogFactory.getLog(getClass());
	
	@Override
	public void setCardContent(BillRelation billRelation, Map<String, BillRelation> relMap, Map<String, CardBillInfo> billMap, BillRelationGraphData graphData) {
		// Erased cast, so it cannot fail here; a relation of the wrong subtype fails only once a
		// subclass's typed overrides receive it.
		@SuppressWarnings("unchecked")
		T relation = (T) billRelation;
		boolean hasPermission = isHasPermission(relation, billMap);
		if (hasPermission) {
			setBillRelationCardContent(relation, relMap, billMap, graphData);
		} else {
			// A locked card skips the subclass content step completely, so its data map gets only
			// the lock flag, the title and the tip.
			Map<String, Object> datas = relation.getDatas();
			datas.put(GraphCodecConstants.KEY_LOCK, true);
			datas.put(GraphCodecConstants.KEY_TITLE, relation.getEntityName());
			datas.put(GraphCodecConstants.KEY_LOCKTIP, ResManager.loadKDString("无查看权限", "AbstractBillRelationCardHandler_1", "bos-wf-engine", new Object[0]));
		}
	}
	
	protected abstract boolean isHasPermission(T relation, Map<String, CardBillInfo> billMap);
	
	protected abstract void setBillRelationCardContent(T relation, Map<String, BillRelation> relMap, Map<String, CardBillInfo> billMap, BillRelationGraphData graphData);
	
	/**
	 * Writes the three display values under fixed keys, overwriting any earlier values in the same
	 * map.
	 */
	protected void setBillCardFieldValue(Map<String, Object> datas, BillCardData cardData) {
		datas.put("name", cardData.getName());
		datas.put("department", cardData.getDepartment());
		datas.put("status", cardData.getStatus());
	}
	
	protected CardLinkManager getCardLinkManager(IFormView view){
		// If the form carries no strategy parameter this passes null, which CardLinkManager treats
		// like any value other than its none constant and therefore checks permissions.
		String permStrategy = (String) view.getFormShowParameter().getCustomParam(BillCirculateRelationConstants.PARAM_PERMSTRATEGY);
		return new CardLinkManager(permStrategy);
	}
	
	/**
	 * Returns the first plugin on the form that implements the graph plugin interface, in the
	 * proxy's plugin order. If none does, it returns an anonymous instance that relies only on the
	 * interface's default methods, so callers never get null.
	 */
	protected IBillRelationGraphPluginHandler getBillRelationGraphHandlerPlugin(IFormView view) {
		FormViewPluginProxy pluginProxy = view.getService(FormViewPluginProxy.class);
		List<IFormPlugin> plugins = pluginProxy.getPlugIns();
		for (IFormPlugin plugin : plugins) {
			if (plugin instanceof IBillRelationGraphPluginHandler) {
				return (IBillRelationGraphPluginHandler) plugin;
			}
		}
		
		return new IBillRelationGraphPluginHandler() {
		};
	}
	
	
	
}
