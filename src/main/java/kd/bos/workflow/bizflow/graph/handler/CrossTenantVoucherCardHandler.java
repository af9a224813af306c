/*
 * Opens the voucher behind a single cross-tenant card by URL, not as a form in this view.
 * getBaseUrl looks up the tenant record by the click's tenant and account ids and gets that
 * tenant's URL from CtBotpApiUtils. clickHyperLink adds the voucher form id, the business key and
 * the account id. CrossTenantVoucherStackedCardHandler reuses getBaseUrl.
 */
package kd.bos.workflow.bizflow.graph.handler;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.service.ctbotp.utils.CtBotpApiUtils;
import kd.bos.service.ctbotp.utils.CtBotpTenantUtils;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecConstants;

/**
 * 跨租户凭证单端卡片处理，直接打开url
 */
public class CrossTenantVoucherCardHandler extends CrossTenantBillRelationCardHandler {

	@Override
	public void clickHyperLink(IFormView view, Map<String, Object> param) {
		String businessKey = (String) param.get(GraphCodecConstants.KEY_BUSINESSKEY);
		String accountId = (String) param.get(GraphCodecConstants.KEY_ACCOUNTID);
		// For business key "123" and account "A1", the result is the base URL followed by
		// "?formId=gl_voucher&billId=123&accountId=A1".
		StringBuilder url = new StringBuilder(getBaseUrl(param));
		url.append("?formId=").append("gl_voucher");
		url.append("&billId=").append(businessKey);
		url.append("&accountId=").append(accountId);
		view.openUrl(url.toString());
	}

	/**
	 * Protected so that the stacked voucher handler in this package can build the same tenant base
	 * URL.
	 */
	protected String getBaseUrl(Map<String, Object> param) {
		String accountId = (String) param.get(GraphCodecConstants.KEY_ACCOUNTID);
		String tenantId = (String) param.get(GraphCodecConstants.KEY_TENANTID);
		DynamicObject tenant = CtBotpTenantUtils.getTenantInfoById(tenantId, accountId);
		return CtBotpApiUtils.getUrl(tenant);
	}

}
