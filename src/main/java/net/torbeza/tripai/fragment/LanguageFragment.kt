/*
 * Shows a five-option language picker in which at most one CustomSelectItem is highlighted, and
 * reports each pick as an ItemSelectedEvent of type Lang. onCreateView gathers the items and wires
 * their clicks. onViewCreated then simulates a click on a default taken from the device locale, or
 * on the last picked item when the view is rebuilt. Each click goes through customLangClicked,
 * which clears focusAlive on every item, sets it on the clicked one and records its id, and then
 * through selectedData.
 */
package net.torbeza.tripai.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import java.util.Locale

import net.torbeza.tripai.BusProvider
import net.torbeza.tripai.R
import net.torbeza.tripai.activity.InitialSettingActivity.Companion.NEXT_CONTENT_STRING_INDEX
import net.torbeza.tripai.activity.InitialSettingActivity.Companion.PLEASE_SELECT_LANG_STRING_INDEX
import net.torbeza.tripai.event.ChangSelectFragmentEvent
import net.torbeza.tripai.event.ItemSelectedEvent
import net.torbeza.tripai.view.CustomSelectItem
import net.torbeza.tripai.viewModel.LangType

class LanguageFragment: BaseFragment() {

    /**
     * Holds -1 until the first click. As a fragment field it outlives the view, so onViewCreated
     * can restore the choice after the view is rebuilt.
     */
    private var selectedViewId: Int = -1
    private var langData: ArrayList<String>? = null
    /**
     * Filled in onCreateView; customLangClicked and hasSelected read it, so they must not run
     * before the layout is inflated.
     */
    private lateinit var customLangList: ArrayList<CustomSelectItem>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val root = inflater.inflate(R.layout.first_select_language, container, false)
        customLangList = arrayListOf(
            root.findViewById(R.id.langCN),
            root.findViewById(R.id.langTW),
            root.findViewById(R.id.langEN),
            root.findViewById(R.id.langJP),
            root.findViewById(R.id.langKO)
        )

        root.findViewById<CustomSelectItem>(R.id.langTW)!!.setOnClickListener {
            // View.findViewById returns the view itself when its own id matches, so this lookup
            // yields the clicked item.
            customLangClicked(it.findViewById<CustomSelectItem>(R.id.langTW)!!)
            selectedData(LangType.LangTW.getData())
        }

        root.findViewById<CustomSelectItem>(R.id.langCN)!!.setOnClickListener {
            customLangClicked(it.findViewById<CustomSelectItem>(R.id.langCN)!!)
            selectedData(LangType.LangCN.getData())
        }

        root.findViewById<CustomSelectItem>(R.id.langEN)!!.setOnClickListener {
            customLangClicked(it.findViewById<CustomSelectItem>(R.id.langEN)!!)
            selectedData(LangType.LangEN.getData())
        }

        root.findViewById<CustomSelectItem>(R.id.langJP)!!.setOnClickListener {
            customLangClicked(it.findViewById<CustomSelectItem>(R.id.langJP)!!)
            selectedData(LangType.LangJP.getData())
        }

        root.findViewById<CustomSelectItem>(R.id.langKO)!!.setOnClickListener {
            customLangClicked(it.findViewById<CustomSelectItem>(R.id.langKO)!!)
            selectedData(LangType.LangKO.getData())
        }

        // Advances only when some item has focusAlive set. Otherwise the toast text comes from
        // langData, which stays null until changeLangData has run while a view exists.
        root.findViewById<Button>(R.id.nextSettingButton)!!.setOnClickListener {
            if (hasSelected()) {

                BusProvider.post(ChangSelectFragmentEvent.toCityFragment)
            } else {
                Toast.makeText(context, langData?.get(PLEASE_SELECT_LANG_STRING_INDEX), Toast.LENGTH_SHORT).show()
            }
        }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if(selectedViewId == -1) {
            // callOnClick runs the same listener as a tap, so the default also posts an
            // ItemSelectedEvent. For example, zh with country HK picks langTW, zh with CN picks
            // langCN, and an unlisted language such as fr falls back to langEN.
            when(Locale.getDefault().language) {
                "zh"-> {
                    when(Locale.getDefault().country){
                        "TW", "HK", "MO"-> view.findViewById<CustomSelectItem>(R.id.langTW)!!.callOnClick()
                        else-> view.findViewById<CustomSelectItem>(R.id.langCN)!!.callOnClick()
                    }
                }
                "en"-> view.findViewById<CustomSelectItem>(R.id.langEN)!!.callOnClick()
                "ja"-> view.findViewById<CustomSelectItem>(R.id.langJP)!!.callOnClick()
                "ko"-> view.findViewById<CustomSelectItem>(R.id.langKO)!!.callOnClick()
                else-> view.findViewById<CustomSelectItem>(R.id.langEN)!!.callOnClick()
            }
        }else{
            // Replays the saved click, so the restored item is highlighted and its event is posted
            // again for the new view.
            view.findViewById<CustomSelectItem>(selectedViewId)!!.also {
                it.callOnClick()
                it.focusAlive = true
            }
        }

    }

    private fun customLangClicked(customLang: CustomSelectItem) {
        view?.findViewById<Button>(R.id.nextSettingButton)?.visibility = View.VISIBLE
        customLangList.forEach {
            it.focusAlive = false
        }
        customLang.focusAlive = true
        selectedViewId = customLang.id
    }

    private fun hasSelected(): Boolean {
        customLangList.forEach {
            if (it.focusAlive) {
                return true
            }
        }

        return false
    }

    private fun selectedData(data: Int) {
        busProvider.post(
            ItemSelectedEvent(ItemSelectedEvent.Type.Lang,
                data
            )
        )
    }

    /**
     * Does nothing when the view is absent, so the strings are not stored either. The index
     * constants must be valid positions in the list, or ArrayList.get throws.
     */
    fun changeLangData(langData: ArrayList<String>) {
        view?.also {
            changeLangData(it, langData)
        }
    }

    private fun changeLangData(root: View, langData: ArrayList<String>) {

        val titleTextView = root.findViewById<TextView>(R.id.langSelectTextView)
        titleTextView.text = langData[PLEASE_SELECT_LANG_STRING_INDEX]
        val nextSettingButton = root.findViewById<Button>(R.id.nextSettingButton)
        nextSettingButton.text = langData[NEXT_CONTENT_STRING_INDEX]
        this.langData = langData
    }
}
