/*
 * getUrl also stores the browser setting, so hasBrowser reports false until getUrl has run. A
 * missing Game-Browser property counts as yes.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class Platform {
    public static String url;
    private static boolean browser;

    private Platform() {
    }

    // 链接来自 JAD 属性 Game-Url, "none" 表示没有链接; Game-Browser 为 no 时手机不能打开链接
    public static String getUrl(Object midlet) {
        MIDlet host = (MIDlet) midlet;
        browser = !"no".equals(host.getAppProperty("Game-Browser"));
        String link = host.getAppProperty("Game-Url");
        return link == null ? "none" : link;
    }

    public static boolean hasBrowser() {
        return browser;
    }
}
