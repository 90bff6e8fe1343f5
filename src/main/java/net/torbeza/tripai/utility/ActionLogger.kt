/*
 * Records user actions as rows in a local database table and then reports each action's category
 * to the application object. ActionLogger is a singleton that must receive the Application through
 * init before action is called. Each action call reads preferences, makes sure a device UUID
 * exists, builds one description string, inserts it through DatabaseHelper, and finally sorts the
 * numeric id into one of six categories passed to writeAction.
 */
package net.torbeza.tripai.utility

import android.content.Context
import android.content.SharedPreferences

import net.torbeza.tripai.application.Application

object ActionLogger {
    /**
     * Set only by init; any access before init throws UninitializedPropertyAccessException.
     */
    private lateinit var application: Application

    /**
     * Lazy, so the preference file is opened on first use, after init has run.
     */
    private val mapPref: SharedPreferences by lazy {
        application.getSharedPreferences("MAP_TYPE", Context.MODE_PRIVATE)
    }

    private val langPref: SharedPreferences by lazy {
        application.getSharedPreferences("UserInfo", Context.MODE_PRIVATE)
    }

    fun init(application: Application) {
        this.application = application
    }

    /**
     * The actionDescs are joined into one description, so action(410, "SEL", 3) stores "SEL,3".
     */
    fun action(actionId: Int, vararg actionDescs: Any) {
        val sp: SharedPreferences = application.getSharedPreferences("UserInfo", Context.MODE_PRIVATE)
        // An absent value counts as "0"; a stored non-numeric string makes parseInt throw before
        // anything is logged.
        val recommendState = Integer.parseInt(sp.getString("recommendState", "0")!!)

        val id = actionId.toString()

        if (recommendState == 0) {
            application.recommendLogCounter(id)
        }

        // A blank or whitespace-only UUID is replaced, so every row gets a device identifier.
        if (application.uuid == "" || application.uuid.trim { it <= ' ' }.isEmpty()) {
            application.uuid = application.CreateDeviceUUID()
        }

        val db = DatabaseHelper.getInstance(application).getWritableDatabase()

        val allDescs = actionDescs.joinToString(",") { it.toString() }
        // Tabs and newlines become spaces so each stored description stays on one line.
        val finalDesc = allDescs.replace("\t", " ").replace("\n", " ")

        // Any failure in the insert is ignored, so the category step below still runs.
        try {
            // For id 410 the region column gets the quoted first description entry; other ids get
            // application.userRegion unquoted.
            if (id == "410") {
                // The first description entry is stored in the action_user_region column for this action
                val cityCode = finalDesc.split(",")[0]

                db.execSQL("insert into tb_action (action_user, action_lang_id, action_id, action_desc, action_timestamp, action_app_ver, action_user_region, city_id) values (" +
                        Utils.q(application.uuid) + ", " +
                        langPref.getInt("UserLang", 0) + ", " +
                        Utils.q(id) + ", " +
                        Utils.q(finalDesc) + ", " +
                        Utils.timestamp() + ", " +
                        19 + ", " +
                        Utils.q(cityCode) + ", " +
                        mapPref.getInt("MAP_TYPE", 0) + ");")
            } else {
                // In both inserts the city_id column receives the MAP_TYPE preference value.
                db.execSQL("insert into tb_action (action_user, action_lang_id, action_id, action_desc, action_timestamp, action_app_ver, action_user_region, city_id) values (" +
                        Utils.q(application.uuid) + ", " +
                        langPref.getInt("UserLang", 0) + ", " +
                        Utils.q(id) + ", " +
                        Utils.q(finalDesc) + ", " +
                        Utils.timestamp() + ", 19, " +
                        application.userRegion + ", " +
                        mapPref.getInt("MAP_TYPE", 0) + ");")
            }
        } catch (e: Exception) {
        }

        // Ids map to categories 0 to 4; any id not listed falls through to category 5.
        when (id) {
            "400", "401", "410", "420", "140" -> application.writeAction(0, true)
            "100", "101", "102", "103", "106", "107", "108", "109", "110", "111", "112", "113", "114", "115", "117",
            "130", "131", "132",  "180", "181", "182", "183", "184", "185", "187", "188", "186", "200", "201", "210", "211", "212", "230",
            "700", "701", "702", "703", "730", "750", "751", "800", "801", "810", "811",
            "104", "127", "450" -> application.writeAction(1, true)
            "120", "121", "122", "123", "124", "125", "126", "127", "150", "151", "160", "170", "710", "711", "720", "721", "722",
            "723", "724", "725", "727", "740", "760", "1340", "1341", "1342", "1343", "1344", "161" -> application.writeAction(2, true)
            "220", "221", "222", "240", "241", "242", "243", "250", "251",
            "430", "431", "432", "433", "434", "435", "436", "437", "438", "439", "440", "441", "442", "443", "444", "445",
            "190", "191", "192", "193", "194", "195", "196", "197", "198", "320", "900", "901", "910", "920", "921", "922", "930", "931" -> application.writeAction(3, true)
            "300", "301", "302", "303", "304", "305", "310", "311", "500", "510", "520", "530", "531", "501", "511", "521",
            "600", "601", "602", "603", "1010", "1020", "1030", "1040", "1050", "1060", "1070", "1080", "1081", "1011", "1021" -> application.writeAction(4, true)
            else -> application.writeAction(5, true)
        }
    }

}
