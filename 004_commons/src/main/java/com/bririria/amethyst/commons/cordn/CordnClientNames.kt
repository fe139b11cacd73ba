/*
 * Brings two Cordn client types into this package, so callers can import them from here.
 */
package com.bririria.amethyst.commons.cordn

/** The screens name the client's types from here. */
typealias CoordinatorConfig = com.bririria.cordn.client.CoordinatorConfig

typealias CordnGroupManager = com.bririria.cordn.client.CordnGroupManager
