package net.torbeza.tripai.event

data class ChangSelectFragmentEvent(val type: Int) {
    /**
     * This is a data class, so any event built with type 1 equals toCityFragment.
     */
    companion object {
        val toCityFragment = ChangSelectFragmentEvent(1)
        val toLangFragment = ChangSelectFragmentEvent(2)

    }
}
