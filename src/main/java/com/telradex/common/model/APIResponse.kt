package com.telradex.common.model

/**
 * Only Data can be assigned from outside this class.
 */
open class APIResponse<T> {
    var IsSuccess: Boolean = false
        private set
    var IsNew: Boolean = false
        private set
    var Data: T? = null
    var Message: String? = null
        private set
    var RequestTime: String? = null
        private set
}
