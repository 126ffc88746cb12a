package com.telradex.common.model

import com.google.gson.annotations.SerializedName

/**
 * Only data can be assigned from outside this class.
 */
open class APIResponse<T> {
    var IsSuccess: Boolean = false
        private set
    var IsNew: Boolean = false
        private set
    @SerializedName("Data") var data: T? = null
    var Message: String? = null
        private set
    var RequestTime: String? = null
        private set
}
