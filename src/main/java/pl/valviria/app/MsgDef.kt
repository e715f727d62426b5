/*
 * Groups a number, a byte-order flag, FieldDef entries and two sizes, unchecked.
 */
package pl.valviria.app

class MsgDef(val globalNum: Int, val isBigEndian: Boolean, val fields: List<FieldDef>, val totalSize: Int, val devFieldsSize: Int)
