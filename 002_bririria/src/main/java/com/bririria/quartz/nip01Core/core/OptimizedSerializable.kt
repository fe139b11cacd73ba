package com.bririria.quartz.nip01Core.core

/** A value that the Kite writer serializes by hand (events, templates, filters, relay frames). */
interface OptimizedSerializable
