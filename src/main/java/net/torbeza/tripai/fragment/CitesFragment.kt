/*
 * Shows a scrollable list of twelve cities for the initial setup and reports choices over the
 * shared event bus. Labels and list items come from a language string list passed to setLangData,
 * which stores the setup as a closure and replays it whenever a view exists, so that call may come
 * before or after onCreateView. Tapping a row posts an ItemSelectedEvent carrying the row's tag,
 * and the adapter calls back onItemSelected to reveal the finish button. The finish button posts
 * SelectFinishedEvent only once the adapter reports a selection. A properties asset decides
 * whether the back-to-language button is hidden or posts a navigation event.
 */
package net.torbeza.tripai.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Properties
import net.torbeza.tripai.BusProvider
import net.torbeza.tripai.R
import net.torbeza.tripai.activity.InitialSettingActivity.Companion.BANGKOK_CONTENT_STRING_INDEX
import net.torbeza.tripai.activity.InitialSettingActivity.Companion.BEIJING_CONTENT_STRING_INDEX
import net.torbeza.tripai.activity.InitialSettingActivity.Companion.BUSAN_CONTENT_STRING_INDEX
import net.torbeza.tripai.activity.InitialSettingActivity.Companion.DAEGU_CONTENT_STRING_INDEX
import net.torbeza.tripai.activity.InitialSettingActivity.Companion.HONGKONG_CONTENT_STRING_INDEX
import net.torbeza.tripai.activity.InitialSettingActivity.Companion.KAOHSIUNG_REGION_STRING_INDEX
import net.torbeza.tripai.activity.InitialSettingActivity.Companion.OSAKA_CONTENT_STRING_INDEX
import net.torbeza.tripai.activity.InitialSettingActivity.Companion.OSAKA_REGION_STRING_INDEX
import net.torbeza.tripai.activity.InitialSettingActivity.Companion.PLEASE_SELECT_CITY_STRING_INDEX
import net.torbeza.tripai.activity.InitialSettingActivity.Companion.SEOUL_CONTENT_STRING_INDEX
import net.torbeza.tripai.activity.InitialSettingActivity.Companion.SEOUL_REGION_STRING_INDEX
import net.torbeza.tripai.activity.InitialSettingActivity.Companion.SHANGHAI_CONTENT_STRING_INDEX
import net.torbeza.tripai.activity.InitialSettingActivity.Companion.SINGAPORE_REGION_STRING_INDEX
import net.torbeza.tripai.activity.InitialSettingActivity.Companion.START_CONTENT_STRING_INDEX
import net.torbeza.tripai.activity.InitialSettingActivity.Companion.TAIPEI_CONTENT_STRING_INDEX
import net.torbeza.tripai.activity.InitialSettingActivity.Companion.TOKYO_CONTENT_STRING_INDEX
import net.torbeza.tripai.activity.InitialSettingActivity.Companion.TOKYO_REGION_STRING_INDEX
import net.torbeza.tripai.adapter.NewCitySelectorAdapter
import net.torbeza.tripai.contact.NewCitySelectorContract
import net.torbeza.tripai.event.ChangSelectFragmentEvent
import net.torbeza.tripai.event.ItemSelectedEvent
import net.torbeza.tripai.event.SelectFinishedEvent
import net.torbeza.tripai.struct.DATA_BANGKOK
import net.torbeza.tripai.struct.DATA_BEIJING
import net.torbeza.tripai.struct.DATA_BUSAN
import net.torbeza.tripai.struct.DATA_DAEGU
import net.torbeza.tripai.struct.DATA_HONGKONG
import net.torbeza.tripai.struct.DATA_KAOHSIUNG
import net.torbeza.tripai.struct.DATA_OSAKA
import net.torbeza.tripai.struct.DATA_SEOUL
import net.torbeza.tripai.struct.DATA_SHANGHAI
import net.torbeza.tripai.struct.DATA_SINGAPORE
import net.torbeza.tripai.struct.DATA_TAIPEI
import net.torbeza.tripai.struct.DATA_TOKYO

class CitesFragment : BaseFragment(), NewCitySelectorContract {
  /**
   * One listener is shared by every row; it casts the clicked view's tag to Int, so each row view
   * must carry an Int tag or the click throws ClassCastException.
   */
  private val itemOnClickListener = View.OnClickListener { view: View ->
    busProvider.post(
      ItemSelectedEvent(ItemSelectedEvent.Type.Cites, view.tag as Int)
    )
  }

  private var fragmentView: View? = null
  private lateinit var recyclerView: RecyclerView
  private lateinit var listAdapter: NewCitySelectorAdapter
  private val itemList: ArrayList<NewCitySelectorAdapter.Item> = ArrayList()

  /**
   * Starts as a no-op, so a view created before any setLangData call keeps the layout's default
   * texts and an empty list.
   */
  private var langDataSet: (View) -> Unit = {}
  /**
   * Korean fallback shown until language data arrives; the closure then replaces it with the same
   * string used for the heading.
   */
  private var notSelectedWarningString = "도시를 선택해주세요."

  //RecyclerView 등등 초기화 해주는 함수
  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val view = inflater.inflate(R.layout.first_select_cites, container, false)!!

    //RecyclerView 초기화.
    recyclerView = view.findViewById(R.id.select_city_rcecyclerview)!!
    recyclerView.layoutManager = LinearLayoutManager(activity)
    // The adapter wraps itemList itself, so the closure's later clear and add calls become visible
    // after notifyDataSetChanged; passing this lets the adapter call onItemSelected.
    listAdapter = NewCitySelectorAdapter(itemList, this)
    recyclerView.adapter = listAdapter

