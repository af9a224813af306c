/* Stand-in for the host platform: the apps switched off by system management; none in the stand-in host. */
package kd.bos.servicehelper.smc;

import java.util.HashSet;
import java.util.Set;

public class ManageServiceHelper {

	private ManageServiceHelper() {
	}

	public static Set<String> getDisabledAppIds() {
		return new HashSet<>();
	}
}
