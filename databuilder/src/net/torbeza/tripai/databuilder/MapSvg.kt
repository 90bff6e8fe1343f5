package net.torbeza.tripai.databuilder

/**
 * The city's map page: the main SVG (lines as P<line>_<segment> paths, a circle S<line>_<station>
 * per line-station row, the route layer, the `///LABEL N LINENAME///` placeholder and the inline
 * script) and, per app language, the local SVG that fills the placeholder (station labels and the
 * line legend). Coordinates are map units of the viewBox, the same as the MetroLineStation rows.
 */
class MapSvg(private val city: CitySource, size: Pair<Int, Int>, private val script: String) {
    private val w = size.first
    private val h = size.second
    private val font = city.style["font"] ?: (w / 60f)
    private val radius = city.style["radius"] ?: (font / 2)
    private val width = city.style["width"] ?: (font * 0.45f)
    private val boxW = font * 6
    private val boxH = font * 1.5f
    private val gap = radius + font * 0.3f
    val touchRadius = radius * 2

    private fun num(v: Float) = if (v == v.toInt().toFloat()) v.toInt().toString() else "%.1f".format(java.util.Locale.ROOT, v)

    private fun colour(c: Int) = "#%06x".format(c and 0xFFFFFF)

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    private fun side(s: CitySource.Station) =
        (if ('e' in s.label) 1 else if ('w' in s.label) -1 else 0) to (if ('n' in s.label) -1 else if ('s' in s.label) 1 else 0)

    /** labelX, labelY (centre), labelW, labelH of the station's label, as SVGManager hit-tests it. */
    fun labelBox(s: CitySource.Station): List<Float> {
        val (dx, dy) = side(s)
        return listOf(s.x + dx * (gap + boxW / 2), s.y + dy * (gap + boxH / 2), boxW, boxH)
    }

    fun main(): String {
        val out = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        out.append("<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 $w $h\" width=\"$w\" height=\"$h\" data-r=\"${num(radius)}\" data-w=\"${num(width)}\">\n")
        out.append("<rect width=\"$w\" height=\"$h\" fill=\"#ffffff\"/>\n")
        out.append("<g id=\"lines\" fill=\"none\" stroke-width=\"${num(width)}\" stroke-linecap=\"round\">\n")
        for (l in city.lines.values) {
            out.append("<g id=\"L${l.id}\" stroke=\"${colour(l.colour)}\">")
            for (k in 1 until l.stations.size) {
                val a = city.stations[l.stations[k - 1]]!!
                val b = city.stations[l.stations[k]]!!
                out.append("<path id=\"P${l.id}_$k\" d=\"M${num(a.x)} ${num(a.y)}L${num(b.x)} ${num(b.y)}\"/>")
            }
            out.append("</g>\n")
        }
        out.append("</g>\n<g id=\"stations\" stroke-width=\"${num(width / 3)}\">\n")
        val linesOf = city.stations.keys.associateWith { id -> city.lines.values.count { id in it.stations } }
        for (l in city.lines.values) for (id in l.stations.sorted()) {
            val s = city.stations[id]!!
            val transfer = linesOf[id]!! > 1
            out.append("<circle id=\"S${l.id}_$id\" data-st=\"$id\" cx=\"${num(s.x)}\" cy=\"${num(s.y)}\" r=\"${num(if (transfer) radius * 1.3f else radius)}\" fill=\"#ffffff\" stroke=\"${if (transfer) "#333333" else colour(l.colour)}\"/>\n")
        }
        out.append("</g>\n<g id=\"route\"></g>\n///LABEL N LINENAME///\n")
        out.append("<script type=\"text/javascript\"><![CDATA[\n").append(script).append("]]></script>\n</svg>\n")
        return out.toString()
    }

    /** Station labels and the line legend in language lang (0-based: ko, zh-CN, zh-TW, en, ja). */
    fun local(lang: Int): String {
        val out = StringBuilder("<g id=\"labels\" font-family=\"sans-serif\" font-size=\"${num(font)}\" fill=\"#222222\">\n")
        for (s in city.stations.values) {
            val (dx, _) = side(s)
            val box = labelBox(s)
            val anchor = if (dx > 0) "start" else if (dx < 0) "end" else "middle"
            out.append("<text x=\"${num(s.x + dx * gap)}\" y=\"${num(box[1])}\" dy=\".35em\" text-anchor=\"$anchor\">${esc(s.names[lang])}</text>\n")
        }
        out.append("</g>\n<g id=\"legend\" font-family=\"sans-serif\" font-size=\"${num(font)}\" fill=\"#222222\">\n")
        city.lines.values.filter { it.stations.isNotEmpty() }.forEachIndexed { i, l ->
            val y = font * (1.5f + 1.6f * i)
            out.append("<path d=\"M${num(font)} ${num(y)}h${num(font * 2)}\" stroke=\"${colour(l.colour)}\" stroke-width=\"${num(width)}\"/>")
            out.append("<text x=\"${num(font * 3.5f)}\" y=\"${num(y)}\" dy=\".35em\">${esc(l.names[lang])}</text>\n")
        }
        return out.append("</g>\n").toString()
    }
}
