/*
 * Pushes workflow to-dos and notifications to WeLink through its open HTTP API. sendTodo and
 * sendMessage each read app credentials from a JSON config, get an access token, and pass the
 * request to transmitOneHttp. sendTodo uses its argument as the config unless it is creating a
 * task or the argument is empty; sendMessage always uses the cached channel. transmitOneHttp picks
 * the endpoint and body from a type string, sends the token in a header, and returns the parsed
 * JSON reply. Both senders treat a non-zero "code" as failure and wrap every outcome through
 * MessageUtils.wrapResult. wrapUrl rewrites the links placed in the bodies.
 */
package kd.bos.workflow.engine.msg.util.welink;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.cache.AccessTokenUtils;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.util.HttpClientUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.model.welink.WeLinkMessageInfo;
import kd.bos.workflow.engine.msg.model.welink.WeLinkTodoInfo;
import kd.bos.workflow.engine.msg.model.welink.WeLinkTodoType;
import kd.bos.workflow.engine.msg.util.MessageUtils;
import kd.bos.workflow.exception.WFException;

/**
 * WeLink消息方法工具类
 */
public class WeLinkHandleUtil {

    private static Log logger = LogFactory.getLog(WeLinkHandleUtil.class);
    
    /**
     * Channel key used both to look up the cached channel config and to request the access token.
     */
    public static final String WELINK="welink";

    private static final String SUCCESS = "success";
    
    private static final String MSGTITLE="msgTitle";
    
    /**
     * Prefix that marks logged request bodies.
     */
    private static final String LOGDESCRIPTION="welink-body-";

    /**
     * 推送welink待办
     * @param todoInfo WeLink待办消息实体
     * @return 发送结果
     */
    public static Map<String, Object> sendTodo(WeLinkTodoInfo todoInfo, String configData) {
        logger.debug("send welinktodo info is:" + todoInfo);

        // Creating a task, or getting no config, loads the config from the cached WeLink channel;
        // a delete or deal with a non-empty configData uses the caller's config unchanged.
        if (WeLinkTodoType.CREATE.getNumber().equalsIgnoreCase(todoInfo.getTodoType()) || StringUtils.isEmpty(configData)) {
            MsgChannelInfo welinkCacheInfo = MsgServiceCache.getMsgChannel(WELINK);
            if (welinkCacheInfo == null) {
                // Returns early with a localized hint to configure the channel, and no request is
                // made.
                return MessageUtils.wrapResult(
                        ResManager.loadKDString(
                                "未配置WeLink参数，请在“公共设置>消息设置>消息渠道”中检查。",
                                "WeLinkHandler_0", "bos-wf-engine", new Object[0]),
                        null);
            }
            configData = welinkCacheInfo.getMobileappconfig();
        }
        // The config JSON supplies wlappid and wlappsecret for the token request, and optionally
        // wlappname.
        JSONObject cfgInfo = JSONObject.parseObject(configData);
        String wlappId = cfgInfo.getString("wlappid");// WeLink应用id
        String wlappSecret = cfgInfo.getString("wlappsecret");// WeLink应用秘钥
        Map<String, Object> rsMap = new HashMap<String, Object>();
        try {
            String accessToken = AccessTokenUtils.getAccessToken(WELINK, wlappId, wlappSecret,null);
            // Without a token nothing is sent and a failure result is returned.
            if (StringUtils.isBlank(accessToken)) {
                return MessageUtils.wrapResult("accessToken is null, send todo is terminated", null);
            }
            // 待办发送消息体
            if (!StringUtils.isBlank(cfgInfo.getString("wlappname"))) {// 配置的应用名称，appName
                todoInfo.setAppName(cfgInfo.getString("wlappname"));
            }

            // The to-do type decides the endpoint: create adds a task, while delete and deal both
            // remove it.
            JSONObject resJson = transmitOneHttp(accessToken, todoInfo, null, null, todoInfo.getTodoType());

            // WeLink reports success as code 0; any other code puts the reply's message into the
            // localized failure text.
            if (resJson.getIntValue("code") != 0) {// 推送失败
                return MessageUtils.wrapResult(
                        String.format(
                                ResManager.loadKDString("WeLink待办推送失败，原因：%s。", "WeLinkHandler_1", "bos-wf-engine",
                                        new Object[0]),
                                resJson.getString("message")), null);

            }
            logger.debug("sendMessage--推送welnk待办success");
            return MessageUtils.wrapResult(SUCCESS, configData == null ? configData : null);

        } catch (Exception e) {
            // Any exception, including the WFException from transmitOneHttp, becomes a result that
            // carries only the exception message.
            rsMap = MessageUtils.wrapResult(e.getMessage(), null);
        }
        return rsMap;
    }

