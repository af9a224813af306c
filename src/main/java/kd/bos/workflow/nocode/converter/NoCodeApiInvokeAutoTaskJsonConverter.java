/*
 * Converts an API-invoking automatic task between the no-code and workflow forms by copying a
 * fixed set of request, response, authentication and flow-control settings one key at a time. Each
 * forward copy goes through setNoCodePropertyValue into the properties object produced by the
 * superclass. The reverse step reads every key back under the same name through
 * getNoCodePropertyValue, so a key added to only one side will not survive a round trip. The node
 * is always stored with the AutoMicroServiceTask stencil.
 */
package kd.bos.workflow.nocode.converter;

import com.alibaba.fastjson.JSONObject;

/**
 * API调用自动任务JSON 转换
 * 
 */
public class NoCodeApiInvokeAutoTaskJsonConverter extends NoCodeAutoMicroServiceJsonConverter {

	private static final String METHOD = "method";
	private static final String URL = "url";
	private static final String SSLAUTH = "sslAuth";
	private static final String REQUESTHEADER = "requestHeader";
	private static final String REQUESTBODY = "requestBody";
	private static final String WHITELIST = "whiteList";
	private static final String QUERYNUMBER = "queryNumber";
	private static final String TOPNUMBER = "topNumber";
	private static final String MULTIARGNAME = "multiArgName";
	private static final String RESPONSEPARAMS = "responseParams";
	private static final String TIMEOUT = "timeout";
	private static final String TERMINATEFLOW = "terminateFlow";
	private static final String TESTAPI = "testApi";
	private static final String APIMODE = "apiMode";
	private static final String AUTHMODE = "authMode";
	private static final String USERNAME = "username";
	/**
	 * The constant's value, not its name, is the key on both sides, so this setting travels under
	 * "password".
	 */
	private static final String SECRETKEY = "password";
	private static final String ACCESSTOKENURL = "accessTokenUrl";
	private static final String TOKENTIMEOUT = "tokenTimeout";

	@Override
	public JSONObject convertToWorkflowJson(NoCodeJsonConvertContext context, JSONObject noCodeJson) {
		JSONObject workflowJson = super.convertToWorkflowJson(context, noCodeJson);
		JSONObject properties = workflowJson.getJSONObject("properties");
		// The typed getter matches how the reverse step treats each key: getString for keys cast
		// back to String, getBoolean for flags, and plain get for structured or numeric values,
		// which are passed along as read.
		String method = noCodeJson.getString(METHOD);
		setNoCodePropertyValue(properties, METHOD, method);

		String url = noCodeJson.getString(URL);
		setNoCodePropertyValue(properties, URL, url);

		// getBoolean gives null when the key is absent, so an unset flag stays unset instead of
		// becoming false.
		Boolean sslAuth = noCodeJson.getBoolean(SSLAUTH);
		setNoCodePropertyValue(properties, SSLAUTH, sslAuth);

		Object requestHeader = noCodeJson.get(REQUESTHEADER);
		setNoCodePropertyValue(properties, REQUESTHEADER, requestHeader);

		Object requestBody = noCodeJson.get(REQUESTBODY);
		setNoCodePropertyValue(properties, REQUESTBODY, requestBody);

		String whiteList = noCodeJson.getString(WHITELIST);
		setNoCodePropertyValue(properties, WHITELIST, whiteList);

		String queryNumber = noCodeJson.getString(QUERYNUMBER);
		setNoCodePropertyValue(properties, QUERYNUMBER, queryNumber);

		Object topNumber = noCodeJson.get(TOPNUMBER);
		setNoCodePropertyValue(properties, TOPNUMBER, topNumber);

		String multiArgName = noCodeJson.getString(MULTIARGNAME);
		setNoCodePropertyValue(properties, MULTIARGNAME, multiArgName);

		Object responseParams = noCodeJson.get(RESPONSEPARAMS);
		setNoCodePropertyValue(properties, RESPONSEPARAMS, responseParams);

		Object timeout = noCodeJson.get(TIMEOUT);
		setNoCodePropertyValue(properties, TIMEOUT, timeout);

		Boolean terminateFlow = noCodeJson.getBoolean(TERMINATEFLOW);
		setNoCodePropertyValue(properties, TERMINATEFLOW, terminateFlow);

		String testApi = noCodeJson.getString(TESTAPI);
		setNoCodePropertyValue(properties, TESTAPI, testApi);

		String apiMode = noCodeJson.getString(APIMODE);
		setNoCodePropertyValue(properties, APIMODE, apiMode);

		String authMode = noCodeJson.getString(AUTHMODE);
		setNoCodePropertyValue(properties, AUTHMODE, authMode);

		String username = noCodeJson.getString(USERNAME);
		setNoCodePropertyValue(properties, USERNAME, username);

		String password = noCodeJson.getString(SECRETKEY);
		setNoCodePropertyValue(properties, SECRETKEY, password);

		String accessTokenUrl = noCodeJson.getString(ACCESSTOKENURL);
		setNoCodePropertyValue(properties, ACCESSTOKENURL, accessTokenUrl);

		Object tokenTimeout = noCodeJson.get(TOKENTIMEOUT);
		setNoCodePropertyValue(properties, TOKENTIMEOUT, tokenTimeout);

		return workflowJson;
	}

