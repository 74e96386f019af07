package com.pridalia.dps.mobile.sdk.bridge.model

/**
 * What the bridge opens: the page at [url].
 */
data class BridgeConfig(val url: String?)
