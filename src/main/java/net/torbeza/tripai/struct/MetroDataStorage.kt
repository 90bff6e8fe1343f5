/*
 * Loads one city's metro data from an encrypted, compressed asset into process-wide tables and
 * string arrays, then publishes a completion event. loadData records any new map or language
 * choice, then parsingData splits the asset into entries, picks the language entries that match
 * langType and builds each table from a fixed position. The lateinit fields stay unset until a
 * load finishes, so readers must wait for DataLoadCompleteEvent. The object also turns the current
 * date into a per-city week type number using metroHoliday.
 */
package net.torbeza.tripai.struct

import android.content.Context
import android.content.res.Configuration
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.torbeza.tripai.BusProvider
import net.torbeza.tripai.application.Application
import net.torbeza.tripai.event.DataLoadCompleteEvent
import net.torbeza.tripai.new_struct.MetroFareDistance
import net.torbeza.tripai.new_struct.MetroFareFixed
import net.torbeza.tripai.new_struct.MetroFareFixedDiscount
import net.torbeza.tripai.new_struct.MetroFareStation
import net.torbeza.tripai.new_struct.MetroGroupTrainType
import net.torbeza.tripai.new_struct.MetroHoliday
import net.torbeza.tripai.new_struct.MetroIndirectTransfer
import net.torbeza.tripai.new_struct.MetroLine
import net.torbeza.tripai.new_struct.MetroLineStation
import net.torbeza.tripai.new_struct.MetroRoad
import net.torbeza.tripai.new_struct.MetroRoadPath
import net.torbeza.tripai.new_struct.MetroRoute
import net.torbeza.tripai.new_struct.MetroRouteStation
import net.torbeza.tripai.new_struct.MetroRouteTransfer
import net.torbeza.tripai.new_struct.MetroSchedule
import net.torbeza.tripai.new_struct.MetroScheduleExt
import net.torbeza.tripai.new_struct.MetroStation
import net.torbeza.tripai.new_struct.MetroStationRoute
import net.torbeza.tripai.new_struct.MetroStationSchedule
import net.torbeza.tripai.new_struct.MetroTrain
import net.torbeza.tripai.new_struct.MetroTransferTime
import net.torbeza.tripai.utility.Crypto
import net.torbeza.tripai.utility.toLocale

/**
 * Map type codes. Each code except DATA_NULL is a key of cityMap, and mapType holds one of them.
 */
const val DATA_NULL = -1
const val DATA_SEOUL = 1
const val DATA_SINGAPORE = 2
const val DATA_TAIPEI = 3
const val DATA_OSAKA = 4
const val DATA_TOKYO = 5
const val DATA_HONGKONG = 6
const val DATA_BUSAN = 7
const val DATA_SHANGHAI = 8
const val DATA_BEIJING = 9
const val DATA_DAEGU = 10
const val DATA_BANGKOK = 11
const val DATA_KAOHSIUNG = 12

/**
 * Extension shorthands that delegate to Crypto for gzip-compressed byte arrays.
 */
fun ByteArray.gzipInflate(): String? { return Crypto.gzipInflate(this) }
fun ByteArray.gzipInflateData(): ByteArray {  return Crypto.gzipInflateData(this) }
/**
 * Reinterpret a negative value as its unsigned magnitude in a wider type: Byte -1 gives 255, Short
 * -1 gives 65535, Int -1 gives 4294967295L.
 */
fun Byte.signedToUnsigned() = if (this < 0) this + 0x100 else this.toInt()
fun Short.signedToUnsigned() = if (this < 0) this + 0x10000 else this.toInt()
fun Int.signedToUnsigned() = if (this < 0) this + 0x100000000L else this.toLong()

/**
 * Process-wide holder whose references are reassigned by each load from the selected city's asset.
 */
