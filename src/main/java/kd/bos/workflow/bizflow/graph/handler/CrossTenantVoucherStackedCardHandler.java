/*
 * Opens the vouchers of a stacked cross-tenant card as a list page in the other tenant. It borrows
 * the tenant base URL from a CrossTenantVoucherCardHandler instance. It then adds list parameters
 * and the stacked ids in bracketed, comma-separated form.
 */
package kd.bos.workflow.bizflow.graph.handler;

import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;

/**
 * 跨租户凭证端聚合卡片单处理
 */
public class CrossTenantVoucherStackedCardHandler extends CrossTenantStackedBillRelationCardHandler {

	@Override
	public void clickHyperLink(IFormView view, Map<String, Object> param) {
		CrossTenantVoucherCardHandler handler = new CrossTenantVoucherCardHandler();
		StringBuilder url = new StringBuilder(handler.getBaseUrl(param));
		url.append("?type=list&formId=bos_list");
		url.append("&billFormId=").append("gl_voucher");
		// For cached ids ["11", "12"], this appends "&linkQueryPkIds=[11,12]".
		url.append("&linkQueryPkIds=").append(getQueryPkIds(view, param));
		view.openUrl(url.toString());
	}

	/**
	 * 最多取100个单据，拼接参数链接格式
	 */
	private String getQueryPkIds(IFormView view, Map<String, Object> param) {
		List<String> ids = getStackedBillIds(view, param);
		// At most the first 100 ids are used. With 150 ids, indexes 0 to 99 are sent; an empty
		// list gives "[]".
		int size = Math.min(100, ids.size());
		StringBuilder idList = new StringBuilder("[");
		for (int i = 0; i < size; i++) {
			idList.append(ids.get(i));
			// A comma goes only between ids, never after the last one.
			if (i < size - 1) {
				idList.append(",");
			}
		}
		idList.append("]");
		return idList.toString();
	}

}
