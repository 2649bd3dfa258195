/*
 * Unchecked exception type that carries no message or cause.
 */
package com.braneto.android.bublcloud

class UnconfirmedException: RuntimeException()
