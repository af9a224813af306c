/* Stand-in for the host platform: what a form is shown with: form id, parameters, style and callback. */
package kd.bos.form;

import com.alibaba.fastjson.JSON;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FormShowParameter {

	private String formId;
	private String caption;
	private String appId;
	private String parentPageId;
	private OpenStyle openStyle;
	private Map<String, Object> customParams;
	private boolean hasRight;
	private boolean showTitle;
	private CloseCallBack closeCallBack;
	private kd.bos.bill.OperationStatus status;

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getParentPageId() {
		return parentPageId;
	}

	public void setParentPageId(String parentPageId) {
		this.parentPageId = parentPageId;
	}

	public OpenStyle getOpenStyle() {
		return openStyle;
	}

	public void setOpenStyle(OpenStyle openStyle) {
		this.openStyle = openStyle;
	}

	public Map<String, Object> getCustomParams() {
		return customParams;
	}

	public void setCustomParams(Map<String, Object> customParams) {
		this.customParams = customParams;
	}

	public boolean getHasRight() {
		return hasRight;
	}

	public void setHasRight(boolean hasRight) {
		this.hasRight = hasRight;
	}

	public boolean getShowTitle() {
		return showTitle;
	}

	public void setShowTitle(boolean showTitle) {
		this.showTitle = showTitle;
	}

	public CloseCallBack getCloseCallBack() {
		return closeCallBack;
	}

	public void setCloseCallBack(CloseCallBack closeCallBack) {
		this.closeCallBack = closeCallBack;
	}

	public kd.bos.bill.OperationStatus getStatus() {
		return status;
	}

	public void setStatus(kd.bos.bill.OperationStatus status) {
		this.status = status;
	}

	private final String pageId = UUID.randomUUID().toString().replace("-", "");
	private final Map<String, Object> clientParams = new HashMap<>();

	public FormShowParameter() {
		this.openStyle = new OpenStyle();
		this.customParams = new HashMap<>();
	}

	public String getPageId() {
		return pageId;
	}

	public void setCustomParam(String key, Object value) {
		customParams.put(key, value);
	}

	public Object getCustomParam(String key) {
		return customParams.get(key);
	}

	public void setClientParam(String key, Object value) {
		clientParams.put(key, value);
	}

	/** The parameter as JSON, as the host hands it to a client page. */
	public static String toJsonString(FormShowParameter parameter) {
		return JSON.toJSONString(parameter);
	}
}
