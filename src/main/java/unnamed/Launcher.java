/*
 * Asks the host MIDlet to open a URL through platformRequest; host must be the MIDlet, or the cast
 * fails.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

public final class Launcher {
    private Launcher() {
    }

    // 请求宿主 MIDlet 打开链接, 调用者随后结束程序
    public static void open(Object host, String url) throws ConnectionNotFoundException {
        ((MIDlet) host).platformRequest(url);
    }
}
