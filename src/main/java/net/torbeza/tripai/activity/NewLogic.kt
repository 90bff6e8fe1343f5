package net.torbeza.tripai.activity
