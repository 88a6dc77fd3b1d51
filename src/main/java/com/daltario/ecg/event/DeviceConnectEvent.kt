/*
 * Carries the MyDevice that this connection event is about.
 */
package com.daltario.ecg.event

import com.daltario.ecg.bean.MyDevice

class DeviceConnectEvent(val device: MyDevice)
