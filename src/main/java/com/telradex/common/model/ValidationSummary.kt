/*
 * Starts valid, collecting string warnings and ValidationError entries keyed by string.
 */
package com.telradex.common.model

import java.util.Hashtable

class ValidationSummary {
    var valid: Boolean = true
    var warnings = Hashtable<String, String>()

    var errors = Hashtable<String, ValidationError>()
}
