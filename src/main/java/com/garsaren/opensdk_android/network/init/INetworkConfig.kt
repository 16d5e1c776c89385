package com.garsaren.opensdk_android.network.init

/**
 * What the network layer needs from its host: the API's base URL, the query params added to every
 * request, and the swim lane header.
 */
interface INetworkConfig {
    val baseUrl: String
    val commonParams: Map<String, String>
    val swimLaneEnable: Boolean
    val swimLane: String
}
