package com.norronix.app.models

/** A portal genre or category has the same shape as a channel group. */
typealias StalkerLiveCategory = ChannelGroup
