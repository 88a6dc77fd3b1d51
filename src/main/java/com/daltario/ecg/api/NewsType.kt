/*
 * Pairs a type name with its type string, both required and mutable.
 */
package com.daltario.ecg.api

data class NewsType(var typeName: String, var type: String)
