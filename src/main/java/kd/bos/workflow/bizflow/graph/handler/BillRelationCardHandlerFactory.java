/*
 * Chooses the card handler for a bill relation from two facts: whether the relation is stacked,
 * and whether its tenant and account make it cross-tenant. Cross-tenant relations whose entity
 * number is gl_voucher get a new voucher handler on every call. The four other combinations share
 * one lazily created instance each, cached in a static map under a type key.
 */
package kd.bos.workflow.bizflow.graph.handler;

import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.model.StackedBillRelation;
import kd.bos.workflow.bizflow.graph.util.BizFlowGraphUtil;

public class BillRelationCardHandlerFactory {
	private static final String TYPE_COMMON = "common";
	private static final String TYPE_STACKED = "stacked";
	private static final String TYPE_CROSSTENANT_COMMON = "crossTenantCommon";
	private static final String TYPE_CROSSTENANT_STACKED = "crossTenantStacked";
	
	/**
	 * Cache of shared handlers keyed by the TYPE_ constants; it starts empty and, since only those
	 * four keys are ever passed, it holds at most four entries.
	 */
	private static Map<String, IBillRelationCardHandler> handlerMap = new HashMap<>();
	
	private BillRelationCardHandlerFactory() {
		
	}

	public static IBillRelationCardHandler getBillRelationCardHandler(BillRelation relation) {
		boolean stacked = relation instanceof StackedBillRelation;
		String tenantId = relation.getTenantId();
		String accountId = relation.getAccountId();
		String entityNumber = relation.getEntityNumber();
		return getBillRelationCardHandler(stacked, tenantId, accountId, entityNumber);
	}

	public static IBillRelationCardHandler getBillRelationCardHandler(boolean stacked, String tenantId, String accountId, String entityNumber) {
		// The cross-tenant test comes first; for example, stacked=true with a cross-tenant pair
		// yields the crossTenantStacked handler, or a new stacked voucher handler when the entity
		// is gl_voucher.
		boolean isCrossTenant = BizFlowGraphUtil.isCrossTenant(tenantId, accountId);
		if (isCrossTenant) {
			return getCrossTenantBillRelationCardHandler(stacked, entityNumber);
		}
		return getBillRelationCardHandler(stacked);
	}

	private static IBillRelationCardHandler getBillRelationCardHandler(boolean stacked) {
		if (stacked) {
			return getBillRelationCardHandler(TYPE_STACKED);
		} else {
			return getBillRelationCardHandler(TYPE_COMMON);
		}
	}
	
	private static IBillRelationCardHandler getCrossTenantBillRelationCardHandler(boolean stacked, String entityNumber) {
		if ("gl_voucher".equals(entityNumber)) {
			return getCrossTenantVoucherBillRelationCardHandler(stacked);
		}
		if (stacked) {
			return getBillRelationCardHandler(TYPE_CROSSTENANT_STACKED);
		} else {
			return getBillRelationCardHandler(TYPE_CROSSTENANT_COMMON);
		}
	}
	
	/**
	 * Voucher handlers are not cached, so each request builds a separate instance.
	 */
	private static IBillRelationCardHandler getCrossTenantVoucherBillRelationCardHandler(boolean stacked) {
		if (stacked) {
			return new CrossTenantVoucherStackedCardHandler();
		} else {
			return new CrossTenantVoucherCardHandler();
		}
	}
	
	/**
	 * Lazy lookup: the first request for a type builds and stores its handler, and later requests
	 * reuse it. Every caller passes one of the four constants, so the switch always assigns a
	 * non-null handler.
	 */
	private static IBillRelationCardHandler getBillRelationCardHandler(String type) {
		IBillRelationCardHandler handler = handlerMap.get(type);
		if (handler == null) {
			switch (type) {
				case TYPE_STACKED:
					handler = new StackedBillRelationCardHandler();
					break;
				case TYPE_COMMON:
					handler = new BillRelationCardHandler();
					break;
				case TYPE_CROSSTENANT_STACKED:
					handler = new CrossTenantStackedBillRelationCardHandler();
					break;
				case TYPE_CROSSTENANT_COMMON:
					handler = new CrossTenantBillRelationCardHandler();
					break;
			}
			handlerMap.put(type, handler);
		}
		return handler;
	}
}