    /**
     * 推送消息
     * @param messageInfo 消息实体
     */
    public static Map<String, Object> sendMessage(WeLinkMessageInfo messageInfo) {
        logger.info("send welnk msg and messageinfo is" + messageInfo);

        // Unlike sendTodo, the config always comes from the cached channel, because cfgInfo is
        // also passed on for the public account id in the body.
        MsgChannelInfo welinkCacheInfo = MsgServiceCache.getMsgChannel(WELINK);
        if (welinkCacheInfo == null) {
            return MessageUtils.wrapResult(
                    ResManager.loadKDString(
                            "未配置WeLink参数，请在“公共设置>消息设置>消息渠道”中检查。",
                            "WeLinkHandler_0", "bos-wf-engine", new Object[0]),
                    null);
        }
        String configInfo = welinkCacheInfo.getMobileappconfig();
        JSONObject cfgInfo = JSONObject.parseObject(configInfo);
        String wlappId = cfgInfo.getString("wlappid");// WeLink应用id
        String wlappSecret = cfgInfo.getString("wlappsecret");// WeLink应用秘钥
        Map<String, Object> rsMap = new HashMap<String, Object>();
        try {
            String accessToken = AccessTokenUtils.getAccessToken(WELINK, wlappId, wlappSecret,null);
            if (StringUtils.isBlank(accessToken)) {
                return MessageUtils.wrapResult("accessToken is null, send msg is terminated",null);
            }
            // 推送welink消息体
            JSONObject resJson = transmitOneHttp(accessToken, null, messageInfo, cfgInfo, "sendmsg");

            // Same success rule as sendTodo: only code 0 counts as sent.
            if (resJson.getIntValue("code") != 0) {// 推送失败
                return MessageUtils.wrapResult(String.format(
                        ResManager.loadKDString("WeLink消息推送失败，原因：%s。", "WeLinkHandler_2", "bos-wf-engine",
                                new Object[0]),
                        resJson.getString("message")), null);
            }
            logger.info("sendMessage--推送welnk消息success");
            return MessageUtils.wrapResult(SUCCESS, null);
        } catch (Exception e) {
            // Here the whole stack trace goes into the result, not just the message.
            rsMap = MessageUtils.wrapResult(WfUtils.getExceptionStacktrace(e), null);
        }
        return rsMap;
    }


    /**
     * 去掉url中含appId、pCaption、mCaption的参数，并追加apptype与device参数
     
     * @param url 配置的url
     * @return 处理后的url
     */
    private static String wrapUrl(String url) {
    	logger.info("url orginal---"+url);
    	// A null or empty url is returned unchanged.
    	if(!StringUtils.isEmpty(url)) {
    		 StringBuilder sb = new StringBuilder();
    	        // Splitting on & keeps the path and the first query parameter together as one
    	        // part, so that part survives unless it contains a filtered name.
    	        String[] urlParts = url.split("&");
    	        for (String p : urlParts) {
    	            // Matching is by substring, so any part containing appId or either caption
    	            // name is dropped; for example a?x=1&appId=9&b=2 becomes
    	            // a?x=1&b=2&apptype=wl&device=mob.
    	            if (!p.contains("appId") && !p.contains(MessageServiceUtil.PCAPTION) && !p.contains(MessageServiceUtil.MCAPTION)) {
    	                sb.append(p).append('&');
    	            }
    	        }
    	        // Each kept part already ends with &, so the fixed parameters attach without an
    	        // extra separator.
    	        sb.append("apptype=wl&device=mob");
    	        logger.info(sb.toString());
    	        return sb.toString();
    	}
       return url;
       
    }


