/*
 * Host callbacks for requesting location permission and turning on location or Bluetooth.
 */
package com.dravanex.medical.jsbridge.dravanex.jsbridge.listener

interface BluetoothModuleListener {

    fun requestLocationPermission()

    fun openLocationService()
    fun openBluetooth()

}
