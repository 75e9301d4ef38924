/*
 * Provides Compose building blocks for the app's screens. GpsPage wraps a screen in the Material
 * theme, a full-size Surface and a scrolling, padded Column. GpsBrand is a row with an icon and a
 * title. GpsCard puts content in a full-width card. The content lambdas run in ColumnScope, so
 * callers place children directly and get the column's vertical spacing.
 */
package ru.caltebex.gps

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

// The page scrolls and keeps clear of the system bars, since MainActivity draws edge to edge.
@Composable
fun GpsPage(content: @Composable ColumnScope.() -> Unit) {
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            // systemBarsPadding comes before verticalScroll so the scroll area itself stays inside
            // the bars. The 16 dp padding comes after it, so the padding scrolls along with the
            // content.
            Column(
                Modifier.systemBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                content = content,
            )
        }
    }
}

@Composable
fun GpsBrand(text: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A null contentDescription marks the icon as decorative, since the title beside it
        // carries the meaning.
        Image(painterResource(R.drawable.busstop_gps), contentDescription = null, modifier = Modifier.size(32.dp))
        Text(text, style = MaterialTheme.typography.titleMedium)
    }
}

@Composable
fun GpsCard(content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        // Gives card children tighter spacing, 8 dp, than the page's 12 dp.
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}
