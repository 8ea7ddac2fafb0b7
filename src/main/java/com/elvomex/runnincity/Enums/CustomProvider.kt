/*
 * Declares the custom sign-in providers, currently just DECATHLON.
 */
package com.elvomex.runnincity.Enums

enum class CustomProvider {DECATHLON}
