package com.daltario.ecg.ui.heartcheck

import com.daltario.ecg.EcgApp

// Maps the first connected device's BLE name to its wifi version; 0 when unknown or none connected.
internal object DataMgrFragmentDeviceWifiVerClosure : () -> Int {
  override fun invoke(): Int {
    // Only the first connected device is looked at.
    val bleName = if (EcgApp.ble.connectedDevices.isEmpty()) null else EcgApp.ble.connectedDevices[0].bleName
	// Names must match exactly, e.g. "LR_YL_HECG2" gives 2.
	return if (bleName==null) 0 else
      when (bleName) {
		  "LR_YL_HECG" -> 1
          "LR_YL_HECG2" -> 2
		  "LR_YL_HECG3" -> 3
		  else -> 0
		}
		
  }
}
