package com.bririria.quartz.nip72ModCommunities

import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip72ModCommunities.definition.CommunityDefinitionEvent

/** The community a post is made in: its first `a` tag that addresses a community definition. */
fun Event.communityAddress(): Address? =
    tags.firstNotNullOfOrNull { t ->
        if (t.size > 1 && t[0] == "a") Address.parse(t[1])?.takeIf { it.kind == CommunityDefinitionEvent.KIND } else null
    }
