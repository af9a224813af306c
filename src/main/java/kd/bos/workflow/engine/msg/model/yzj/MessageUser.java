package kd.bos.workflow.engine.msg.model.yzj;

import java.io.Serializable;

/**
 * A receiver of a message on an outside channel: user id, the channel's open id (plain or encrypted), name and team (eid).
 */
public class MessageUser implements Serializable {

    private static final long serialVersionUID = 1L;

    public MessageUser(Long userId, String openId, String userName, String eid) {
        this.userId = userId;
        this.openId = openId;
        this.userName = userName;
        this.eid = eid;
    }

    public MessageUser(Long userId, String openId, String userName, String eid, String encryOpenId) {
        this(userId, openId, userName, eid);
        this.encryOpenId = encryOpenId;
    }

    private Long userId;
    private String openId;
    private String userName;
    private String eid;
    private String encryOpenId;
    private boolean cipher;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public String getEncryOpenId() {
        return encryOpenId;
    }

    public void setEncryOpenId(String encryOpenId) {
        this.encryOpenId = encryOpenId;
    }

    public boolean isCipher() {
        return cipher;
    }

    public void setCipher(boolean cipher) {
        this.cipher = cipher;
    }
}
