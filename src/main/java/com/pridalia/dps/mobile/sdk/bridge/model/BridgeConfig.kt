/*
 * Carries the address of the page the bridge opens; it may be null.
 */
package com.pridalia.dps.mobile.sdk.bridge.model

data class BridgeConfig(val url: String?)
