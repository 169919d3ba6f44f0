package kd.scm.sou.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.servicehelper.message.MessageInfo;
import kd.bos.servicehelper.message.MessageServiceHelper;

/**
 * Sends sourcing messages to supplier users.
 */
public class SouSendMessageUtil {

	/**
	 * Sends one message to the receiver users of the business partners, with the title, content,
	 * sender and links of the message parameters.
	 */
	public static void sendMessage(Set<Long> bizPartnerIds, List<Long> receiverIds, Map<String, String> msgParams) {
		String senderId = msgParams.get("senderId");
		MessageServiceHelper.sendMessage(new MessageInfo(new ArrayList<>(receiverIds), msgParams.get("title"),
				msgParams.get("content"), senderId == null ? null : Long.valueOf(senderId), msgParams.get("senderName"),
				msgParams.get("contentUrl"), msgParams.get("mobContentUrl")));
	}
}
