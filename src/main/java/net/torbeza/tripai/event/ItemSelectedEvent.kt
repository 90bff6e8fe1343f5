/*
 * Selection event, tagged as a language or a city, that carries an integer value.
 */
package net.torbeza.tripai.event

data class ItemSelectedEvent(val type : Type, val data : Int){
    enum class Type{
        Lang, Cites
    }
}
