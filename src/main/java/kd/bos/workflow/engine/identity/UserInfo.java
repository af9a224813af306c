/*
 * Adapts a DynamicObject user record to the User interface by reading named properties on every
 * call, so later changes to the wrapped object show through. Each getter returns null when the
 * wrapped object is null, except getImgUrl, which still passes its possibly null picture path to
 * WfUtils.getAbsAvatarPath.
 */
package kd.bos.workflow.engine.identity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.WfUtils;

public class UserInfo implements User {

	private DynamicObject dynamicUser;

	public UserInfo(DynamicObject user) {
		dynamicUser = user;
	}

	@Override
	public String getId() {
		// The long id is turned into its decimal text, e.g. 1001 becomes "1001".
		return dynamicUser == null ? null : Long.toString(dynamicUser.getLong("id"));
	}

	@Override
	public ILocaleString getName() {
		return dynamicUser == null ? null : dynamicUser.getLocaleString("name");
	}

	@Override
	public String getEmail() {
		return dynamicUser == null ? null : dynamicUser.getString("email");
	}
	
	@Override
	public String getImgUrl() {
		String imgUrl = dynamicUser == null ? null : dynamicUser.getString("picturefield");
        // A null path is still passed on, so the result for a missing user or picture depends on
        // getAbsAvatarPath.
        return WfUtils.getAbsAvatarPath(imgUrl);
	}

	@Override
	public String getOpenId() {
		return dynamicUser == null ? null : dynamicUser.getString("useropenid");
	}

	@Override
	public String getNumber() {
		return dynamicUser == null ? null :  dynamicUser.getString("number");
	}
}
