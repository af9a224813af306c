/*
 * Handles handwritten signatures on workflow approval forms and approval records. initSignatureFP
 * reads a task's control JSON from the page cache. It stores whether signing is allowed or forced
 * as string flags in the view's page cache, and it pre-fills the current user's stored signature
 * when signing is not forced. getSignatureFromModel, checkForceSignature and getSignatureByCache
 * later read those cached flags, so they only see allow or force as true after initSignatureFP has
 * run on the same view. The other helpers compare signature settings across the targets of a
 * forking node, clear signatures from approval records, or turn stored signature paths into
 * encrypted image URLs.
 */
package kd.bos.workflow.engine.impl.util;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.SignatureEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.portal.HandWrittenSignServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.Pair;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.SignatureModel;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.cmd.model.ApprovalHistoryRecord;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.util.WfCommonUtil;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.ObjectUtils;

public class SignatureUtils {

    private static final Log logger = LogFactory.getLog(SignatureUtils.class);

    public static final String SIGNATURE_FIELD = "signaturefield";

    public static final String SIGNATURE_FIELD_CRD = "signaturefield_crd";

    /**
     * Page-cache key that holds the string "true" once initSignatureFP finds that signing is
     * allowed; getSignatureFromModel and getSignatureByCache read it.
     */
    public static final String ALLOW_SIGNATURE_CACHE = "allow_signature_cache";

    /**
     * Page-cache key that holds the string "true" once initSignatureFP finds that signing is
     * forced; checkForceSignature reads it.
     */
    public static final String FORCE_SIGNATURE_CACHE = "force_signature_cache";

    public static final String FLEX_PANEL_AP_SIGNATURE = "flexpanelap_signature";

    public static final String FLEX_PANEL_AP_SIGNATURE_CRD = "flexpanelap_signature_crd";

    public static final String SIGNATURE = "signature";

    public static final String FSIGNATURE = "fsignature";

    /**
     * Same key as SIGNATURE; it is the map key under which the signature URL is stored in
     * coordinate records.
     */
    public static final String APPROVAL_SIGN = SIGNATURE;

    /**
     * 初始化手写签名字段并且赋值
     *
     * @param view 表单视图
     */
    public static void initSignatureFP(IFormView view, boolean isPCShow) {
        // Uses the default panel and field keys; layouts with other keys, such as the _crd pair,
        // call the four-argument overload.
        initSignatureFP(view, isPCShow, FLEX_PANEL_AP_SIGNATURE, SIGNATURE_FIELD);
    }

    /**
     * Takes the panel to make visible and the signature field to fill. It returns silently, with
     * no cache writes, when the view, the parent view on mobile, the cached task control or the
     * signature control is missing.
     */
    public static void initSignatureFP(IFormView view, boolean isPCShow, String flexPanelApSignature, String signatureField) {
        if (WfUtils.isNullObject(view)) {
            return;
        }
        IPageCache pageCache;
        // On PC the task control is in this view's cache; otherwise it is read from the parent
        // view's cache, while the flags below are still written to this view's own cache.
        if (isPCShow) {
            pageCache = view.getPageCache();
        } else {
            IFormView parentView = view.getParentView();
            if (WfUtils.isNullObject(parentView)) {
                return;
            }
            pageCache = parentView.getPageCache();
        }
        String control = pageCache.get(TaskBehaviorUtil.TASK_CONTROL);
        if (WfUtils.isEmptyString(control)) {
            return;
        }
        SignatureEdit signatureEdit = view.getControl(signatureField);
        if (WfUtils.isNullObject(signatureEdit)) {
            return;
        }
        Map<String, Object> controlMap = WfCommonUtil.getValueFromMapJson(control);
        // A missing key can leave these null, and BooleanUtils.toBoolean maps null to false.
        Boolean isAllowSignature = WfCommonUtil.getBooleanValueFromJson(controlMap, "aS");
        Boolean isForceSignature = WfCommonUtil.getBooleanValueFromJson(controlMap, "fS");
        if (BooleanUtils.toBoolean(isAllowSignature)) {
            view.getPageCache().put(ALLOW_SIGNATURE_CACHE, Boolean.TRUE.toString());
            view.setVisible(Boolean.TRUE, flexPanelApSignature);
        }
        if (BooleanUtils.toBoolean(isForceSignature)) {
            // 必录
            view.getPageCache().put(FORCE_SIGNATURE_CACHE, Boolean.TRUE.toString());
            // Forced signing returns before any default is filled in, so the field stays empty and
            // checkForceSignature reports a missing signature until the user signs.
            return;
        }

        /*
         * 非必录，则赋值默认签名
         */
        // 更改控件元数据
        signatureEdit.setMustInput(false);
        // Sends an item update with mhs set to false to the client metadata of the signature
        // field.
        Map<String, Object> item = ImmutableMap.of("mhs", false);
        Map<String, Object> prop = ImmutableMap.of("item", item);
        view.updateControlMetadata(signatureField, prop);

        // Reached whenever signing is not forced, whether or not it is allowed; an empty result,
        // including the one produced when the lookup throws, leaves the field untouched.
        String defaultSignature = getDefaultSignature();
        if (WfUtils.isEmpty(defaultSignature)) {
            return;
        }

        // If signing is not allowed, this value is still set, but getSignatureFromModel returns an
        // empty string because the allow flag was never cached.
        view.getModel().setValue(signatureField, defaultSignature);
    }

