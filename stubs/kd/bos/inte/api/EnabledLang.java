package kd.bos.inte.api;

/**
 * Stand-in for the host platform: an enabled language.
 */
public class EnabledLang {
    public String number;
    public Boolean isDefault;

    public EnabledLang(String number, Boolean isDefault) {
        this.number = number;
        this.isDefault = isDefault;
    }
}
