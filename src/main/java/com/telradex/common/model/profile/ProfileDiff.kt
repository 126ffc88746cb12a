package com.telradex.common.model.profile

/**
 * Pairs a field name with its local and remote values as strings.
 */
class ProfileDiff(var fieldName: String, var localValue: String, var remoteValue: String)
