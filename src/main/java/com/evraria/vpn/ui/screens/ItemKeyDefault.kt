/*
 * Key function that returns null for any item it is given.
 */
package com.evraria.vpn.ui.screens

object ItemKeyDefault : (Any) -> Nothing? {
    override fun invoke(item: Any) = null
}
