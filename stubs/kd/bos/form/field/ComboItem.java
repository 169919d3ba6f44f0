package kd.bos.form.field;

/**
 * Stand-in for the host platform: one choice of a drop-down, a caption and a value.
 */
public class ComboItem {
    private final String caption;
    private final String value;

    public ComboItem(String caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public String getCaption() {
        return caption;
    }

    public String getValue() {
        return value;
    }
}
