/*
 * Maps a list index to the key computed for the device there.
 */
package com.evraria.vpn.ui.screens

import com.evraria.vpn.api.VpnDevice

class ItemKeyLookup(
    private val key: (VpnDevice) -> Any,
    private val items: List<VpnDevice>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
