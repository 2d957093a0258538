package com.norronix.app.ui.screens;

import androidx.compose.foundation.lazy.LazyListScope;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Stateless, so one shared INSTANCE serves every call.
 */
final class AkiMobileEmptyContinueRows implements Function1<LazyListScope, Unit> {
    public static final AkiMobileEmptyContinueRows INSTANCE = new AkiMobileEmptyContinueRows();

    @Override
    public Unit invoke(LazyListScope scope) {
        // Five items with the default key and content type.
        LazyListScope.items$default(scope, 5, null, null,
                ComposableSingletons$AkiMobileHomeLandingViewKt.INSTANCE.getLambda_3$app_release(), 6, null);
        // Java must return the Unit object to satisfy Kotlin's Function1.
        return Unit.INSTANCE;
    }
}
