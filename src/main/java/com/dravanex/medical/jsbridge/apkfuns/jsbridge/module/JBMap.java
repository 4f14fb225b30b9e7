package com.dravanex.medical.jsbridge.apkfuns.jsbridge.module;

import android.webkit.WebView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * The params of a call. A missing key reads as null (getInt 0, getBoolean false); a function in
 * them came as a callback id.
 */
public class JBMap implements JsObject {
    /** How the page's script marks a function it replaced by its id. */
    public static final String CALLBACK_PREFIX = "__cb:";

    private final WebView webView;
    private final JsonObject json;

    public JBMap(WebView webView, JsonObject json) {
        this.webView = webView;
        this.json = json;
    }

    private JsonElement element(String key) {
        JsonElement element = json.get(key);
        return element == null || element.isJsonNull() ? null : element;
    }

    public String getString(String key) {
        JsonElement element = element(key);
        return element == null ? null : element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }

    public int getInt(String key) {
        JsonElement element = element(key);
        return element == null ? 0 : element.getAsInt();
    }

    public boolean getBoolean(String key) {
        JsonElement element = element(key);
        return element != null && element.getAsBoolean();
    }

    public JBCallback getCallback(String key) {
        String value = getString(key);
        if (value == null || !value.startsWith(CALLBACK_PREFIX)) {
            return null;
        }
        return new JBCallback(webView, Integer.parseInt(value.substring(CALLBACK_PREFIX.length())));
    }

    public JBMap getJBMap(String key) {
        JsonElement element = element(key);
        return element != null && element.isJsonObject() ? new JBMap(webView, element.getAsJsonObject()) : null;
    }

    /**
     * A nested object as a JBMap, whose text is its JSON; a string, number or boolean as itself.
     */
    public Object get(String key) {
        JsonElement element = element(key);
        if (element == null || !element.isJsonPrimitive()) {
            return element != null && element.isJsonObject() ? getJBMap(key) : element;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        return primitive.isString() ? primitive.getAsString() : primitive.isNumber() ? primitive.getAsNumber() : primitive.getAsBoolean();
    }

    @Override
    public String convertJS() {
        return json.toString();
    }

    @Override
    public String toString() {
        return convertJS();
    }
}
