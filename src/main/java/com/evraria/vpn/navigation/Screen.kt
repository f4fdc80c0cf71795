/*
 * Holds route strings for navigation. Only AppleInstruction is defined here.
 */
package com.evraria.vpn.navigation

sealed class Screen(val route: String) {
    object AppleInstruction : Screen("apple_instruction")
}
