/*
 * Exposes public static methods whose first parameter is a WebView to page script. The constructor
 * builds a script with one stub per method name; each stub turns its arguments into JSON, sends it
 * through prompt(), and returns the result field of the JSON answer. onJsPrompt picks the Java
 * overload from the argument types, converts the arguments, invokes it and answers with a code
 * plus result. The script is loaded again for each page through onProgressChanged, and functions
 * from the page come back as JsCallback objects.
 */
package com.quatanix.webview;

import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.quatanix.webview.bridge.JsCallback;
import com.widget.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * 向网页注入名为 injectedName 的 js 对象，其方法对应 injectedCls 的公有静态方法（首参为 WebView），
 * 页面调用经 prompt 传回本地执行，返回值作为调用结果
 */
public class InjectedChromeClient extends WebChromeClient {
    private final String injectedName;
    /**
     * Keyed by name plus one type per argument after the WebView, e.g. foo(WebView, String, int)
     * is stored as "foo_string_number".
     */
    private final Map<String, Method> methods = new HashMap<>();
    private final String injectJs;
    private boolean injected;
    private WebListener webListener;

    public InjectedChromeClient(String injectedName, Class<?> injectedCls) {
        this.injectedName = injectedName;
        // In the script, a function argument is pushed onto queue and replaced by its index, and a
        // non-null object is sent as a JSON string. Each type is typeof, or 'null' for null and
        // undefined. The early return keeps a second injection from replacing the queue.
        StringBuilder js = new StringBuilder("javascript:(function(){if(window.").append(injectedName)
                .append(")return;var b=window.").append(injectedName)
                .append("={queue:[],callback:function(i){var f=b.queue[i];if(f)f.apply(b,Array.prototype.slice.call(arguments,1));}};")
                .append("function c(n,a){a=Array.prototype.slice.call(a);var t=[];for(var i=0;i<a.length;i++){var v=a[i],k=typeof v;")
                .append("if(k=='function'){b.queue.push(v);a[i]=b.queue.length-1;}else if(k=='object'&&v!=null){a[i]=JSON.stringify(v);}")
                .append("t.push(v==null?'null':k);}return JSON.parse(prompt(JSON.stringify({method:n,types:t,args:a}))).result;}");
        for (Method m : injectedCls.getDeclaredMethods()) {
            Class<?>[] ps = m.getParameterTypes();
            // Only public static methods that take a WebView first are exposed; the rest are
            // skipped silently.
            if (!Modifier.isPublic(m.getModifiers()) || !Modifier.isStatic(m.getModifiers())
                    || ps.length == 0 || ps[0] != WebView.class)
                continue;
            StringBuilder sign = new StringBuilder(m.getName());
            for (int i = 1; i < ps.length; i++)
                sign.append('_').append(jsType(ps[i]));
            methods.put(sign.toString(), m);
            // One stub per name: overloads share it and are told apart on the Java side by the
            // types sent.
            if (js.indexOf("b." + m.getName() + "=") < 0)
                js.append("b.").append(m.getName()).append("=function(){return c('").append(m.getName()).append("',arguments);};");
        }
        injectJs = js.append("})()").toString();
    }

    private static String jsType(Class<?> cls) {
        if (cls == String.class) return "string";
        if (cls == boolean.class) return "boolean";
        if (cls == JsCallback.class) return "function";
        if (cls == JSONObject.class) return "object";
        // int, long, double and every unlisted class all map to "number", so such overloads share
        // a key and the later one replaces the earlier in the map.
        return "number";
    }

    /**
     * Fallback when no exact key matches: same name and argument count, where a "null" type fits
     * any non-primitive parameter. HashMap order is unspecified, so with several fits any one may
     * be returned.
     */
    private Method findMethod(String name, JSONArray types) {
        for (Method m : methods.values()) {
            Class<?>[] ps = m.getParameterTypes();
            if (!m.getName().equals(name) || ps.length != types.length() + 1) continue;
            boolean match = true;
            for (int i = 1; i < ps.length && match; i++) {
                String t = types.optString(i - 1);
                match = t.equals(jsType(ps[i])) || (t.equals("null") && !ps[i].isPrimitive());
            }
            if (match) return m;
        }
        return null;
    }

    public void setWebListener(WebListener webListener) {
        this.webListener = webListener;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // 新页面开始加载时重新注入
        if (newProgress <= 25) {
            // Example: a load reporting 10, 60, 100 resets at 10 and injects once at 60.
            injected = false;
        } else if (!injected) {
            view.loadUrl(injectJs);
            injected = true;
        }
        if (webListener != null) webListener.onProgressChanged(view, newProgress);
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        if (webListener != null) webListener.onReceivedTitle(view, title);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        try {
            // Every prompt() from the page lands here; a message that is not this JSON throws and
            // gets the {"code":500} answer below.
            JSONObject call = new JSONObject(message);
            String name = call.getString("method");
            JSONArray types = call.getJSONArray("types"), args = call.getJSONArray("args");
            StringBuilder sign = new StringBuilder(name);
            for (int i = 0; i < types.length(); i++)
                sign.append('_').append(types.getString(i));
            Method m = methods.get(sign.toString());
            if (m == null) m = findMethod(name, types);
            if (m == null) {
                // The script reads .result, so the page gets undefined for this answer.
                result.confirm(new JSONObject().put("code", 500).put("msg", "no method " + sign).toString());
                return true;
            }
            Class<?>[] ps = m.getParameterTypes();
            Object[] values = new Object[ps.length];
            values[0] = view;
            for (int i = 1; i < ps.length; i++) {
                Class<?> p = ps[i];
                // Conversion follows the Java parameter type; the remaining case, JsCallback, is
                // built from the queue index the script sent.
                if (args.isNull(i - 1)) values[i] = null;
                else if (p == String.class) values[i] = args.getString(i - 1);
                else if (p == boolean.class) values[i] = args.getBoolean(i - 1);
                else if (p == int.class) values[i] = args.getInt(i - 1);
                else if (p == long.class) values[i] = args.getLong(i - 1);
                else if (p == double.class) values[i] = args.getDouble(i - 1);
                else if (p == JSONObject.class) values[i] = new JSONObject(args.getString(i - 1));
                else values[i] = new JsCallback(view, injectedName, args.getInt(i - 1));
            }
            // A static call, so the receiver is null; exceptions thrown by the method arrive
            // wrapped and end in the catch.
            Object ret = m.invoke(null, values);
            result.confirm(new JSONObject().put("code", 200).put("result", JSONObject.wrap(ret)).toString());
        } catch (Exception e) {
            Logger.e("js call failed: " + message + " " + e);
            // Every path confirms, because the page's prompt call waits for the answer.
            result.confirm("{\"code\":500}");
        }
        return true;
    }
}
