/*
 * Receives the page's resume and pause callbacks registered through
 * SystemModule.registerLifeCycleEvent.
 */
package com.dravanex.medical.jsbridge.dravanex.jsbridge.listener

import com.dravanex.medical.jsbridge.apkfuns.jsbridge.module.JBCallback

interface Html5Listener {
    fun onRegisterLifeCycleEvent(
        onResumeCallback: JBCallback?,
        onPauseCallback: JBCallback?
    )
}
