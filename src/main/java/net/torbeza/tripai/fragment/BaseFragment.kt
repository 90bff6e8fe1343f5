/*
 * Applies the locale check before the superclass onCreate, then registers the fragment with the
 * shared bus. It unregisters in onDestroy, so the registration lasts for the fragment's whole
 * life.
 */
package net.torbeza.tripai.fragment

import android.os.Bundle
import androidx.fragment.app.Fragment
import net.torbeza.tripai.BusProvider
import net.torbeza.tripai.utility.checkLocale

open class BaseFragment : Fragment() {
  @JvmField
  val busProvider: BusProvider = BusProvider

  override fun onCreate(savedInstanceState: Bundle?) {
    requireContext().checkLocale()
    super.onCreate(savedInstanceState)
    busProvider.register(this)
  }

  override fun onDestroy() {
    busProvider.unregister(this)
    super.onDestroy()
  }
}
