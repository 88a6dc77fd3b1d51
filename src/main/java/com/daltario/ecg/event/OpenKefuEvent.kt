/*
 * Carries no data; posting an instance is the whole signal.
 */
package com.daltario.ecg.event

class OpenKefuEvent
