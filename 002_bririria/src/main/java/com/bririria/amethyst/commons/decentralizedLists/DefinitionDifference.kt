/*
 * Names the parts in which two copies of a definition can differ.
 */
package com.bririria.amethyst.commons.decentralizedLists

enum class DefinitionDifference { NAMES, DESCRIPTION, FIELDS, DISPLAY, LINKS }
