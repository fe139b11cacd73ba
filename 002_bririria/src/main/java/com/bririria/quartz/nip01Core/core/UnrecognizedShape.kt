package com.bririria.quartz.nip01Core.core

/** Marks an event of a known kind whose tags or content do not have the shape that kind expects. */
interface UnrecognizedShape
