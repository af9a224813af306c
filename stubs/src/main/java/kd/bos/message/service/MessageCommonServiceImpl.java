/* Stand-in for the host platform: the message platform's common service, as the host registers it (its default methods). */
package kd.bos.message.service;

public class MessageCommonServiceImpl implements MessageCommonService {
}
