package kd.bos.servicehelper.inte;

import java.util.ArrayList;
import java.util.List;

import kd.bos.host.Store;
import kd.bos.inte.api.EnabledLang;

/**
 * Stand-in for the host platform: the enabled languages, from the "languages" setting: numbers separated by
 * commas, the default one marked with a trailing "*" (default "zh_CN*").
 */
public class InteServiceHelper {

    public static List<EnabledLang> getEnabledLang() {
        List<EnabledLang> langs = new ArrayList<>();
        for (String lang : Store.setting("languages", "zh_CN*").split(",")) {
            String number = lang.trim();
            boolean isDefault = number.endsWith("*");
            langs.add(new EnabledLang(isDefault ? number.substring(0, number.length() - 1) : number, isDefault));
        }
        return langs;
    }
}
