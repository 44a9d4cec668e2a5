package com.norvirix.yiyudevice.ui.common

import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

/**
 * For dialogs that hold a text field: a full-width window with side margins. A dialog window of
 * the platform's default width with a text field in it never settles under Robolectric at widths
 * above 320dp (robolectric issue 8460), which would stall every UI test of these dialogs.
 */
internal val fieldDialogProperties = DialogProperties(usePlatformDefaultWidth = false)
internal val fieldDialogModifier = Modifier.padding(horizontal = 24.dp)
