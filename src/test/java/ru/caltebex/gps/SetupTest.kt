/*
 * Checks that MainActivity opens on the setup screen and that a link with an extra path segment
 * brings up Pairing's address refusal. The fields are found by their labels, and the typed id must
 * still be shown after the refusal.
 */
package ru.caltebex.gps

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SetupTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnSetupAndShowsPairingRefusal() {
        rule.onNodeWithText("Введите идентификатор и ссылку, которые выдал администратор.").assertExists()
        rule.onNodeWithText("Идентификатор").performTextInput("bus-7")
        rule.onNodeWithText("Ключ подключения").performTextInput("https://tracking.example/gps/a/b")
        // Requiring a click action makes only the clickable node with this text match.
        rule.onNode(hasText("Подключить телефон") and hasClickAction()).performClick()
        rule.onNodeWithText("Вставьте полную ссылку подключения, которую выдал администратор Busstop.").assertExists()
        rule.onNodeWithText("bus-7").assertExists()
    }
}
