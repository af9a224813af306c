package kd.bos.workflow.engine.msg.model.welink;

import java.io.Serializable;
import java.util.List;

/**
 * A message in the form the WeLink channel sends it.
 */
public class WeLinkMessageInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String title;
    private String content;
    private String url;
    private String urlType;
    private int msgRange;
    private List<String> toUserIds;
    private String ownerName;
    private String publicAccID;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrlType() {
        return urlType;
    }

    public void setUrlType(String urlType) {
        this.urlType = urlType;
    }

    public int getMsgRange() {
        return msgRange;
    }

    public void setMsgRange(int msgRange) {
        this.msgRange = msgRange;
    }

    public List<String> getToUserIds() {
        return toUserIds;
    }

    public void setToUserIds(List<String> toUserIds) {
        this.toUserIds = toUserIds;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getPublicAccID() {
        return publicAccID;
    }

    public void setPublicAccID(String publicAccID) {
        this.publicAccID = publicAccID;
    }
}
