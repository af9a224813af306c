/* Stand-in for the host platform: the bill-flow links of entry rows; the stand-in host records none. */
package kd.bos.botp;

import java.util.ArrayList;
import java.util.List;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;

public class BusinessFlowDataService {

	public List<BFRowLinkDownNode> loadLinkDownNodes(String entityNumber, String entryKey, Long[] billIds, Long[] entryIds, Object option) {
		return new ArrayList<>();
	}
}
