/*
 * Chooses which bucket map KindVariantCollector.variants reads: clients or shapes.
 */
package com.bririria.amethyst.commons.devtools

enum class KindVariantGrouping {
    CLIENT,
    SHAPE,
}
