package com.norronix.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.Color

// Capture-free composable lambdas, created once and shared.
object `ComposableSingletons$AkiMobileAccountViewKt` {
    /**
     * Each integer is the Compose group key for that lambda. Keep keys unique and unchanged,
     * because a new key makes Compose treat the lambda as new and drop any state remembered inside
     * it.
     */
    internal val lambda_1: (Composer, Int) -> Unit = composableLambdaInstance(2131092610, false, `ComposableSingletons$AkiMobileAccountViewKt$1`.INSTANCE) as (Composer, Int) -> Unit
    /**
     * The field numbers do not follow the INSTANCE class suffixes (lambda_10 uses $2), so pair
     * fields with classes by name, not position.
     */
    internal val lambda_2: (Composer, Int) -> Unit = composableLambdaInstance(800881406, false, `ComposableSingletons$AkiMobileAccountViewKt$4`.INSTANCE) as (Composer, Int) -> Unit
    internal val lambda_3: RowScope.(Composer, Int) -> Unit = composableLambdaInstance(1782817584, false, `ComposableSingletons$AkiMobileAccountViewKt$5`.INSTANCE) as RowScope.(Composer, Int) -> Unit
    internal val lambda_4: RowScope.(Composer, Int) -> Unit = composableLambdaInstance(-876882713, false, `ComposableSingletons$AkiMobileAccountViewKt$6`.INSTANCE) as RowScope.(Composer, Int) -> Unit
    internal val lambda_5: ColumnScope.(Composer, Int) -> Unit = composableLambdaInstance(-756665779, false, `ComposableSingletons$AkiMobileAccountViewKt$7`.INSTANCE) as ColumnScope.(Composer, Int) -> Unit
    internal val lambda_6: RowScope.(Composer, Int) -> Unit = composableLambdaInstance(1999489836, false, `ComposableSingletons$AkiMobileAccountViewKt$8`.INSTANCE) as RowScope.(Composer, Int) -> Unit
    /**
     * This is a plain composable lambda rather than a keyed instance. The 0.6f alpha draws the
     * label at 60% opacity of white.
     */
    internal val lambda_7: @Composable RowScope.() -> Unit = { Text("Cancel", color = Color.White.copy(alpha = 0.6f)) }
    internal val lambda_8: (Composer, Int) -> Unit = composableLambdaInstance(1648217664, false, `ComposableSingletons$AkiMobileAccountViewKt$10`.INSTANCE) as (Composer, Int) -> Unit
    internal val lambda_9: (Composer, Int) -> Unit = composableLambdaInstance(-1659665052, false, `ComposableSingletons$AkiMobileAccountViewKt$11`.INSTANCE) as (Composer, Int) -> Unit
    internal val lambda_10: RowScope.(Composer, Int) -> Unit = composableLambdaInstance(2011674467, false, `ComposableSingletons$AkiMobileAccountViewKt$2`.INSTANCE) as RowScope.(Composer, Int) -> Unit
    internal val lambda_11: (Composer, Int) -> Unit = composableLambdaInstance(1855589224, false, `ComposableSingletons$AkiMobileAccountViewKt$3`.INSTANCE) as (Composer, Int) -> Unit
}
