/* Stand-in for the host platform: the enabled message channels, read from msg_channel. */
package kd.bos.message.channel.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MsgServiceCache {

	private static final String FIELDS = "number,serviceclass,enable,mobileapp,mobileappconfig,config,smsprovider,smscode,"
			+ "smsapiurl,clientid,clientsecret,smtphost,smtpport,username,password";

	private MsgServiceCache() {
	}

	/** The enabled channel of that number, or null. */
	public static MsgChannelInfo getMsgChannel(String type) {
		DynamicObject row = QueryServiceHelper.queryOne("msg_channel", FIELDS,
				new QFilter[] { new QFilter("number", "=", type), new QFilter("enable", "=", Boolean.TRUE) });
		if (row == null) {
			return null;
		}
		MsgChannelInfo info = new MsgChannelInfo();
		info.setNumber(row.getString("number"));
		info.setServiceclass(row.getString("serviceclass"));
		info.setEnable(row.getBoolean("enable"));
		info.setMobileapp(row.getString("mobileapp"));
		info.setMobileappconfig(row.getString("mobileappconfig"));
		info.setConfig(row.getString("config"));
		info.setSmsProvider(row.getString("smsprovider"));
		info.setSmscode(row.getString("smscode"));
		info.setSmsapiurl(row.getString("smsapiurl"));
		info.setClientid(row.getString("clientid"));
		info.setClientsecret(row.getString("clientsecret"));
		info.setSmtphost(row.getString("smtphost"));
		info.setSmtpport(row.getString("smtpport"));
		info.setUsername(row.getString("username"));
		info.setPassword(row.getString("password"));
		return info;
	}
}