    public static String getSignatureFromModel(IFormView view) {
        return getSignatureFromModel(view, SIGNATURE_FIELD);
    }

    /**
     * Returns an empty string when the field is absent or the cached allow flag is not true;
     * otherwise it returns the field value through ObjectUtils.toString, which turns null into an
     * empty string.
     */
    public static String getSignatureFromModel(IFormView view, String signatureField) {
        if (WfUtils.isNullObject(view.getControl(signatureField))) {
            return "";
        }
        String allowSignatureStr = view.getPageCache().get(ALLOW_SIGNATURE_CACHE);
        if (!BooleanUtils.toBoolean(allowSignatureStr)) {
            return "";
        }
        return ObjectUtils.toString(view.getModel().getValue(signatureField));
    }

    /**
     * @param pageCache 页面缓存
     * @param auditSignature 签名
     * @return 错误提示
     */
    public static String checkForceSignature(IPageCache pageCache, String auditSignature) {

        String isForceSignatureStr = pageCache.get(FORCE_SIGNATURE_CACHE);
        // 是否强制签名
        boolean isForceSignature = BooleanUtils.toBoolean(isForceSignatureStr);

        // Only forced signing with an empty signature is an error. Example: force flag "true" with
        // an empty auditSignature gives the localized prompt, while an absent force flag gives an
        // empty string whatever the signature.
        boolean isSign = isForceSignature && WfUtils.isEmptyString(auditSignature);
        return isSign ? ResManager.loadKDString("请按要求完成手写签名。", "SignatureUtils_2", "bos-wf-engine") : "";
    }

    /**
     * Returns auditSignature unchanged when the allow flag is cached as true, else an empty
     * string, so a value submitted for a task that does not allow signing is dropped.
     */
    public static String getSignatureByCache(IPageCache pageCache, String auditSignature) {

        String allowSignatureStr = pageCache.get(ALLOW_SIGNATURE_CACHE);
        boolean isAllowSignature = BooleanUtils.toBoolean(allowSignatureStr);
        return isAllowSignature ? auditSignature : "";
    }

    /**
     * Looks up the stored signature of the user in the current request context.
     */
    private static String getDefaultSignature() {
        long currUserId = RequestContext.get().getCurrUserId();
        return getDefaultSignature(currUserId);
    }

    /**
     * Reads the allow key aS from the task's control JSON rather than the page cache, so no form
     * view is needed; a null task counts as not allowed and gives an empty string.
     */
    public static String getDefaultSignatureIfAllow(TaskInfo taskInfo, Long currUserId) {
        if (isNotAllowSignature(taskInfo)) {
            return "";
        }
        return getDefaultSignature(currUserId);
    }

    /**
     * Any exception from the signature service is logged as a warning and replaced by an empty
     * string, so callers get an empty value instead of an exception.
     */
    private static String getDefaultSignature(long currUserId) {
        try {
            return HandWrittenSignServiceHelper.getHandWrittenSign(currUserId);
        } catch (Exception e) {
            logger.warn("the getHandWrittenSign api is err msg:{0}, stackTrace:{1}", e.getMessage(), WfUtils.getExceptionStacktrace(e));
            return "";
        }
    }


    /**
     * 存在人工分支并且包含自定义签名组件的人工节点的复合节点
     */
    public static List<AuditTask> filterOutCompositeSignatureNode(FlowNode node) {
        // Returns null, not an empty list, for a non-forking node or a node without outgoing
        // flows, so callers must handle both null and an empty list.
        if (!node.getFork()) {
            return null;
        }
        List<SequenceFlow> outgoingFlows = node.getOutgoingFlows();
        // Holds the allow setting of the first composite audit task found, and stays null until
        // then.
        Boolean isSignature = null;
        if (WfUtils.isEmptyForCollection(outgoingFlows)) {
            return null;
        }
        List<AuditTask> res = Lists.newArrayListWithExpectedSize(outgoingFlows.size());
        for (SequenceFlow seq : outgoingFlows) {
            FlowElement targetFlowElement = seq.getTargetFlowElement();
            // Exact class match, so only AuditTask and YunzhijiaTask targets count, not other
            // subclasses.
            if (!WfUtils.isNullObject(targetFlowElement) && (Objects.equals(targetFlowElement.getClass(), AuditTask.class)
                || Objects.equals(targetFlowElement.getClass(), YunzhijiaTask.class))) {
                AuditTask auditTask = (AuditTask) targetFlowElement;
                if (!auditTask.isCompositeTasks()) {
                    // 非会签节点忽略
                    continue;
                }
                boolean curIsSignature = isAllowSignature(auditTask);
                // The first composite task only sets the baseline and is never added; later ones
                // are added when their setting differs. Example: allow settings true, false, false
                // add the second and third; true, true give an empty list.
                if (WfUtils.isNullObject(isSignature)) {
                    isSignature = curIsSignature;
                } else {
                    if (!Objects.equals(curIsSignature, isSignature)) {
                        res.add(auditTask);
                    }
                }
            }
        }
        return res;
    }


