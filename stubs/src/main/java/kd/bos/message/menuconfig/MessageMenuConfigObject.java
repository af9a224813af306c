/* Stand-in for the host platform: a message type shown in the message-centre menu. */
package kd.bos.message.menuconfig;

import kd.bos.dataentity.entity.LocaleString;

public class MessageMenuConfigObject {

	private Object msgtypeid;
	private String number;
	private LocaleString name;

	public Object getMsgtypeid() {
		return msgtypeid;
	}

	public void setMsgtypeid(Object msgtypeid) {
		this.msgtypeid = msgtypeid;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public LocaleString getName() {
		return name;
	}

	public void setName(LocaleString name) {
		this.name = name;
	}
}