object MetroDataStorage {
    // Tables built from entry positions 0 to 20. Reading one before the first load throws
    // UninitializedPropertyAccessException.
    lateinit var metroLine : MetroLine
    lateinit var metroStation : MetroStation
    lateinit var metroLineStation : MetroLineStation
    lateinit var metroRoute : MetroRoute
    lateinit var metroStationRoute : MetroStationRoute
    lateinit var metroRouteStation : MetroRouteStation
    lateinit var metroRouteTransfer : MetroRouteTransfer
    lateinit var metroIndirectTransfer : MetroIndirectTransfer
    lateinit var metroTransferTime : MetroTransferTime
    lateinit var metroGroupTrainType : MetroGroupTrainType
    lateinit var metroFareFixed : MetroFareFixed
    lateinit var metroFareFixedDiscount : MetroFareFixedDiscount
    lateinit var metroFareStation : MetroFareStation
    lateinit var metroFareDistance : MetroFareDistance
    lateinit var metroTrain : MetroTrain
    lateinit var metroStationSchedule : MetroStationSchedule
    lateinit var metroSchedule : MetroSchedule
    lateinit var metroScheduleExt : MetroScheduleExt
    lateinit var metroHoliday : MetroHoliday
    lateinit var metroRoad : MetroRoad
    lateinit var metroRoadPath : MetroRoadPath

    // Current user language number. It is compared with City.langType and picks the language
    // block: 2 to 5 skip ahead to a later block, and any other value uses the posOfLangKR block.
    var langType = 0
    // Key into cityMap. It stays DATA_NULL until a load passes a non-negative map type, and a load
    // made while it is still DATA_NULL fails at cityMap[mapType]!!.
    var mapType = DATA_NULL

    // Text arrays built from entries 21 to 29. The OG arrays are emptied when the user language
    // equals the city's own.
    lateinit var metroLineStringArray : StringDataArray
    lateinit var metroStationStringArray : StringDataArray
    private lateinit var metroStationNameNgramStringArray : StringDataArray
    lateinit var metroStationOGStringArray : StringDataArray
    private lateinit var metroStationOGNameNgramStringArray : StringDataArray
    lateinit var metroTrainTypeStringArray : StringDataArray
    lateinit var svgStringMain : String
    lateinit var svgStringLocal : String
    lateinit var metroStationExtraStringArray : StringDataArray

    // A negative newMapType or newLangType keeps the current value. With inBackground the parse
    // runs on the IO dispatcher and the event is posted on Main; otherwise both happen on the
    // caller's thread.
    @JvmOverloads
    fun loadData(context: Context, newMapType: Int = -1, newLangType: Int = -1, inBackground: Boolean) {
        if (inBackground) {
            GlobalScope.launch {
                withContext(Dispatchers.IO) {
                    // Three arguments resolve to the private overload, because inBackground has no
                    // default here.
                    loadData(context, newMapType, newLangType)
                }
                withContext(Dispatchers.Main) {
                    // Posted only after loading returns, so subscribers see the tables already
                    // assigned.
                    postDataLoadCompleteEvent(newLangType)
                }
            }
        } else {
            loadData(context, newMapType, newLangType)
            postDataLoadCompleteEvent(newLangType)
        }
    }

    private fun loadData(context: Context, newMapType: Int, newLangType: Int) {
        // apply() writes the preference asynchronously, while mapType changes at once.
        if (newMapType >= 0) {
            val sharedData = context.getSharedPreferences("MAP_TYPE", Context.MODE_PRIVATE)
            val editor = sharedData.edit()
            editor.putInt("MAP_TYPE", newMapType)
            editor.apply()

            mapType = newMapType
        }

        if (newLangType >= 0) {
            val sharedData = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE)
            val editor = sharedData.edit()
            editor.putInt("UserLang", newLangType)
            editor.apply()

            // The new language is also applied to Locale.setDefault and to the application base
            // context's resources configuration before parsing.
            val languageLocale = newLangType.toLocale()
            Locale.setDefault(languageLocale)
            val configuration = Configuration()

            configuration.locale = languageLocale
            (context.applicationContext as Application).baseContext.resources.updateConfiguration(configuration, (context.applicationContext as Application).baseContext.resources.displayMetrics)

            langType = newLangType
        }

