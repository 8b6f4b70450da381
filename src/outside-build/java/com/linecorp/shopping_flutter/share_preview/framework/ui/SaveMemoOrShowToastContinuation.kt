package com.linecorp.shopping_flutter.share_preview.framework.ui

import kotlin.coroutines.jvm.internal.ContinuationImpl

class SaveMemoOrShowToastContinuation(
    private val activity: SharePreviewActivity,
    continuation: ContinuationImpl?
) : ContinuationImpl(continuation) {

    var `L$0`: SharePreviewActivity? = null

    var result: Any? = null

    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Sign bit marks a resume so the suspend function continues its state machine
        this.label = label or Int.MIN_VALUE
        // Resumes by calling saveMemoOrShowToast again with null arguments and this object, whose
        // label and result carry the resumed state.
        return activity.saveMemoOrShowToast(null, null, this)
    }
}
