/*
 * Holds a device's name, address and last connection time, all of which are nullable.
 */
package com.telradex.common.model

class BTDeviceJSONObject {
    var name: String? = null
    var address: String? = null
    var lastConnected: Long? = null
}
