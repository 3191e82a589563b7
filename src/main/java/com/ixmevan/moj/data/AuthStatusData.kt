/*
 * Account registration and sign-in setup state; every field defaults to false or empty.
 */
package com.ixmevan.moj.data

data class AuthStatusData(
    val isRegistered: Boolean = false,
    val hasPhone: Boolean = false,
    val phoneNumber: String = "",
    val username: String = "",
    val hasBiometric: Boolean = false,
    val hasSecurityQuestion: Boolean = false
)
