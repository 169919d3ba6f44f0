package kd.scm.sou.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.host.Store;

/**
 * Sends sourcing messages to supplier users.
 */
public class SouSendMessageUtil {

	/**
	 * Sends one message to the receiver users of the business partners; the message is recorded
	 * with its "partners", "receivers" and "params" (title, content, sender, links and flags).
	 */
	public static void sendMessage(Set<Long> bizPartnerIds, List<Long> receiverIds, Map<String, String> msgParams) {
		Map<String, Object> message = new LinkedHashMap<>();
		message.put("partners", new LinkedHashSet<>(bizPartnerIds));
		message.put("receivers", new ArrayList<>(receiverIds));
		message.put("params", new LinkedHashMap<>(msgParams));
		Store.recordMessage(message);
	}
}