    private static boolean notInstanceofAuditTask(Object flowElement) {
        return !(flowElement instanceof AuditTask);
    }

    /**
     * Non-audit elements and audit tasks without a signature model count as not allowing signing.
     */
    private static boolean isAllowSignature(FlowElement flowElement) {
        if (notInstanceofAuditTask(flowElement)) {
            return false;
        }
        AuditTask auditTask = (AuditTask) flowElement;
        SignatureModel signatureModel = auditTask.getSignatureModel();
        return isAllowSignature(signatureModel);
    }

    private static boolean isNotAllowSignature(TaskInfo taskInfo) {
        if (WfUtils.isNullObject(taskInfo)) {
            return true;
        }
        Map<String, Object> controlMap = WfCommonUtil.getValueFromMapJson(taskInfo.getControl());
        return !WfCommonUtil.getBooleanValueFromJson(controlMap, "aS");
    }

    private static boolean isAllowSignature(SignatureModel signatureModel) {
        return WfUtils.isNotNullObject(signatureModel) && signatureModel.isAllowSignature();
    }

    /**
     * Returns (allow, force), where force is true only when allow is also true. A model with force
     * set but allow unset gives (false, false), and so does a null signature model.
     */
    public static Pair<Boolean, Boolean> getSignatureValue(AuditTask auditTask) {
        SignatureModel signatureModel = auditTask.getSignatureModel();
        boolean allowSignature = isAllowSignature(signatureModel);
        boolean forceSignature = allowSignature && signatureModel.isForceSignature();
        return new Pair<>(allowSignature, forceSignature);
    }

    public static void handleApprovalRecordGrpApiSignature(List<IApprovalRecordGroup> approvalRecordGroups) {
        if (WfUtils.isEmptyForCollection(approvalRecordGroups)) {
            return;
        }
        // Applies the clearing below to each group's children.
        approvalRecordGroups.forEach(t -> handleApprovalRecordApiSignature(t.getChildren()));
    }

    /**
     * Sets every non-empty signature on the items to null, in place; a null or empty list is
     * ignored.
     */
    public static void handleApprovalRecordApiSignature(List<IApprovalRecordItem> approvalRecordItems) {
        if (WfUtils.isEmptyForCollection(approvalRecordItems)) {
            return;
        }
        approvalRecordItems.forEach(t -> {
            if (WfUtils.isNotEmpty(t.getSignature())) {
                t.setSignature(null);
            }
        });

    }

    /**
     * Builds the full image URL for a stored signature path, encrypts it with
     * AttachmentServiceHelper.getEncreptURL and stores it under the signature key; an empty
     * signature leaves the map unchanged.
     */
    public static void handleApprovalRecordSignatureUrl(Map<String, Object> coordinateRecordMap, String signature) {
        if (WfUtils.isNotEmpty(signature)) {
            coordinateRecordMap.put(APPROVAL_SIGN, AttachmentServiceHelper.getEncreptURL(UrlService.getImageFullUrl(signature)));
        }
    }

    /**
     * Replaces the item's signature with the encrypted full image URL; an empty signature leaves
     * the item unchanged.
     */
    public static void handleApprovalRecordSignatureUrl(IApprovalRecordItem child, String signature) {
        if (WfUtils.isNotEmpty(signature)) {
            child.setSignature(AttachmentServiceHelper.getEncreptURL(UrlService.getImageFullUrl(signature)));
        }
    }

    /**
     * 处理获取图片地址
     * @param child 实体
     */
    public static void handleApprovalRecordSignatureUrl(IApprovalRecordItem child) {
        String signature = child.getSignature();
        handleApprovalRecordSignatureUrl(child, signature);
    }

    /**
     * A null or empty list is ignored; each item's own signature is converted in place.
     */
    public static void handleApprovalRecordSignatureUrl(List<IApprovalRecordItem> records) {
        if (WfUtils.isEmptyForCollection(records)) {
            return;
        }
        for (IApprovalRecordItem child : records) {
            handleApprovalRecordSignatureUrl(child);
        }
    }

    /**
     * ApprovalHistoryRecord items go through the IApprovalRecordItem overload, so the same
     * conversion applies.
     */
    public static void handleApprovalHisRecordSignatureUrl(List<ApprovalHistoryRecord> records) {
        if (WfUtils.isEmptyForCollection(records)) {
            return;
        }
        for (IApprovalRecordItem child : records) {
            handleApprovalRecordSignatureUrl(child);
        }
    }

    /**
     * Converts the signatures of each group's children; the list overload skips empty children
     * lists.
     */
    public static void handleApprovalGroupSignatureUrl(List<IApprovalRecordGroup> approvalRecordItems) {
        for (IApprovalRecordGroup approvalRecordItem : approvalRecordItems) {
            List<IApprovalRecordItem> children = approvalRecordItem.getChildren();
            handleApprovalRecordSignatureUrl(children);
        }
    }


}
