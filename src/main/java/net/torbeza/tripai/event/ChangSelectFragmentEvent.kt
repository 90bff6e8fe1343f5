package net.torbeza.tripai.event

data class ChangSelectFragmentEvent(val type: Int) {
    /**
     * This is a data class, so any event built with type 1 equals ToCityFragment.
     */
    companion object {
        val ToCityFragment = ChangSelectFragmentEvent(1)
        val ToLangFragment = ChangSelectFragmentEvent(2)

    }
}
