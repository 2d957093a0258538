package com.norronix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * One shared instance of each lambda serves every caller. The casts are unchecked because
 * composableLambdaInstance's result is used as a plain Function2<Composer, Int, Unit>.
 */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$SourceManagementViewKt` {
    /**
     * Passing false leaves the lambda untracked: its body never changes, so callers are not
     * recomposed on its account. The first argument is its group key.
     */
    @JvmField
    val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1179342835,
        false,
        `ComposableSingletons$SourceManagementViewKt$1`,
    ) as Function2<Composer, Int, Unit>

    /**
     * A null contentDescription means accessibility services do not announce this icon.
     */
    @JvmField
    val lambda_2: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null,
            tint = Color.White.copy(alpha = 0.5f),
        )
    }

    /**
     * The RowScope receiver lets this label fill a Row-based content slot such as a button's.
     */
    @JvmField
    val lambda_3: @Composable RowScope.() -> Unit = {
        Text(
            text = "Remove",
            color = Color(0xFFFF6170),
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * At 72% opacity and normal weight, Cancel reads weaker than the bold Remove label.
     */
    @JvmField
    val lambda_4: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancel",
            color = Color.White.copy(alpha = 0.72f),
        )
    }

    @JvmField
    val lambda_5: @Composable () -> Unit = {
        Text(
            text = "Remove Source?",
            color = Color.White,
            fontWeight = FontWeight.Black,
        )
    }

    @JvmField
    val lambda_6: Function2<Composer, Int, Unit> = composableLambdaInstance(
        462881697,
        false,
        `ComposableSingletons$SourceManagementViewKt$10`,
    ) as Function2<Composer, Int, Unit>

    @JvmField
    val lambda_7: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -868794042,
        false,
        `ComposableSingletons$SourceManagementViewKt$11`,
    ) as Function2<Composer, Int, Unit>

    @JvmField
    val lambda_8: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -508797751,
        false,
        `ComposableSingletons$SourceManagementViewKt$12`,
    ) as Function2<Composer, Int, Unit>

    @JvmField
    val lambda_9: Function2<Composer, Int, Unit> = composableLambdaInstance(
        900582781,
        false,
        `ComposableSingletons$SourceManagementViewKt$13`,
    ) as Function2<Composer, Int, Unit>

    @JvmField
    val lambda_10: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1035332544,
        false,
        `ComposableSingletons$SourceManagementViewKt$2`,
    ) as Function2<Composer, Int, Unit>

    @JvmField
    val lambda_11: @Composable () -> Unit = {
        BottomSheetDefaults.DragHandle(color = Color.White.copy(alpha = 0.3f))
    }

    /**
     * Unlike the search icon, this one has a description, so screen readers announce the dismiss
     * action.
     */
    @JvmField
    val lambda_12: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Dismiss provider sheet",
            modifier = Modifier.size(18.dp),
            tint = Color.White,
        )
    }

    @JvmField
    val lambda_13: @Composable () -> Unit = {}

}
