/*
 * Carries the generic Map<String, String> type so Gson can parse name maps.
 */
package com.daltario.ecg.ui.checking

import com.google.gson.reflect.TypeToken

class CheckingMainActivityDevicesNameType : TypeToken<Map<String, String>>()
