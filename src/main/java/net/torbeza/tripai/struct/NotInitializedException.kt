package net.torbeza.tripai.struct

class NotInitializedException(name: String) : TripaiException(name + " is not initialized yet.")
