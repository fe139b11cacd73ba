package com.bririria.amethyst.commons.decentralizedLists

/**
 * How the concept image frames the subject.
 */
enum class DListImageShape { ROUND, PORTRAIT }
