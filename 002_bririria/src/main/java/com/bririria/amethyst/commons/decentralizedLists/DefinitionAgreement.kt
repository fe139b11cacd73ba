package com.bririria.amethyst.commons.decentralizedLists

// How a definition compares with another copy of it.
enum class DefinitionAgreement { AGREES, DIFFERS, NO_LOCAL_COPY, UNKNOWN }
