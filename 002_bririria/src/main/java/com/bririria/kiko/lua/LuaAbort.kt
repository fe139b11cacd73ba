package com.bririria.kiko.lua

/** Thrown at a back-edge once the host asked to abort; no Lua code can catch it. */
class LuaAbort : RuntimeException("aborted")
