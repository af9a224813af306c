/* Stand-in for the host platform: a web-API plug-in of a bill: the host calls doCustomService with the request's parameters. */
package kd.bos.bill;

import java.util.Map;
import kd.bos.entity.api.ApiResult;

public interface IBillWebApiPlugin {

	/** Runs the plug-in's custom service; a plug-in without one answers nothing. */
	default ApiResult doCustomService(Map<String, Object> params) {
		return null;
	}
}
