/*
 * Holds a bound device's name, customer, MAC address and integer device type.
 */
package com.daltario.ecg.bean

data class BindDevice(
    var name: String,
    var customer_id: String,
    var customername: String,
    var MAC: String,
    var devType: Int
)
