package kd.bos.servicehelper.message;

import java.util.List;

/**
 * Stand-in for the host platform: a message to users, with its title, content, sender and links.
 */
public class MessageInfo {
    private final List<Long> userIds;
    private final String title;
    private final String content;
    private final Long senderId;
    private final String senderName;
    private final String contentUrl;
    private final String mobContentUrl;

    public MessageInfo(List<Long> userIds, String title, String content, Long senderId, String senderName, String contentUrl,
            String mobContentUrl) {
        this.userIds = userIds;
        this.title = title;
        this.content = content;
        this.senderId = senderId;
        this.senderName = senderName;
        this.contentUrl = contentUrl;
        this.mobContentUrl = mobContentUrl;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public Long getSenderId() {
        return senderId;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public String getMobContentUrl() {
        return mobContentUrl;
    }
}
