package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.norvirix.yiyudevice.data.ScheduleAction

/**
 * Every edit builds a new list and hands it to actions instead of changing items in place. The
 * limit of 10 is written twice, in the header and on the add button, so keep both in step.
 */
@Composable
private fun ColumnScope.ScheduleActionsSection(
    actions: MutableState<List<ScheduleAction>>,
    editingIndex: MutableState<Int?>,
) {
    Text(
        "定时动作（${actions.value.size}/10）",
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.SemiBold,
    )
    Spacer(Modifier.height(8.dp))

    if (actions.value.isEmpty()) {
        Text(
            "暂无定时动作，点击下方「添加动作」。",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    } else {
        // Each callback re-reads actions.value when it fires rather than using the list captured
        // at render, so one row's edit does not undo another's. Deleting shifts later rows down by
        // one index.
        actions.value.forEachIndexed { index, action ->
            ScheduleSlotRow(
                action = action,
                onTimeClick = { editingIndex.value = index },
                onToggle = { on ->
                    actions.value = actions.value.mapIndexed { i, item ->
                        if (i == index) item.copy(action = if (on) "on" else "off") else item
                    }
                },
                onCheckedChange = { enabled ->
                    actions.value = actions.value.mapIndexed { i, item ->
                        if (i == index) item.copy(en = enabled) else item
                    }
                },
                onDelete = {
                    actions.value = actions.value.filterIndexed { i, _ -> i != index }
                },
            )
        }
    }

    Spacer(Modifier.height(8.dp))
    // New rows start enabled, "on", with 0 minutes. Disabling at 10 means this button alone never
    // grows the list past 10.
    TextButton(
        onClick = {
            actions.value = actions.value + ScheduleAction(en = true, minute = 0, action = "on")
        },
        enabled = actions.value.size < 10,
    ) {
        Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("添加动作")
    }
}
