/*
 * Builds lazily filled lookup tables that map resource names to Compose resource handles for
 * drawables, strings, string arrays, plurals and fonts, and exposes each table through a read-only
 * extension property on Res. Each table is a private lazy MutableMap whose initializer creates an
 * empty map and passes it to one or more _collect…Resources functions. Nothing runs until a
 * property is first read. Kotlin's default lazy is synchronized, so concurrent first reads still
 * run each initializer once, and later reads return the same map instance.
 */
package com.bririria.amethyst.commons.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringResource

/**
 * A single drawable collector fills this map. It is built on the first read of
 * Res.allDrawableResources and reused after that.
 */
private val drawableResourcesMap: MutableMap<String, DrawableResource> by lazy {
    mutableMapOf<String, DrawableResource>().also { map -> _collectCommonMainDrawable0Resources(map) }
}

/**
 * The string table is spread across 64 collector functions, String0 through String63. All of them
 * receive the same map, so callers see one name-to-resource lookup.
 */
private val stringResourcesMap: MutableMap<String, StringResource> by lazy {
    mutableMapOf<String, StringResource>().also { map ->
        _collectCommonMainString0Resources(map)
        // The calls follow the text order of the function names (0, 10, 11 … 19, 1, 20 …), not
        // numeric order. That order matters only if two collectors store the same key; in that
        // case the value from the later call remains.
        _collectCommonMainString10Resources(map)
        _collectCommonMainString11Resources(map)
        _collectCommonMainString12Resources(map)
        _collectCommonMainString13Resources(map)
        _collectCommonMainString14Resources(map)
        _collectCommonMainString15Resources(map)
        _collectCommonMainString16Resources(map)
        _collectCommonMainString17Resources(map)
        _collectCommonMainString18Resources(map)
        _collectCommonMainString19Resources(map)
        _collectCommonMainString1Resources(map)
        _collectCommonMainString20Resources(map)
        _collectCommonMainString21Resources(map)
        _collectCommonMainString22Resources(map)
        _collectCommonMainString23Resources(map)
        _collectCommonMainString24Resources(map)
        _collectCommonMainString25Resources(map)
        _collectCommonMainString26Resources(map)
        _collectCommonMainString27Resources(map)
        _collectCommonMainString28Resources(map)
        _collectCommonMainString29Resources(map)
        _collectCommonMainString2Resources(map)
        _collectCommonMainString30Resources(map)
        _collectCommonMainString31Resources(map)
        _collectCommonMainString32Resources(map)
        _collectCommonMainString33Resources(map)
        _collectCommonMainString34Resources(map)
        _collectCommonMainString35Resources(map)
        _collectCommonMainString36Resources(map)
        _collectCommonMainString37Resources(map)
        _collectCommonMainString38Resources(map)
        _collectCommonMainString39Resources(map)
        _collectCommonMainString3Resources(map)
        _collectCommonMainString40Resources(map)
        _collectCommonMainString41Resources(map)
        _collectCommonMainString42Resources(map)
        _collectCommonMainString43Resources(map)
        _collectCommonMainString44Resources(map)
        _collectCommonMainString45Resources(map)
        _collectCommonMainString46Resources(map)
        _collectCommonMainString47Resources(map)
        _collectCommonMainString48Resources(map)
        _collectCommonMainString49Resources(map)
        _collectCommonMainString4Resources(map)
        _collectCommonMainString50Resources(map)
        _collectCommonMainString51Resources(map)
        _collectCommonMainString52Resources(map)
        _collectCommonMainString53Resources(map)
        _collectCommonMainString54Resources(map)
        _collectCommonMainString55Resources(map)
        _collectCommonMainString56Resources(map)
        _collectCommonMainString57Resources(map)
        _collectCommonMainString58Resources(map)
        _collectCommonMainString59Resources(map)
        _collectCommonMainString5Resources(map)
        _collectCommonMainString60Resources(map)
        _collectCommonMainString61Resources(map)
        _collectCommonMainString62Resources(map)
        _collectCommonMainString63Resources(map)
        _collectCommonMainString6Resources(map)
        _collectCommonMainString7Resources(map)
        _collectCommonMainString8Resources(map)
        _collectCommonMainString9Resources(map)
    }
}

/**
 * No collector feeds this map, so it is created empty and allStringArrayResources yields an empty
 * map. Its value type is Any rather than a specific resource class.
 */
private val stringArrayResourcesMap: MutableMap<String, Any> by lazy {
    mutableMapOf<String, Any>()
}

/**
 * Three collectors fill the plurals table, called in numeric order 0, 1, 2.
 */
private val pluralStringResourcesMap: MutableMap<String, PluralStringResource> by lazy {
    mutableMapOf<String, PluralStringResource>().also { map ->
        _collectCommonMainPlurals0Resources(map)
        _collectCommonMainPlurals1Resources(map)
        _collectCommonMainPlurals2Resources(map)
    }
}

private val fontResourcesMap: MutableMap<String, FontResource> by lazy {
    mutableMapOf<String, FontResource>().also { map -> _collectCommonMainFont0Resources(map) }
}

/**
 * Each getter returns the private MutableMap itself, typed as a read-only Map, so reading it never
 * copies. The first read pays the cost of filling the whole table.
 */
public val Res.allDrawableResources: Map<String, DrawableResource>
    get() = drawableResourcesMap

public val Res.allStringResources: Map<String, StringResource>
    get() = stringResourcesMap

public val Res.allStringArrayResources: Map<String, Any>
    get() = stringArrayResourcesMap

public val Res.allPluralStringResources: Map<String, PluralStringResource>
    get() = pluralStringResourcesMap

public val Res.allFontResources: Map<String, FontResource>
    get() = fontResourcesMap