    /**
     * 与WeLink交互
     */
    protected static JSONObject transmitOneHttp(String accessToken,
            WeLinkTodoInfo todoInfo,
            WeLinkMessageInfo messageInfo,
            JSONObject cfgCacheInfo,
            String type) {

        String result = null;
        String url = null;
        // header参数
        Map<String, String> headerMap = new HashMap<String, String>();
        // Each WeLink call authenticates with the token in this header, not in the body.
        headerMap.put("x-wlk-Authorization", accessToken);
        headerMap.put("Content-Type", "application/json");
        try {
            if (WeLinkTodoType.CREATE.getNumber().equalsIgnoreCase(type)) {
                url = "https://open.welink.huaweicloud.com/api/todo/v1/addtask";
                JSONObject bodyJson = new JSONObject();
                bodyJson.put("taskId", todoInfo.getTaskId());
                bodyJson.put("taskTitle", todoInfo.getTitle());
                // Descriptions longer than 300 characters are cut to their first 300, so a
                // 350-character text sends characters 0 to 299; null passes through.
                bodyJson.put("taskDesc", todoInfo.getTaskDesc() != null && todoInfo.getTaskDesc().length() > 300 ? todoInfo.getTaskDesc().substring(0, 300) : todoInfo.getTaskDesc());
                bodyJson.put("detailsUrl", wrapUrl(todoInfo.getTaskUrl()));
                bodyJson.put("userId", todoInfo.getUserId());
                bodyJson.put("appName", todoInfo.getAppName());
                bodyJson.put("applicantUserId", todoInfo.getApplicantUserId());
                bodyJson.put("applicantUserNameEn", todoInfo.getApplicantUserNameEn());
                bodyJson.put("applicantUserNameCn", todoInfo.getApplicantUserNameCn());
                logger.info(LOGDESCRIPTION + bodyJson.toJSONString());
                result = HttpClientUtils.postjson(url, headerMap, bodyJson.toJSONString());
            } else if (WeLinkTodoType.DELETE.getNumber().equalsIgnoreCase(type) || WeLinkTodoType.DEAL.getNumber().equalsIgnoreCase(type)) {
                // Delete and deal both remove the task through a GET that carries only taskId.
                url = "https://open.welink.huaweicloud.com/api/todo/v1/deltask";
                Map<String, Object> body = new HashMap<String, Object>();
                body.put("taskId", todoInfo.getTaskId());

                logger.info(LOGDESCRIPTION + body);
                result = HttpClientUtils.get(url, headerMap, body);
            } else if("sendmsg".equalsIgnoreCase(type)) {
                url = "https://open.welink.huaweicloud.com/api/messages/v2/send";
                JSONObject bodyJson = new JSONObject();
                bodyJson.put("msgRange", messageInfo.getMsgRange());
                // The public account id comes from the channel config, which is why sendMessage
                // passes cfgInfo in.
                bodyJson.put("publicAccID", cfgCacheInfo.getString("wlpubaccid"));
                bodyJson.put("toUserList", messageInfo.getToUserIds());
                bodyJson.put("msgOwner", messageInfo.getOwnerName());
                // Title rules: a blank title sends the content as msgTitle; a title equal to the
                // content, ignoring case, sends only msgTitle; otherwise both fields are sent.
                if (StringUtils.isBlank(messageInfo.getTitle())) {
                    bodyJson.put(MSGTITLE, messageInfo.getContent());
                } else {
                    if (messageInfo.getTitle().equalsIgnoreCase(messageInfo.getContent())) {
                        bodyJson.put(MSGTITLE, messageInfo.getTitle());
                    } else {
                        bodyJson.put(MSGTITLE, messageInfo.getTitle());
                        bodyJson.put("msgContent", messageInfo.getContent());
                    }
                }
                // Link fields are added only when a url exists, and that url is first rewritten by
                // wrapUrl.
                if (!StringUtils.isEmpty(messageInfo.getUrl())) {
                    bodyJson.put("urlType", messageInfo.getUrlType());
                    bodyJson.put("urlPath", wrapUrl(messageInfo.getUrl()));
                }
                logger.info(LOGDESCRIPTION + bodyJson.toJSONString());
                result = HttpClientUtils.postjson(url, headerMap, bodyJson.toJSONString());
            } 
        } catch (Exception e) {
            logger.info("transmitOneHttp fail : " + e.getMessage());
            // Request errors are rethrown as WFException, which both callers catch and turn into a
            // failure result.
            throw new WFException(e.getMessage(), e);
        }
        // The raw reply is parsed into JSON so the callers can check its code.
        return JSONObject.parseObject(result);
    }


}
