package com.bririria.kiko.lua

/**
 * Binds a local function so that its body can refer to itself recursively.
 */
internal class LocalFunctionStat(
    line: Int,
    val local: LocalVar,
    val fn: FunctionExpr,
) : Stat(line) {
    override suspend fun exec(f: Frame): Any? {
        // A captured local shares its Cell with closures, so the Cell must exist before the
        // function is built.
        if (local.captured) {
            val cell = Cell(null)
            f.slots[local.slot] = cell
            // Evaluate the body AFTER the cell is installed so the closure
            // captures the same cell and self-recursion sees the function.
            cell.v = fn.eval(f)
        } else {
            f.slots[local.slot] = fn.eval(f)
        }
        // A declaration yields no value.
        return null
    }
}
