package kd.bos.workflow.engine.msg.model.welink;

import java.io.Serializable;

/**
 * A to-do in the form the WeLink channel sends it.
 */
public class WeLinkTodoInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String taskId;
    private String title;
    private String taskDesc;
    private String taskUrl;
    private String todoType;
    private String appName;
    private String userId;
    private String applicantUserId;
    private String applicantUserNameCn;
    private String applicantUserNameEn;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTaskDesc() {
        return taskDesc;
    }

    public void setTaskDesc(String taskDesc) {
        this.taskDesc = taskDesc;
    }

    public String getTaskUrl() {
        return taskUrl;
    }

    public void setTaskUrl(String taskUrl) {
        this.taskUrl = taskUrl;
    }

    public String getTodoType() {
        return todoType;
    }

    public void setTodoType(String todoType) {
        this.todoType = todoType;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getApplicantUserId() {
        return applicantUserId;
    }

    public void setApplicantUserId(String applicantUserId) {
        this.applicantUserId = applicantUserId;
    }

    public String getApplicantUserNameCn() {
        return applicantUserNameCn;
    }

    public void setApplicantUserNameCn(String applicantUserNameCn) {
        this.applicantUserNameCn = applicantUserNameCn;
    }

    public String getApplicantUserNameEn() {
        return applicantUserNameEn;
    }

    public void setApplicantUserNameEn(String applicantUserNameEn) {
        this.applicantUserNameEn = applicantUserNameEn;
    }
}
