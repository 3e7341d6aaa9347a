/*
 * Pairs a billing response code with its debug message as one value.
 */
package com.maven.mavenflip.util

data class BillingError(
    var responseCode: Int,
    var debugMessage: String
)