    //RecyclerView 스크롤 이벤트를 위한 이미지 초기화
    view.findViewById<ImageView>(R.id.recyclerViewFadeEdge).visibility = View.INVISIBLE
    recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
      override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        // The fade edge appears only while the user drags and hides again when scrolling stops;
        // SCROLL_STATE_SETTLING leaves it as it was.
        when (newState) {
          RecyclerView.SCROLL_STATE_IDLE -> view.findViewById<View>(R.id.recyclerViewFadeEdge).visibility = View.INVISIBLE
          RecyclerView.SCROLL_STATE_DRAGGING -> view.findViewById<View>(R.id.recyclerViewFadeEdge).visibility = View.VISIBLE
        }
        super.onScrollStateChanged(recyclerView, newState)
      }
    })

    //중국 버전일 경우, 언어선택 버튼을 숨김
    val config = Properties()
    // The asset is read on every view creation, and use closes the stream even if load throws.
    requireContext().assets.open("TripAI.properties").use { config.load(it) }
    // A missing isChina key throws on the !!; toBoolean is true only for "true" in any letter
    // case, so any other value keeps the back button active.
    if (config.getProperty("isChina")!!.toBoolean()) {
      view.findViewById<ImageView>(R.id.back_to_lang_select_img).visibility = View.GONE
    } else {
      //눌렀을 때 다시 언어 선택 창으로 돌아가도록 버튼을 수정
      view.findViewById<ImageView>(R.id.back_to_lang_select_img).setOnClickListener { BusProvider.post(ChangSelectFragmentEvent.toLangFragment) }
    }

    //시/도 선택 후 다음으로 가는 버튼을 수정
    view.findViewById<Button>(R.id.select_finish_button).setOnClickListener {
      // Without a selection the press only shows a short toast in the current language.
      if (listAdapter.hasSelectedItem()) {
        busProvider.post(SelectFinishedEvent())
      } else {
        Toast.makeText(context, notSelectedWarningString, Toast.LENGTH_SHORT).show()
      }
    }

    // Saving the view lets a later setLangData apply itself at once instead of waiting for the
    // next onCreateView.
    fragmentView = view
    langDataSet(view)
    return view
  }

  //Fragment가 현재 사용하는 언어에 따라 Data들을 갱신.
  fun setLangData(langData: ArrayList<String>) {
    // Every index constant must be within langData or the closure throws IndexOutOfBoundsException
    // when it runs. Only Tokyo, Osaka and Seoul get a region subtitle; Singapore and Kaohsiung
    // take their REGION strings as titles.
    langDataSet = {
      it.findViewById<TextView>(R.id.citySelectTextView).text = langData[PLEASE_SELECT_CITY_STRING_INDEX]
      it.findViewById<Button>(R.id.select_finish_button).text = langData[START_CONTENT_STRING_INDEX]

      itemList.clear()
      itemList.add(NewCitySelectorAdapter.Item(langData[TAIPEI_CONTENT_STRING_INDEX], null, DATA_TAIPEI, itemOnClickListener))
      itemList.add(NewCitySelectorAdapter.Item(langData[TOKYO_CONTENT_STRING_INDEX], langData[TOKYO_REGION_STRING_INDEX], DATA_TOKYO, itemOnClickListener))
      itemList.add(NewCitySelectorAdapter.Item(langData[OSAKA_CONTENT_STRING_INDEX], langData[OSAKA_REGION_STRING_INDEX], DATA_OSAKA, itemOnClickListener))
      itemList.add(NewCitySelectorAdapter.Item(langData[SEOUL_CONTENT_STRING_INDEX], langData[SEOUL_REGION_STRING_INDEX], DATA_SEOUL, itemOnClickListener))
      itemList.add(NewCitySelectorAdapter.Item(langData[BUSAN_CONTENT_STRING_INDEX], null, DATA_BUSAN, itemOnClickListener))
      itemList.add(NewCitySelectorAdapter.Item(langData[DAEGU_CONTENT_STRING_INDEX], null, DATA_DAEGU, itemOnClickListener))
      itemList.add(NewCitySelectorAdapter.Item(langData[BANGKOK_CONTENT_STRING_INDEX], null, DATA_BANGKOK, itemOnClickListener))
      itemList.add(NewCitySelectorAdapter.Item(langData[BEIJING_CONTENT_STRING_INDEX], null, DATA_BEIJING, itemOnClickListener))
      itemList.add(NewCitySelectorAdapter.Item(langData[SHANGHAI_CONTENT_STRING_INDEX], null, DATA_SHANGHAI, itemOnClickListener))
      itemList.add(NewCitySelectorAdapter.Item(langData[HONGKONG_CONTENT_STRING_INDEX], null, DATA_HONGKONG, itemOnClickListener))
      itemList.add(NewCitySelectorAdapter.Item(langData[SINGAPORE_REGION_STRING_INDEX], null, DATA_SINGAPORE, itemOnClickListener))
      itemList.add(NewCitySelectorAdapter.Item(langData[KAOHSIUNG_REGION_STRING_INDEX], null, DATA_KAOHSIUNG, itemOnClickListener))

      recyclerView.adapter!!.notifyDataSetChanged()

      notSelectedWarningString = langData[PLEASE_SELECT_CITY_STRING_INDEX]
    }
    fragmentView?.let { langDataSet(it) }
  }

  override fun onItemSelected(view: View) {
    // Relies on the view existing; this callback comes from the adapter, which exists only after
    // onCreateView.
    fragmentView!!.findViewById<Button>(R.id.select_finish_button)!!.visibility = View.VISIBLE
  }
}
