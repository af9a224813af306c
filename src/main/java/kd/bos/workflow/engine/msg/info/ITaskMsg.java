package kd.bos.workflow.engine.msg.info;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A message or to-do of a task whose title and content a message template fills in.
 */
public interface ITaskMsg {

    Long getTaskId();

    String getBizType();

    String getUrl();

    Map<String, Object> getParams();

    /**
     * Only the content can be read back through this interface; the title is write-only here.
     */
    LocaleString getToDoContent();

    void setToDoContent(LocaleString content);

    void setToDoTitle(LocaleString title);

    void setContent(String content);

    void setTitle(String title);
}
