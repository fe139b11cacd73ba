/*
 * Carries a return statement's evaluated values outward from exec to the function boundary.
 */
package com.bririria.kiko.lua

class ReturnSignal(val values: List<Any?>)
