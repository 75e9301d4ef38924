package ru.caltebex.gps

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each val is built once when the object is first used, so the same lambda instance is handed out
 * on every call and recomposition.
 */
internal object `ComposableSingletons$TrackerPageKt` {
  /**
   * The RowScope receiver lets this fit slots typed RowScope.() -> Unit, such as a Button's
   * content.
   */
  internal val `lambda$1932787220`: @Composable RowScope.() -> Unit = @Composable {
    Text("Назад к трекеру")
  }

  internal val `lambda$1490916244`: @Composable RowScope.() -> Unit = @Composable {
    Text("Разрешения Android")
  }

  internal val `lambda$-1707313507`: @Composable RowScope.() -> Unit = @Composable {
    Text("Журнал передачи")
  }

  /**
   * No receiver here, so this fits plain composable slots such as a text field label.
   */
  internal val `lambda$-1783881695`: @Composable () -> Unit = @Composable {
    Text("Название телефона")
  }

  internal val `lambda$932102597`: @Composable () -> Unit = @Composable {
    Text("Идентификатор устройства")
  }

  internal val `lambda$-445296658`: @Composable () -> Unit = @Composable {
    Text("Ссылка подключения")
  }

  internal val `lambda$251504047`: @Composable RowScope.() -> Unit = @Composable {
    Text("Сохранить подключение")
  }

  internal val `lambda$-709976907`: @Composable RowScope.() -> Unit = @Composable {
    Text("Изменить название телефона")
  }

  internal val `lambda$-1155704505`: @Composable RowScope.() -> Unit = @Composable {
    Text("Отмена")
  }

  internal val `lambda$-1577385378`: @Composable RowScope.() -> Unit = @Composable {
    Text("Сохранить название")
  }

  internal val `lambda$-432423865`: @Composable RowScope.() -> Unit = @Composable {
    Text("Отмена")
  }

  internal val `lambda$451743303`: @Composable RowScope.() -> Unit = @Composable {
    Text("Заменить ссылку подключения")
  }

  internal val `lambda$283944205`: @Composable RowScope.() -> Unit = @Composable {
    Text("Отправить точку")
  }
}
