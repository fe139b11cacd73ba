/*
 * One table-constructor field; a null key marks a positional entry, numbered consecutively from 1.
 */
package com.bririria.kiko.lua

class TableItem(val key: Expr?, val value: Expr)
