/*
 * Adapts a deploy callback into a no-argument handler that is bound to one pond's id and one cell
 * index.
 */
package com.norvirix.yiyudevice.ui.ponds

import com.norvirix.yiyudevice.data.Pond

internal class DeployAction(
    private val onDeploy: (String, Int) -> Unit,
    private val pond: Pond,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
                onDeploy(pond.pondId, index)
    }
}
