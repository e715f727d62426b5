/*
 * Holds three read-only integers, num, size and type, with no logic.
 */
package pl.valviria.app

class FieldDef(val num: Int, val size: Int, val type: Int)
