// Stand-in for the phone's WebView (android.webkit.WebView), a Robolectric shadow: a page loaded from the app's assets
// runs its scripts (<script src> from the assets, and inline) in Rhino on a bridge thread, as a phone runs them apart
// from the UI thread, with the objects that the activity added by addJavascriptInterface under their names.
package phone;

import android.webkit.WebView;

import com.drarano.Utils.LogUtils;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(WebView.class)
public class ShadowWebView extends org.robolectric.shadows.ShadowWebView {

    private static final String ASSETS = "file:///android_asset/";
    private static final Pattern SCRIPT = Pattern.compile("<script(?: src=\"([^\"]*)\")?>(.*?)</script>", Pattern.DOTALL);
    private final Map<String, Object> interfaces = new HashMap<>();

    @Implementation
    protected void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
        interfaces.put(name, object);
    }

    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        if (url.startsWith(ASSETS)) {
            new Thread(() -> run(url.substring(ASSETS.length())), "JavaBridge").start();
        }
    }

    private void run(String page) {
        try (Context cx = Context.enter()) {
            cx.setInterpretedMode(true);
            cx.getWrapFactory().setJavaPrimitiveWrap(false);
            // Scripts get no document or window, unlike a WebView.
            Scriptable scope = cx.initStandardObjects();
            // All public methods are reachable; Android exposes only @JavascriptInterface ones.
            interfaces.forEach((name, object) -> ScriptableObject.putProperty(scope, name, Context.javaToJS(object, scope)));
            Matcher script = SCRIPT.matcher(read(page));
            while (script.find()) {
                String src = script.group(1) == null ? page : page.substring(0, page.lastIndexOf('/') + 1) + script.group(1);
                cx.evaluateString(scope, script.group(1) == null ? script.group(2) : read(src), src, 1, null);
            }
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }

    private static String read(String asset) throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(asset)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
