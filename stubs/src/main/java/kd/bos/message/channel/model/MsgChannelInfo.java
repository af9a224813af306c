/* Stand-in for the host platform: the configuration of a message channel. */
package kd.bos.message.channel.model;

public class MsgChannelInfo {

	private String number;
	private String serviceclass;
	private String config;
	private boolean enable;
	private String mobileapp;
	private String mobileappconfig;
	private String smscode;
	private String agentid;
	private String corpid;
	private String appkey;
	private String appsecret;
	private String smsProvider;
	private String smsapiurl;
	private String clientid;
	private String clientsecret;
	private String weiGouTongSmsApiUrl;
	private String weiGouTongClientId;
	private String weiGouTongClientSecret;
	private String weiGouTongExtNo;
	private String smtphost;
	private String smtpport;
	private String username;
	private String password;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getServiceclass() {
		return serviceclass;
	}

	public void setServiceclass(String serviceclass) {
		this.serviceclass = serviceclass;
	}

	public String getConfig() {
		return config;
	}

	public void setConfig(String config) {
		this.config = config;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public String getMobileapp() {
		return mobileapp;
	}

	public void setMobileapp(String mobileapp) {
		this.mobileapp = mobileapp;
	}

	public String getMobileappconfig() {
		return mobileappconfig;
	}

	public void setMobileappconfig(String mobileappconfig) {
		this.mobileappconfig = mobileappconfig;
	}

	public String getSmscode() {
		return smscode;
	}

	public void setSmscode(String smscode) {
		this.smscode = smscode;
	}

	public String getAgentid() {
		return agentid;
	}

	public void setAgentid(String agentid) {
		this.agentid = agentid;
	}

	public String getCorpid() {
		return corpid;
	}

	public void setCorpid(String corpid) {
		this.corpid = corpid;
	}

	public String getAppkey() {
		return appkey;
	}

	public void setAppkey(String appkey) {
		this.appkey = appkey;
	}

	public String getAppsecret() {
		return appsecret;
	}

	public void setAppsecret(String appsecret) {
		this.appsecret = appsecret;
	}

	public String getSmsProvider() {
		return smsProvider;
	}

	public void setSmsProvider(String smsProvider) {
		this.smsProvider = smsProvider;
	}

	public String getSmsapiurl() {
		return smsapiurl;
	}

	public void setSmsapiurl(String smsapiurl) {
		this.smsapiurl = smsapiurl;
	}

	public String getClientid() {
		return clientid;
	}

	public void setClientid(String clientid) {
		this.clientid = clientid;
	}

	public String getClientsecret() {
		return clientsecret;
	}

	public void setClientsecret(String clientsecret) {
		this.clientsecret = clientsecret;
	}

	public String getWeiGouTongSmsApiUrl() {
		return weiGouTongSmsApiUrl;
	}

	public void setWeiGouTongSmsApiUrl(String weiGouTongSmsApiUrl) {
		this.weiGouTongSmsApiUrl = weiGouTongSmsApiUrl;
	}

	public String getWeiGouTongClientId() {
		return weiGouTongClientId;
	}

	public void setWeiGouTongClientId(String weiGouTongClientId) {
		this.weiGouTongClientId = weiGouTongClientId;
	}

	public String getWeiGouTongClientSecret() {
		return weiGouTongClientSecret;
	}

	public void setWeiGouTongClientSecret(String weiGouTongClientSecret) {
		this.weiGouTongClientSecret = weiGouTongClientSecret;
	}

	public String getWeiGouTongExtNo() {
		return weiGouTongExtNo;
	}

	public void setWeiGouTongExtNo(String weiGouTongExtNo) {
		this.weiGouTongExtNo = weiGouTongExtNo;
	}

	public String getSmtphost() {
		return smtphost;
	}

	public void setSmtphost(String smtphost) {
		this.smtphost = smtphost;
	}

	public String getSmtpport() {
		return smtpport;
	}

	public void setSmtpport(String smtpport) {
		this.smtpport = smtpport;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
