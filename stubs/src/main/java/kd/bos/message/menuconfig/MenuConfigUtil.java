/* Stand-in for the host platform: the message-centre menu configuration; none in the stand-in host. */
package kd.bos.message.menuconfig;

import java.util.ArrayList;
import java.util.List;

public class MenuConfigUtil {

	private MenuConfigUtil() {
	}

	public static List<MessageMenuConfigObject> getMessageMenuConfig() {
		return new ArrayList<>();
	}

	public static List<MessageMenuConfigObject> getPersonMenuConfig() {
		return new ArrayList<>();
	}
}
