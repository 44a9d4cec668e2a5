/*
 * Zero-argument click action that hands its captured pond to the open callback.
 */
package com.norvirix.yiyudevice.ui.ponds

import com.norvirix.yiyudevice.data.Pond

class OpenPondAction(
    private val onOpenPond: (Pond) -> Unit,
    private val pond: Pond,
) : () -> Unit {

    override operator fun invoke() {
        onOpenPond(pond)
    }
}
