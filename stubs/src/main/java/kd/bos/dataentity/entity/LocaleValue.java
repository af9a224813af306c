/* Stand-in for the host platform: texts by locale id. */
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleValue extends HashMap<String, String> {

	private static final long serialVersionUID = 1L;
}
