package net.torbeza.tripai.utility

/**
 * TEMPORARY test-only stand-in: NewLogic.sendPathLog calls ActionLogger, which cannot compile
 * until Application does. Delete this file (and NewLogic's test source line in pom.xml) once
 * utility/ActionLogger.kt leaves the pom's excludes.
 */
object ActionLogger {
    fun action(actionId: Int, vararg actionDescs: Any) {}
}
