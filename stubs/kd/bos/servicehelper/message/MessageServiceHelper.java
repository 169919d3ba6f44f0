package kd.bos.servicehelper.message;

import kd.bos.host.Store;

/**
 * Stand-in for the host platform: the message service. A message sent is kept in the run's store,
 * from which the runner prints it.
 */
public class MessageServiceHelper {

    public static void sendMessage(MessageInfo message) {
        Store.recordMessage(message);
    }
}
