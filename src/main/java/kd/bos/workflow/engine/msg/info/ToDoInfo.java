/*
 * Carries one to-do of a task to the message channels as a mutable bean. It holds the task id and
 * bill number, plain and multilingual title and content, the link, the receivers, and a State
 * value. Unlike MessageInfo, the to-do title, to-do content and url accessors here read and write
 * their own fields directly. copy() returns an instance with its own receiver list and params map,
 * so several variants can be built from one to-do without affecting each other.
 */
package kd.bos.workflow.engine.msg.info;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A to-do of a task handed to the message channels: receivers, title, content, link and what is to be done with it (state).
 */
public class ToDoInfo implements Serializable, ITaskMsg {

    private static final long serialVersionUID = 1L;

    /** What the channels are to do with the to-do. */
    public enum State {
        /**
         * Declaration order fixes each constant's ordinal(): NEW is 0 and TERMINATE is 8, so
         * inserting a constant shifts the ordinals of those after it.
         */
        NEW, DEAL, DELETE, DELETEANDCREATE, ONLYCHECK, COMPLETE, START, PROCESSRESTART, TERMINATE
    }

    private Long taskId;
    private String billNo;
    private String title;
    private String content;
    private LocaleString toDoTitle;
    private LocaleString toDoContent;
    private String url;
    private List<Long> userIds = new ArrayList<>();
    private String notifyType;
    private String todoType;
    private String category;
    private String bizType;
    /**
     * Null until setState is called, because no constant is chosen by default. Code reading
     * getState() has to handle null.
     */
    private State state;
    private boolean check;
    private Map<String, Object> params = new HashMap<>();

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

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

    public LocaleString getToDoTitle() {
        return toDoTitle;
    }

    public void setToDoTitle(LocaleString toDoTitle) {
        this.toDoTitle = toDoTitle;
    }

    public LocaleString getToDoContent() {
        return toDoContent;
    }

    public void setToDoContent(LocaleString toDoContent) {
        this.toDoContent = toDoContent;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public String getTodoType() {
        return todoType;
    }

    public void setTodoType(String todoType) {
        this.todoType = todoType;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    /** A copy with its own receiver list and parameters (texts are shared). */
    public ToDoInfo copy() {
        ToDoInfo copy = new ToDoInfo();
        copy.taskId = taskId;
        copy.billNo = billNo;
        copy.title = title;
        copy.content = content;
        // The LocaleString objects are shared, not copied, so any change made inside one of them
        // shows in both to-dos.
        copy.toDoTitle = toDoTitle;
        copy.toDoContent = toDoContent;
        copy.url = url;
        // Builds a new list with the same ids. For example, copying [10, 20] and then removing 20
        // from the copy leaves the original at [10, 20]. A null list stays null.
        copy.userIds = userIds == null ? null : new ArrayList<>(userIds);
        copy.notifyType = notifyType;
        copy.todoType = todoType;
        copy.category = category;
        copy.bizType = bizType;
        copy.state = state;
        copy.check = check;
        // Only the map is new; its values are the same objects as in the original.
        copy.params = params == null ? null : new HashMap<>(params);
        return copy;
    }
}