        // Throws NullPointerException when mapType is not a cityMap key, for example DATA_NULL
        // (-1).
        parsingData(context, cityMap[mapType]!!)
    }

    internal fun postDataLoadCompleteEvent(newLangType: Int) {
        // The event flag is true only when a language change was requested (newLangType >= 0).
        BusProvider.post(DataLoadCompleteEvent(newLangType >= 0))
    }

    // Little-endian asset layout: four skipped ints, an entry count, then a start and end offset
    // pair for each entry. The last entry is a locale index, and the others are AES-encrypted gzip
    // blocks.
    private fun parsingData(context: Context, city: City) {
        val assetFile = context.assets.open("Android_data_" + city.fileName + ".nz")
        // The buffer is sized by available() and filled with one read call.
        val assetFileData = ByteArray(assetFile.available())
        assetFile.read(assetFileData)
        assetFile.close()

        // The same key decrypts every entry.
        val encKey = "ASSET_DECRYPTION_KEY_PLACEHOLDER".toByteArray()
        val assetFileBuffer = ByteBuffer.wrap(assetFileData).order(ByteOrder.LITTLE_ENDIAN)

        // These four header ints are read only to move the buffer past them to the entry count.
        assetFileBuffer.int
        assetFileBuffer.int
        assetFileBuffer.int
        assetFileBuffer.int
        val fileCount = assetFileBuffer.int

        // Flat offsets: entry i runs from filePosList[2i] up to, not including, filePosList[2i+1],
        // as copyOfRange uses them.
        val filePosList = ArrayList<Int>()
        for (i: Int in 0 until fileCount) {
            filePosList.add(assetFileBuffer.int)
            filePosList.add(assetFileBuffer.int)
        }

        // The last entry, once decrypted and inflated, holds six ints: the first entry numbers of
        // the posOfLangKR, CN, TW, EN and JP blocks, then currentPosOfLang, whose content is
        // swapped for langType 1 to 4.
        val localeIndexBytes = Crypto.decryptAES(assetFileData.copyOfRange(filePosList[(fileCount - 1) * 2], filePosList[(fileCount - 1) * 2 + 1]), encKey)
        val localeIndexBuffer = ByteBuffer.wrap(localeIndexBytes.gzipInflateData()).order(ByteOrder.LITTLE_ENDIAN)

        val posOfLangKR = localeIndexBuffer.int
        val posOfLangCN = localeIndexBuffer.int
        val posOfLangTW = localeIndexBuffer.int
        val posOfLangEN = localeIndexBuffer.int
        val posOfLangJP = localeIndexBuffer.int
        val currentPosOfLang = localeIndexBuffer.int

        // Entries are appended in order, and the tables below read them by position, so any extra
        // or missing append shifts every later index.
        val dataArray = ArrayList<ByteArray>()
        // Set once the chosen language block's fifth entry is added. After that, the rest of the
        // block range is blocked.
        var flagBreakLangLoad = false

        // fileCount - 1 leaves out the locale index entry.
        for (i: Int in 0 until fileCount - 1) {
            // Equal start and end offsets mean an empty entry; adding an empty array keeps the
            // positions aligned.
            if (filePosList[i * 2] == filePosList[i * 2 + 1]) {
                dataArray.add(byteArrayOf())
                continue
            }

            // For langType 1 to 4 this slot takes the entry right after that language's block
            // start; for example, langType 2 loads entry posOfLangCN + 1 here. langType 5 and
            // other values fall through.
            if (i == currentPosOfLang) {
                if (langType == 1) {
                    dataArray.add(Crypto.decryptAES(assetFileData.copyOfRange(filePosList[(posOfLangKR + 1) * 2], filePosList[(posOfLangKR + 1) * 2 + 1]), encKey).gzipInflateData())
                    continue
                }

                if (langType == 2) {
                    dataArray.add(Crypto.decryptAES(assetFileData.copyOfRange(filePosList[(posOfLangCN + 1) * 2], filePosList[(posOfLangCN + 1) * 2 + 1]), encKey).gzipInflateData())
                    continue
                }

                if (langType == 3) {
                    dataArray.add(Crypto.decryptAES(assetFileData.copyOfRange(filePosList[(posOfLangTW + 1) * 2], filePosList[(posOfLangTW + 1) * 2 + 1]), encKey).gzipInflateData())
                    continue
                }

                if (langType == 4) {
                    dataArray.add(Crypto.decryptAES(assetFileData.copyOfRange(filePosList[(posOfLangEN + 1) * 2], filePosList[(posOfLangEN + 1) * 2 + 1]), encKey).gzipInflateData())
                    continue
                }
            }

            // Only the chosen language's five consecutive entries are added. Example with langType
            // 3: entries before posOfLangTW fail the second test, posOfLangTW to posOfLangTW + 4
            // are added, and the flag then skips everything up to posOfLangJP + 4.
            if (i in posOfLangKR..posOfLangJP + 4) {
                if (!flagBreakLangLoad && !(langType == 2 && i < posOfLangCN) && !(langType == 3 && i < posOfLangTW) && !(langType == 4 && i < posOfLangEN) && !(langType == 5 && i < posOfLangJP)) {
                    dataArray.add(Crypto.decryptAES(assetFileData.copyOfRange(filePosList[i * 2], filePosList[i * 2 + 1]), encKey).gzipInflateData())
                    if (i == posOfLangKR + 4 || i == posOfLangCN + 4 || i == posOfLangTW + 4 || i == posOfLangEN + 4) {
                        flagBreakLangLoad = true
                    }
                }
            } else {
                // Entries outside the language range are loaded whatever the language.
                dataArray.add(Crypto.decryptAES(assetFileData.copyOfRange(filePosList[i * 2], filePosList[i * 2 + 1]), encKey).gzipInflateData())
            }
        }

        // Fixed positions. Note that entries 9 to 12 map to FareFixed, FareStation, FareDistance
        // and FareFixedDiscount, which is not the order the fields are declared in.
        metroLine = MetroLine(dataArray[0]).init()
        metroStation = MetroStation(dataArray[1]).init()
        metroLineStation = MetroLineStation(dataArray[2]).init()
        metroRoute = MetroRoute(dataArray[3]).init()
        metroRouteStation = MetroRouteStation(dataArray[4]).init()
        metroStationRoute = MetroStationRoute(dataArray[5]).init()
        metroRouteTransfer = MetroRouteTransfer(dataArray[6]).init()
        metroIndirectTransfer = MetroIndirectTransfer(dataArray[7]).init()
        metroGroupTrainType = MetroGroupTrainType(dataArray[8]).init()
        metroFareFixed = MetroFareFixed(dataArray[9]).init()
        metroFareStation = MetroFareStation(dataArray[10]).init()
        metroFareDistance = MetroFareDistance(dataArray[11]).init()
        metroFareFixedDiscount = MetroFareFixedDiscount(dataArray[12]).init()
        metroTrain = MetroTrain(dataArray[13]).init()
        metroStationSchedule = MetroStationSchedule(dataArray[14]).init()
        metroSchedule = MetroSchedule(dataArray[15]).init()
        metroScheduleExt = MetroScheduleExt(dataArray[16]).init()
        metroTransferTime = MetroTransferTime(dataArray[17]).init()
        metroHoliday = MetroHoliday(dataArray[18]).init()
        metroRoad = MetroRoad(dataArray[19]).init()
        metroRoadPath = MetroRoadPath(dataArray[20]).init()

        // Newline-separated text entries. Entry 25 is kept whole as svgStringLocal, and entry 28
        // is kept whole as svgStringMain at the end, which is why 29 follows 27 here.
        metroLineStringArray = StringDataArray(arrayFromStringData(dataArray[21]))
        metroStationStringArray = StringDataArray(arrayFromStringData(dataArray[22]))
        metroStationNameNgramStringArray = StringDataArray(arrayFromStringData(dataArray[23]))
        metroTrainTypeStringArray = StringDataArray(arrayFromStringData(dataArray[24]))
        svgStringLocal = String(dataArray[25])
        metroStationOGStringArray = StringDataArray(arrayFromStringData(dataArray[26]))
        metroStationExtraStringArray = StringDataArray(arrayFromStringData(dataArray[27]))
        metroStationOGNameNgramStringArray = StringDataArray(arrayFromStringData(dataArray[29]))

        // When the user language equals the city's own langType, station name matching gets only
        // the regular and extra n-gram arrays, and the OG arrays are emptied. Otherwise the OG
        // n-grams are passed too. Example: the seoul City has langType 1, so a langType 1 user
        // gets empty OG arrays.
        if (langType == city.langType) {
            metroStation.initBleuArray(metroStationNameNgramStringArray.array, stationExtraNGram = metroStationExtraStringArray.array)
            metroStationOGStringArray = StringDataArray(arrayOf())
            metroStationOGNameNgramStringArray = StringDataArray(arrayOf())
        } else {
            metroStation.initBleuArray(metroStationNameNgramStringArray.array, metroStationOGNameNgramStringArray.array, metroStationExtraStringArray.array)
        }

        svgStringMain = String(dataArray[28])
    }

    // Splits on newline only. Empty data gives one empty string, not an empty array.
    private fun arrayFromStringData(data: ByteArray): Array<String> {
        return String(data).split("\n").toTypedArray()
    }

    // Wraps an array with a 1-based get: get(1) returns array[0], and get(0) throws
    // ArrayIndexOutOfBoundsException.
    open class DataArray<T>(val array: Array<T>) {
        open operator fun get(index: Int): T {
            return array[index - 1]
        }

        fun isEmpty(): Boolean {
            return array.isEmpty()
        }

        fun isNotEmpty(): Boolean {
            return array.isNotEmpty()
        }
    }

    // Like DataArray, but returns an empty string for any index when the array is empty, as it is
    // for the cleared OG arrays.
    class StringDataArray(array: Array<String>) : DataArray<String>(array) {
        override operator fun get(index: Int): String {
            return if (array.isEmpty()) {
                ""
            } else {
                array[index - 1]
            }
        }
    }

    // CityCode: City
    private val cityMap = hashMapOf<Int, City>(
        DATA_SEOUL to City(1, "seoul"),
        DATA_TAIPEI to City(3, "taipei"),
        DATA_OSAKA to City(5, "osaka"),
        DATA_TOKYO to City(5, "tokyo"),
        DATA_HONGKONG to City(3, "hongkong"),
        DATA_BUSAN to City(1, "busan"),
        DATA_SHANGHAI to City(2, "shanghai"),
        DATA_BEIJING to City(2, "beijing"),
        DATA_DAEGU to City(1, "daegu"),
        DATA_BANGKOK to City(0, "bangkok"),
        DATA_SINGAPORE to City(4, "singapore"),
        DATA_KAOHSIUNG to City(3, "kaohsiung")
    )

    // Throws NullPointerException while mapType is DATA_NULL or any code absent from cityMap.
    val currentCity: City
        get() = cityMap[mapType]!!

    // Calendar.MONTH is zero-based, so isHoliday receives 0 for January. Each read takes a fresh
    // Calendar for the current time.
    val weekTypeOfCurrentDay: Int
        get() = getWeekTypeOfCurrentDay(metroHoliday.isHoliday(Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH)))

    // Returns a per-city week type code. Holidays give 4 in DATA_TAIPEI, 2 in DATA_SHANGHAI and 3
    // elsewhere; otherwise the weekday decides.
    fun getWeekTypeOfCurrentDay(isHoliday: Boolean): Int {
        if (isHoliday) {
            if (mapType == DATA_TAIPEI) {
                return 4
            } else if (mapType == DATA_SHANGHAI) {
                return 2
            } else {
                return 3
            }
        }

        val dayOfWeek: Int
        // DATA_TAIPEI: Sunday gives 4, Friday 2 and Saturday 3.
        if (mapType == DATA_TAIPEI) {
            dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
            if (dayOfWeek == Calendar.SUNDAY) {
                return 4
            } else if (dayOfWeek == Calendar.FRIDAY) {
                return 2
            } else if (dayOfWeek == Calendar.SATURDAY) {
                return 3
            }
        } else if (mapType == DATA_SHANGHAI) {
            // DATA_SHANGHAI only tells Saturday apart, so a Sunday falls through to 1.
            dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
            if (dayOfWeek == Calendar.SATURDAY) {
                return 2
            }
        } else {
            // Other cities: Sunday gives 3 and Saturday 2.
            dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
            if (dayOfWeek == Calendar.SUNDAY) {
                return 3
            } else if (dayOfWeek == Calendar.SATURDAY) {
                return 2
            }
        }

        // Any day not matched above is type 1.
        return 1
    }
}
