/*
 * Names the bottom-sheet panel MainScreen shows; NONE means no sheet.
 */
package com.evraria.vpn.ui.screens

enum class ActivePanel { NONE, VIP, DEVICES, APPLE, PAYMENT }
