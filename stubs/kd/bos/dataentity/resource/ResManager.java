package kd.bos.dataentity.resource;

/**
 * Stand-in for the host platform: localised texts; returns the text it is given.
 */
public class ResManager {

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return text;
    }
}
