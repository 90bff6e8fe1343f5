/*
 * Annotation carrying a column index number for a field.
 */
package net.torbeza.tripai.new_struct.annotation

@Target(AnnotationTarget.FIELD)
annotation class FromByte(val index: Int)
