/*
 * Wraps viewModel.loadMoreActivity as a suspending no-argument function object, callable only from
 * a coroutine.
 */
package com.norvirix.yiyudevice.ui.logs

import com.norvirix.yiyudevice.ui.AppViewModel

private class LoadMoreActivityAction(private val viewModel: AppViewModel) : suspend () -> Unit {
    override suspend fun invoke() { viewModel.loadMoreActivity() }
}
