/*
 * Shows standard notifications and a modal batch-result dialog on a form view. An instance is
 * bound to an IFormView through view or setView, and every instance method uses that view. Batch
 * methods show a plain success notification when there are no failures. Otherwise they build a
 * title from the localized count template and an HTML body, and pack both into a FormShowParameter
 * for the form wf_batchstandardtips. That parameter also carries an optional hyperlink form as
 * JSON. Static methods return only the localized text, for callers that display it themselves.
 */
package kd.bos.bec.engine.utils;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class StandardTips{

    /**
     * Null until view or setView is called; instance methods dereference it.
     */
    private IFormView view;

    public StandardTips() {
    }

    public static StandardTips view(IFormView view){
       StandardTips standardTips = new StandardTips();
       standardTips.view = view;
       return standardTips;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void notSelectRow() {
        view.showTipNotification(notSelectRowTips());
    }

    /**
     * Zero selected rows show the "select data" tip instead. Three rows show the multi-row tip
     * formatted with 3.
     */
    public void selectMultiRow(int count) {
        if (count == 0) {
            notSelectRow();
            return;
        }
        view.showTipNotification(selectMultiRowTips(count));
    }

    /**
     * Uses an error notification rather than a tip.
     */
    public void noPerm(String entityName, String permName) {
        String tips= ResManager.loadKDString("您没有“%1$s”的“%2$s”权限，请联系管理员。","StandardTips_7", "bos-wf-engine");
        String format = String.format(tips, entityName, permName);
        view.showErrorNotification(format);
    }

    /**
     * 展示标准批量操作弹窗
     */
    public void batchOptionMsg(String handleName, List<?> successList, List<?> failList) {
        // A null hyperlink means no parameterConfig is added to the dialog.
        batchOptionMsg(handleName, successList, failList, null);
    }

    public void batchAllSuccess(String handleName) {
        String tips = ResManager.loadKDString("%s成功。", "StandardTips_8", "bos-wf-engine");
        String format = String.format(tips, handleName);
        view.showSuccessNotification(format);
    }

    public void batchOptionMsg(String handleName, int total, List<?> failList) {
        // A null or empty failure list counts as full success and opens no dialog.
        if (failList == null || failList.isEmpty()) {
            batchAllSuccess(handleName);
            return;
        }
        // Successes are derived as total minus failures: a total of 10 with 3 failures gives 7.
        String title = new BatchStandardTipsTitleBuilder().setFailCount(failList.size())
            .setSuccessCount(total - failList.size())
            .setHandleName(handleName)
            .setTotal(total)
            .build();

        String body = batchOptionMsgContent(failList);
        FormShowParameter formShowParameter = buildTipsParam(title, body, null);
        view.showForm(formShowParameter);
    }

    // 超链接
    public void batchOptionMsg(String handleName, List<?> successList, List<?> failList, FormShowParameter hyperLink) {
        // Only the failure list decides between the success notification and the dialog; the
        // success list matters only for the counts.
        if (failList == null || failList.isEmpty()) {
            batchAllSuccess(handleName);
            return;
        }
        String titleTemplate = ResManager.loadKDString("共%1$s条数据，%2$s成功%3$s条，失败%4$s条", "StandardTips_2", "bos-wf-engine");
        // A null success list counts as zero, so its size can be taken. The total is successes
        // plus failures.
        successList = Optional.ofNullable(successList).orElseGet(() -> new ArrayList<>(0));
        String title = String.format(titleTemplate, successList.size() + failList.size(), handleName, successList.size(), failList.size());

        String body = batchOptionMsgContent(failList);
        FormShowParameter formShowParameter = buildTipsParam(title, body, hyperLink);
        view.showForm(formShowParameter);
    }

    /**
     * 自定义弹窗内容
     * @param handleName 操作名称
     * @param successCount 成功条数
     * @param failCount 失败条数
     * @param content 弹窗内容
     * @param hyperLink 超链接
     */
    public void batchOptionMsg(String handleName, int successCount, int failCount, String content, FormShowParameter hyperLink) {
        // Only failCount decides here; with zero failures successCount is ignored.
        if (failCount == 0) {
            batchAllSuccess(handleName);
            return;
        }
        String titleTemplate = ResManager.loadKDString("共%1$s条数据，%2$s成功%3$s条，失败%4$s条", "StandardTips_2", "bos-wf-engine");
        String title = String.format(titleTemplate, successCount + failCount, handleName, successCount, failCount);

        // content is inserted unchanged inside the same wrapper div that batchOptionMsgContent
        // produces.
        String body = "<div style=\"width: 100%; height: initial;\">\n"+ content + "</div>";
        FormShowParameter formShowParameter = buildTipsParam(title, body, hyperLink);
        view.showForm(formShowParameter);
    }

    public void batchOptionMsg(String handleName, int successCount, int failCount, String content) {
        batchOptionMsg(handleName, successCount, failCount, content, null);
    }

    /**
     * 自定义弹窗标题、内容
     */
    public void batchOptionMsg(String title, String body) {
        // Opens the dialog unconditionally, without the success shortcut.
        FormShowParameter formShowParameter = buildTipsParam(title, body, null);
        view.showForm(formShowParameter);
    }

    public void batchOptionMsg(String msg) {
        // The message becomes the title, and the body parameter is null.
        FormShowParameter formShowParameter = buildTipsParam(msg, null, null);
        view.showForm(formShowParameter);
    }
    /**
     * 构造批量表单
     */
    public FormShowParameter buildTipsParam(String title, String body, FormShowParameter hyperLink) {
        // The form id and modal style are what make the dialog appear; title and body are passed
        // as custom parameters for that form.
        FormShowParameter param = new FormShowParameter();
        param.setFormId("wf_batchstandardtips");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("title", title);
        param.setCustomParam("body", body);
        // The hyperlink form is serialized to JSON only when one is given.
        if (hyperLink != null) {
            param.setCustomParam("parameterConfig", FormShowParameter.toJsonString(hyperLink));
        }
        return param;
    }

    /**
     * 构造批量表单
     * @param hyperLink 超链接
     */
    public FormShowParameter buildTipsParam(BatchStandardTipsTitleBuilder title
            , BatchStandardTipsBodyBuilder body
            , FormShowParameter hyperLink) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("wf_batchstandardtips");
        param.getOpenStyle().setShowType(ShowType.Modal);
        // Unlike the string overload, a null builder yields an empty string rather than a null
        // parameter.
        param.setCustomParam("title",
                Optional.ofNullable(title).map(BatchStandardTipsTitleBuilder::build).orElseGet(() ->""));
        param.setCustomParam("body",
                Optional.ofNullable(body).map(BatchStandardTipsBodyBuilder::build).orElseGet(() -> ""));
        if (hyperLink != null) {
            param.setCustomParam("parameterConfig", FormShowParameter.toJsonString(hyperLink));
        }
        return param;
    }

    public void batchOptionMsg(String title, String body, FormShowParameter hyperLink) {
        FormShowParameter formShowParameter = buildTipsParam(title, body, hyperLink);
        view.showForm(formShowParameter);
    }

    /**
     * tips : 请选择要执行的数据。
     */
    public static String notSelectRowTips() {
        return ResManager.loadKDString("请选择要执行的数据。", "StandardTips_0", "bos-wf-engine");
    }

    /**
     * tips : 请选择一行数据，您当前选择了%s行。
     */
    public static String selectMultiRowTips(int count){
        // Zero delegates to the "select data" text rather than reporting zero rows.
        if (count == 0) return notSelectRowTips();
        return String.format(selectMultiRowTips(), count);
    }
    public static String selectMultiRowTips(){
        return ResManager.loadKDString("请选择一行数据，您当前选择了%s行。", "StandardTips_1", "bos-wf-engine");
    }

    /**
     * 参数1 实体名
     * 参数2 操作名
     * tips : 您没有“%1$s”的“%2$s”权限，请联系管理员。
     */
    public static String noPermTips(String entityName, String handleName){
        String tips = ResManager.loadKDString("您没有“%1$s”的“%2$s”权限，请联系管理员。", "StandardTips_7", "bos-wf-engine");
        return String.format(tips, entityName, handleName);
    }

    /**
     * 参数1 操作名
     * tips : 共%1$s条数据，%2$s成功%3$s条，失败%4$s条
     */
    public static String batchOptionMsgTips(String handleName, int successCount, int failCount){
        // The total is computed as successes plus failures.
        String titleTemplate= ResManager.loadKDString("共%1$s条数据，%2$s成功%3$s条，失败%4$s条", "StandardTips_2", "bos-wf-engine");
        return String.format(titleTemplate
                , successCount + failCount
                , handleName
                , successCount
                , failCount);
    }

    /**
     *  tips:
     *  <div style="width: 100%; height: initial;">
     *      失败%s条：</br>失败明细（以</br>分隔）
     *  </div>
     */
    public static String batchOptionMsgContent(List<?> failList){
        return batchOptionMsgContent(failList, null);
    }

    /**
     *  tips:
     *  <div style="width: 100%; height: initial;">
     *      失败%s条：</br>失败明细（以</br>分隔）
     *  </div>
     * @param successList 已废弃
     */
    @Deprecated
    public static String batchOptionMsgContent(List<?>  failList, List<?> successList){
        String failBody = "";
        // With failures ["A", "B"], the body holds the failure header formatted with 2, followed
        // by "A</br>B". A null or empty list gives an empty div, and successList is never read.
        if (failList != null && !failList.isEmpty()) {
            String failTitleTemplate = ResManager.loadKDString("失败%s条：</br>", "StandardTips_4", "bos-wf-engine");
            String failTitle = String.format(failTitleTemplate, failList.size());
            String failTips = Joiner.on("</br>").join(failList);
            failBody = failTitle + failTips;
        }
        return "<div style=\"width: 100%; height: initial;\">\n" + failBody + "</div>";
    }

    /**
     * 获取逗号
     */
    public static String getComma() {
        // Returns the localized full-width comma for callers that join text.
        return ResManager.loadKDString("，", "StandardTips_9", "bos-wf-engine");
    }

}
