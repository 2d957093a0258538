/*
 * Key selector that maps each channel to its id.
 */
package com.norronix.app.ui.screens

import com.norronix.app.models.Channel

/** Identidade estável por canal. */
private object ChannelIdKey : (Channel) -> Any? {
    override fun invoke(channel: Channel): Any? = channel.id
}
