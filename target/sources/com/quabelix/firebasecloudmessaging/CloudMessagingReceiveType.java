package com.quabelix.firebasecloudmessaging;

/**
 * Where a message was picked up: on activity resume, from the messaging service, or from the
 * launch intent.
 */
public enum CloudMessagingReceiveType {
    InBackground, InForeground, InLaunch,
}
