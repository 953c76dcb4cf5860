/*
 * Lists the three states an open ad's caching can be in.
 */
package com.privotec.ttplugins.tt_plugins_openads

enum class CachingAdStatus {
    NotCached,
    Cached,
    Caching
}
