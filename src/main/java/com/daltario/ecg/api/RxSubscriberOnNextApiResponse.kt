package com.daltario.ecg.api

import java.lang.reflect.Type
import net.torberex.library.api.ApiResponse

/**
 * Gives RxSubscriber.onNext, through its type property, the Type it uses to parse ApiResponse
 * JSON.
 */
class RxSubscriberOnNextApiResponse(type: Type) : CallClazzProxy<ApiResponse<Any>, Any>(type) {

}
