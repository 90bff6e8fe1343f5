/*
 * Parses a little-endian byte array of fixed-size records into parallel primitive arrays declared
 * by a subclass. The constructor reflects over the subclass's declared fields and keeps those that
 * carry @FromByte. It orders them by index, sums their element sizes into recordSize and derives
 * the record count size. Subclass arrays are initialized after this constructor, so they can be
 * sized with size. init() must then be called to fill them: it walks the fields in order, tracking
 * each field's offset inside a record.
 */
package net.torbeza.tripai.new_struct

import java.lang.reflect.Field
import java.nio.ByteBuffer
import java.nio.ByteOrder

import net.torbeza.tripai.new_struct.annotation.FromByte
import net.torbeza.tripai.new_struct.dataSetter.ByteArraySetter
import net.torbeza.tripai.new_struct.dataSetter.DataSetter
import net.torbeza.tripai.new_struct.dataSetter.FloatArraySetter
import net.torbeza.tripai.new_struct.dataSetter.IntArraySetter
import net.torbeza.tripai.new_struct.dataSetter.ShortArraySetter

open class MetroData<T> (data: ByteArray){

    val size: Int

    private val recordSize: Int
    private val byteBuffer: ByteBuffer
    private val itemInfoArray: Array<MetroDataField>

    init {
        byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)

        var totalSize = 0
        val declaredFields = javaClass.declaredFields
        itemInfoArray = Array(declaredFields.size) { i ->
            val field = declaredFields[i]
            // A field without @FromByte gets seq Int.MAX_VALUE, so sorting puts it last. Its
            // isByteData is false, so init() skips it and it adds nothing to recordSize.
            val fieldAnnotation = getAnnotation(field, FromByte::class.java)
                ?: return@Array MetroDataField(
                    Int.MAX_VALUE,
                    -1,
                    field,
                    ByteArraySetter(),
                    isByteData = false
                )

            val metroDataField = getItemInfo(fieldAnnotation.index, field)
            totalSize += metroDataField.byteSize
            return@Array metroDataField
        }

        if (itemInfoArray.size > 1) {
            // Offsets follow annotation index, not declaration order. For example, indexes 1, 2
            // and 3 on byte, short and short arrays place them at offsets 0, 1 and 3 in each
            // record.
            itemInfoArray.sortBy { it.seq }
        }

        recordSize = totalSize
        // Record count, e.g. 5-byte records over 50 bytes gives 10; a trailing partial record is
        // dropped. With no annotated field recordSize is 0 and this divides by zero.
        size = data.size / recordSize
    }

    open fun init(): T {
        var fieldStartIndex = 0
        for(field in itemInfoArray){
            if(!field.isByteData){
                continue
            }
            insertDataInArrayFromByte(fieldStartIndex, field)
            fieldStartIndex += field.byteSize
        }

        @Suppress("UNCHECKED_CAST")
        return this as T
    }

    private fun getItemInfo(
        seq: Int,
        field: Field
    ): MetroDataField {

        // These are JVM array type names for byte[], short[], int[] and float[]. The number is the
        // bytes one element takes in a record, and any other annotated type throws.
        return when (field.type.name) {

            "[B" -> {
                MetroDataField(seq, 1, field, ByteArraySetter.instance, isByteData = true)
            }

            "[S" -> {
                MetroDataField(seq, 2, field, ShortArraySetter.instance, isByteData = true)
            }

            "[I" -> {
                MetroDataField(seq, 4, field, IntArraySetter.instance, isByteData = true)
            }

            "[F" -> {
                MetroDataField(seq, 4, field, FloatArraySetter.instance, isByteData = true)
            }
            else -> throw IllegalStateException("지원하지 않는 타입입니다. type.name : ${field.type.name}")
        }
    }

    private fun insertDataInArrayFromByte(
        startIndex: Int,
        itemInfo: MetroDataField
    ) {
        // Reads the subclass array by reflection. setData fills element i in place, so the array
        // must already hold at least size elements.
        val arrayObj: Any = itemInfo.field.let { it.isAccessible = true; it.get(this) }
        for (i in 0 until size) {
            // Record i keeps this field at i * recordSize + startIndex.
            itemInfo.dataSetter.setData(arrayObj, i, byteBuffer, i * recordSize + startIndex)
        }
    }

    private fun <A : Annotation> getAnnotation(field: Field, anoClass: Class<A>): A? {
        for (annotation in field.annotations) {
            if (annotation.annotationClass == anoClass.kotlin) {
                @Suppress("UNCHECKED_CAST")
                return annotation as A
            }
        }

        return null
    }

    private data class MetroDataField(
        val seq: Int,
        val byteSize: Int,
        val field: Field,
        val dataSetter: DataSetter,
        val isByteData: Boolean
    )
}
