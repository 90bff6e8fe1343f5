package net.torbeza.tripai.struct

class RequireNonNullException(name: String) : TripaiException(name + " should not be null.")
