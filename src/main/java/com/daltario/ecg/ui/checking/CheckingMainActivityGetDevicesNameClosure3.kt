package com.daltario.ecg.ui.checking

import com.google.gson.reflect.TypeToken

class CheckingMainActivityGetDevicesNameClosure3 : TypeToken<Map<String, String>>()