	@Override
	public JSONObject convertToNoCodeJson(NoCodeJsonConvertContext context, JSONObject workflowJson) {
		JSONObject noCodeJson = super.convertToNoCodeJson(context, workflowJson);
		JSONObject properties = workflowJson.getJSONObject("properties");

		// The String casts rely on the forward step having stored these values from getString; any
		// other type stored under one of these keys would throw ClassCastException.
		String method = (String) getNoCodePropertyValue(properties, METHOD);
		// Each of the nineteen keys is put even when the stored value is null, so the no-code JSON
		// always ends up with every key present.
		noCodeJson.put(METHOD, method);

		String url = (String) getNoCodePropertyValue(properties, URL);
		noCodeJson.put(URL, url);

		Object sslAuth = getNoCodePropertyValue(properties, SSLAUTH);
		noCodeJson.put(SSLAUTH, sslAuth);

		Object requestHeader = getNoCodePropertyValue(properties, REQUESTHEADER);
		noCodeJson.put(REQUESTHEADER, requestHeader);

		Object requestBody = getNoCodePropertyValue(properties, REQUESTBODY);
		noCodeJson.put(REQUESTBODY, requestBody);

		String whiteList = (String) getNoCodePropertyValue(properties, WHITELIST);
		noCodeJson.put(WHITELIST, whiteList);

		String queryNumber = (String) getNoCodePropertyValue(properties, QUERYNUMBER);
		noCodeJson.put(QUERYNUMBER, queryNumber);

		Object topNumber = getNoCodePropertyValue(properties, TOPNUMBER);
		noCodeJson.put(TOPNUMBER, topNumber);

		String multiArgName = (String) getNoCodePropertyValue(properties, MULTIARGNAME);
		noCodeJson.put(MULTIARGNAME, multiArgName);

		Object responseParams = getNoCodePropertyValue(properties, RESPONSEPARAMS);
		noCodeJson.put(RESPONSEPARAMS, responseParams);

		Object timeout = getNoCodePropertyValue(properties, TIMEOUT);
		noCodeJson.put(TIMEOUT, timeout);

		Object terminateFlow = getNoCodePropertyValue(properties, TERMINATEFLOW);
		noCodeJson.put(TERMINATEFLOW, terminateFlow);

		// testApi is read back as Object even though it was written from getString, so its no-code
		// type is whatever was stored.
		Object testApi = getNoCodePropertyValue(properties, TESTAPI);
		noCodeJson.put(TESTAPI, testApi);

		String apiMode = (String) getNoCodePropertyValue(properties, APIMODE);
		noCodeJson.put(APIMODE, apiMode);

		String authMode = (String) getNoCodePropertyValue(properties, AUTHMODE);
		noCodeJson.put(AUTHMODE, authMode);

		String username = (String) getNoCodePropertyValue(properties, USERNAME);
		noCodeJson.put(USERNAME, username);

		String password = (String) getNoCodePropertyValue(properties, SECRETKEY);
		noCodeJson.put(SECRETKEY, password);

		String accessTokenUrl = (String) getNoCodePropertyValue(properties, ACCESSTOKENURL);
		noCodeJson.put(ACCESSTOKENURL, accessTokenUrl);

		Object tokenTimeout = getNoCodePropertyValue(properties, TOKENTIMEOUT);
		noCodeJson.put(TOKENTIMEOUT, tokenTimeout);

		return noCodeJson;
	}

	@Override
	protected String getStencilType(String type) {
		// The incoming type is ignored, so every API task maps to the same workflow stencil. The
		// original type is kept only through the template that the base converter records when
		// getTemplateId is non-null.
		return "AutoMicroServiceTask";
	}

	@Override
	protected Long getTemplateId() {
		// A non-null value here is what makes the base converter write template and templateId
		// into properties.
		return NoCodeConverterConstants.TEMPLATEID_APIINVOKEAUTOTASK;
	}
}
