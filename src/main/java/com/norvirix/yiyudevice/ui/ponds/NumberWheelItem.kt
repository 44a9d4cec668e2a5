/*
 * Draws one two-digit entry of a scrolling number wheel, shrinking and fading it with distance
 * from the fractional centre index, and scrolling the list to it when tapped.
 */
package com.norvirix.yiyudevice.ui.ponds

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

@Composable
internal fun LazyItemScope.NumberWheelItem(
    index: Int,
    centerIndex: Float,
    scope: CoroutineScope,
    listState: LazyListState,
    values: List<Int>
) {
    // 0 for the centred item, growing to 1 at two items away from the centre
    val distance = (abs(index - centerIndex) / 2f).coerceIn(0f, 1f)
    // Example: with centerIndex 4.0, item 5 has distance 0.5, so its colour is halfway to
    // onSurfaceVariant with alpha 0.775; at distance 1 the alpha bottoms out at 0.55.
    val color = lerp(
        MaterialTheme.colorScheme.primary,
        MaterialTheme.colorScheme.onSurfaceVariant,
        distance
    ).copy(alpha = 1f - distance * 0.45f)

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(WheelItemHeight)
            .clickable {
                // The click lambda cannot suspend, so the animated scroll is launched in the
                // caller's scope.
                scope.launch {
                    listState.animateScrollToItem(index)
                }
            },
        contentAlignment = Alignment.Center
    ) {
        // Font size runs from 30sp at the centre to 17sp at distance 1, and the weight is Black
        // only within half an item of the centre; %02d shows 7 as "07".
        Text(
            text = "%02d".format(values[index]),
            color = color,
            fontSize = (30f - distance * 13f).sp,
            fontWeight = if (distance < 0.25f) FontWeight.Black else FontWeight.SemiBold
        )
    }
}
