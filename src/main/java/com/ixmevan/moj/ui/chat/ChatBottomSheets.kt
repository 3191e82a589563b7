/*
 * Holds fixed composable lambdas as values on a singleton object, so bottom-sheet callers can pass
 * the same instance into slots such as drag handle, title and button content instead of building a
 * new lambda at each call. None takes parameters, and every piece reads its color from MojColors
 * when it composes. The pieces typed RowScope.() -> Unit fit a Material3 button's content slot.
 * Internal visibility keeps them inside this module.
 */
package com.ixmevan.moj.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixmevan.moj.ui.MojColors
import com.ixmevan.moj.ui.MojGlyph
import com.ixmevan.moj.ui.MojIcon

/** Static composable pieces shared by the chat bottom sheets. */
@OptIn(ExperimentalMaterial3Api::class)
object ChatBottomSheets {
  /**
   * Differs from DragHandleTertiary only in the color passed to the default handle.
   */
  internal val DragHandleStroke: @Composable () -> Unit = {
    BottomSheetDefaults.DragHandle(color = MojColors.stroke)
  }

  /**
   * Only draws the 16dp glyph and has no click handler, so the caller must wrap it in whatever
   * button supplies the action.
   */
  internal val CloseIcon: @Composable () -> Unit = {
    MojIcon(MojGlyph.Close, size = 16.dp, color = MojColors.textSecondary)
  }

  /**
   * The text is an escaped literal fixed in code, not a parameter, so every caller shows the same
   * title.
   */
  internal val DeleteTitle: @Composable () -> Unit = {
    Text(
        "\u062d\u0630\u0641 \u0646\u06af\u0627\u0631\u0647 \u0627\u0632 \u06af\u0627\u0644\u0631\u06cc",
        color = MojColors.textPrimary,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold)
  }

  /**
   * A 19sp line height over a 13sp font leaves 6sp of leading between wrapped lines of this long
   * message.
   */
  internal val DeleteWarning: @Composable () -> Unit = {
    Text(
        "\u0622\u06cc\u0627 \u0627\u0632 \u062d\u0630\u0641 \u0627\u06cc\u0646 \u062a\u0635\u0648\u06cc\u0631 \u0627\u0632 \u06af\u0627\u0644\u0631\u06cc \u0648 \u0633\u0631\u0648\u0631 \u0627\u0637\u0645\u06cc\u0646\u0627\u0646 \u062f\u0627\u0631\u06cc\u061f \u0627\u06cc\u0646 \u0639\u0645\u0644 \u063a\u06cc\u0631\u0642\u0627\u0628\u0644 \u0628\u0627\u0632\u06af\u0634\u062a \u0627\u0633\u062a \u0648 \u0641\u0636\u0627\u06cc \u062d\u0627\u0641\u0638\u0647 \u0622\u0632\u0627\u062f \u062e\u0648\u0627\u0647\u062f \u0634\u062f.",
        color = MojColors.textSecondary,
        fontSize = 13.sp,
        lineHeight = 19.sp)
  }

  /**
   * The RowScope receiver lets this go straight into a button's content slot, and the danger color
   * sets it apart from the cancel label.
   */
  internal val DeleteButtonText: @Composable RowScope.() -> Unit = {
    Text(
        "\u062d\u0630\u0641 \u0646\u06af\u0627\u0631\u0647",
        color = MojColors.danger,
        fontWeight = FontWeight.Bold)
  }

  /**
   * Same shape as DeleteButtonText but tertiary-colored and not bold, so it ranks visually below
   * that label.
   */
  internal val CancelButtonText: @Composable RowScope.() -> Unit = {
    Text("\u0627\u0646\u0635\u0631\u0627\u0641", color = MojColors.textTertiary)
  }

  internal val DragHandleTertiary: @Composable () -> Unit = {
    BottomSheetDefaults.DragHandle(color = MojColors.textTertiary)
  }

  /**
   * The 12dp padding sits on the Text itself, so the spacing goes with the lambda wherever it is
   * placed.
   */
  internal val EmptyStateText: @Composable () -> Unit = {
    Text(
        "\u0647\u0646\u0648\u0632 \u062a\u0635\u0648\u06cc\u0631\u06cc \u062e\u0644\u0642 \u0646\u0634\u062f\u0647\u061b \u062f\u0631 \u06af\u0641\u062a\u06af\u0648 \u0627\u0632 \u0647\u0645\u062f\u0645 \u0628\u062e\u0648\u0627\u0647 \u062a\u0627 \u0628\u0631\u0627\u06cc\u062a \u0686\u0647\u0631\u0647\u060c \u0645\u0646\u0638\u0631\u0647 \u06cc\u0627 \u0646\u06af\u0627\u0631\u0647\u200c\u0627\u06cc \u0632\u06cc\u0628\u0627 \u0628\u06cc\u0627\u0641\u0631\u06cc\u0646\u062f.",
        modifier = Modifier.padding(12.dp),
        color = MojColors.textTertiary,
        fontSize = 11.5.sp,
        lineHeight = 17.sp)
  }

  /**
   * Without a size modifier the Box wraps its text, so the centering only shows when incoming
   * constraints make the Box wider than the text.
   */
  internal val ExportNoticeBox: @Composable () -> Unit = {
    Box(modifier = Modifier.padding(vertical = 10.dp), contentAlignment = Alignment.Center) {
      Text(
          "\ud83d\udce4 \u062f\u0631\u06cc\u0627\u0641\u062a \u062e\u0631\u0648\u062c\u06cc \u0648 \u0627\u0634\u062a\u0631\u0627\u06a9 \u062e\u0627\u0637\u0631\u0627\u062a",
          color = MojColors.accent,
          fontSize = 11.5.sp,
          fontWeight = FontWeight.Bold)
    }
  }
}
