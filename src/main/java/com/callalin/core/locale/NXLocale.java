package com.callalin.core.locale;

/** The locales the SDK's texts come in; any other locale is EN_US. */
public enum NXLocale {
    KO_KR("ko_KR"),
    EN_US("en_US"),
    JA_JP("ja_JP"),
    ZH_CN("zh_CN"),
    ZH_TW("zh_TW");

    private final String code;

    NXLocale(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static NXLocale getLocaleCode(String locale) {
        for (NXLocale l : values()) {
            if (l.code.equalsIgnoreCase(locale)) {
                return l;
            }
        }
        return EN_US;
    }
}
