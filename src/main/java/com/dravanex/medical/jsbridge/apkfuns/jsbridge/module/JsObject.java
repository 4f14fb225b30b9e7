package com.dravanex.medical.jsbridge.apkfuns.jsbridge.module;

public interface JsObject {

    /** The object as JSON text. */
    String convertJS();
}
