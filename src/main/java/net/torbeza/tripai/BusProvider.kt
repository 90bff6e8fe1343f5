package net.torbeza.tripai

import com.squareup.otto.Bus

/**
 * The shared event bus.
 */
object BusProvider : Bus()
