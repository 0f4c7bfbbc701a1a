/* Stand-in for the platform's API (stubs/): a text in several languages, keyed by locale such as zh_CN. */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LocaleString {
    private static final String DEFAULT_LOCALE = "zh_CN";
    private final Map<String, String> texts;

    private LocaleString(Map<String, String> texts) {
        this.texts = texts;
    }

    public static LocaleString fromMap(Map<String, String> texts) {
        return new LocaleString(new HashMap<>(texts));
    }

    /** The text in the current locale, else in the default one, else any. */
    public String getLocaleValue() {
        String text = texts.get(Locale.getDefault().toString());
        if (text == null) {
            text = texts.get(DEFAULT_LOCALE);
        }
        if (text == null && !texts.isEmpty()) {
            text = texts.values().iterator().next();
        }
        return text;
    }
}
