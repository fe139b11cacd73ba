package com.bririria.amethyst.commons.decentralizedLists

// Where a usable definition came from.
enum class DefinitionSource { PERSONAL, ASSISTANT, COMMUNITY, LISTED }
