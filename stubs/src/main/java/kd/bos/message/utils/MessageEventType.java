/* Stand-in for the host platform: the kinds of message-centre events sent to listeners. */
package kd.bos.message.utils;

public enum MessageEventType {
	SUBSCRIBESUCCESSMSG, UPDATENOCODEFLOWUSERAVATARBADGE
}
