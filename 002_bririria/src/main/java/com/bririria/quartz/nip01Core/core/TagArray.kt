package com.bririria.quartz.nip01Core.core

/** An event's tags: each tag is a name followed by its values. */
typealias TagArray = Array<Array<String>>
