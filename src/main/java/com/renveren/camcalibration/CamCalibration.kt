/*
 * Loads camera calibration coefficient sets from an XML stream, picks one as active, and writes
 * changed coefficients back into the same parsed document. The constructor installs hard-coded
 * default coefficients as active, then read turns each calibration element into a CalibrationInfo
 * and hands it to add, which promotes active entries by their rank in CALIBRATION_ORDER. The
 * getters and set work on whichever entry is active. store and updateFullCalibration edit the
 * retained DOM in mDoc and serialize all of it to an output stream. store changes only the DOM,
 * not the isActive flags of the parsed entries.
 */
package com.renveren.camcalibration

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Locale
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import javax.xml.transform.Transformer
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Document
import org.w3c.dom.Node
import org.w3c.dom.NodeList

class CamCalibration(stream: InputStream) {
    private var mDoc: Document
    /**
     * Parsed entries in document order; 3 is only the initial capacity.
     */
    private val mCalibrations: ArrayList<CalibrationInfo> = ArrayList(3)
    private val mDefault =
        CalibrationInfo()

    var active: CalibrationInfo
        private set
    /**
     * Returns the first FullUserCalibration entry itself, so edits to it also change the list
     * entry; throws RuntimeException when none was parsed.
     */
    val full: CalibrationInfo
        get() {
            for (calInfo in mCalibrations) {
                if (calInfo.type == "FullUserCalibration") {
                    return calInfo
                }
            }

            throw RuntimeException("Full Calibration Not Found")
        }

    /**
     * The default must be active before read runs, because add ranks each new entry against the
     * current active one.
     */
    init {
        active = mDefault
        mDefault.isActive = true
        mDefault.ax = -13.5245
        mDefault.bx = 1490.0
        mDefault.ay = -230.52
        mDefault.by = 3203.0
        mDoc = read(stream)
    }

    internal fun getAx(): Double {
        return active.ax
    }

    internal fun getBx(): Double {
        return active.bx
    }

    internal fun getAy(): Double {
        return active.ay
    }

    internal fun getBy(): Double {
        return active.by
    }

    /**
     * Rank is the index in CALIBRATION_ORDER: generic 0, SimpleUserCalibration 1,
     * FullUserCalibration 2; an empty or unlisted type gives -1.
     */
    private fun getPriority(calibration: CalibrationInfo): Int {
        for (i in CALIBRATION_ORDER.indices) {
            if (calibration.type.isNotEmpty() && CALIBRATION_ORDER[i] == calibration.type) {
                return i
            }
        }
        return -1
    }

    fun read(stream: InputStream): Document {
        try {
            val factory = DocumentBuilderFactory.newInstance()
            // Keep the parser from resolving external entities where supported
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            } catch (e: ParserConfigurationException) {
                // feature not supported by this parser
            }
            factory.isExpandEntityReferences = false
            mDoc = factory.newDocumentBuilder().parse(stream)
            val cal: NodeList = mDoc.getElementsByTagName("calibration")
            val calLength: Int = cal.length
            for (i in 0 until calLength) {
                val section: Node = cal.item(i)
                val kids: NodeList = section.getChildNodes()
                val newCal =
                    CalibrationInfo()
                val kidLen: Int = kids.length
                // Whitespace text nodes are children too; they fall to the else branch. An element
                // that is absent leaves the CalibrationInfo field at its own default.
                for (j in 0 until kidLen) {
                    val child: Node = kids.item(j)
                    val childValue: String = child.textContent
                    when (child.nodeName) {
                        "type" -> newCal.type = childValue
                        "active" -> newCal.isActive = java.lang.Boolean.parseBoolean(childValue)
                        "ax" -> newCal.ax = childValue.toDouble()
                        "ay" -> newCal.ay = childValue.toDouble()
                        "bx" -> newCal.bx = childValue.toDouble()
                        "by" -> newCal.by = childValue.toDouble()
                        else -> {}
                    }
                }
                add(newCal)
            }
        } catch (e: Exception) {
            throw IOException(e)
        }
        return mDoc
    }

    /**
     * Inactive entries are kept but never chosen. An active entry takes over only with a strictly
     * higher rank: an active Simple (1) then an active Full (2) gives Full, while a second active
     * Full keeps the first.
     */
    private fun add(newCal: CalibrationInfo) {
        mCalibrations.add(newCal)
        if (newCal.isActive) {
            for (calibration in mCalibrations) {
                if (getPriority(newCal) <= getPriority(active)) continue
                active = newCal
            }
        }
    }

    /**
     * Writes into the active object itself, so with nothing loaded as active this changes the
     * defaults; nothing is saved until store.
     */
    operator fun set(ax: Double, bx: Double, ay: Double, by: Double) {
        active.ax = ax
        active.bx = bx
        active.ay = ay
        active.by = by
    }

    /**
     * Sections match on their type text, and the last match wins. Every section's active child is
     * set to false, the matching one included, because its non-type children also reach
     * deactivate; setSection then sets the match back to true. Without a match nothing is written,
     * yet those deactivations stay in mDoc.
     */
    fun store(stream: OutputStream, info: CalibrationInfo) {
        val calNodes: NodeList = mDoc.getElementsByTagName("calibration")
        val len: Int = calNodes.length
        var matching = -1
        for (j in 0 until len) {
            val section: Node = calNodes.item(j)
            val kids: NodeList = section.getChildNodes()
            val kidLen: Int = kids.length
            for (i in 0 until kidLen) {
                val child: Node = kids.item(i)
                if (child.nodeName == "type"
                    && child.textContent == info.type
                ) {
                    matching = j
                } else {
                    deactivate(section)
                }
            }
        }
        if (matching != -1) {
            val section: Node = calNodes.item(matching)
            setSection(section, info.ax, info.bx, info.ay, info.by)
            // Serializes the whole document, not just the updated section.
            val transformer: Transformer =
                TransformerFactory.newInstance().newTransformer()
            val source: DOMSource = DOMSource(mDoc)
            val result: StreamResult = StreamResult(stream)
            transformer.transform(source, result)
        }
    }

    fun updateFullCalibration(stream: OutputStream, ax: Double, bx: Double, ay: Double, by: Double) {
        // Throws before anything is written when no Full entry exists.
        val cal = full
        cal.ax = ax
        cal.ay = ay
        cal.bx = bx
        cal.by = by
        store(stream, cal)
    }

    fun hasCalibration(): Boolean {
        // Identity check: false while the built-in defaults are still active.
        return mCalibrations.size > 0 && active !== mDefault
    }


    /**
     * Deactivate the calibration node
     * @param node
     */
    private fun deactivate(node: Node) {
        val kids: NodeList = node.getChildNodes()
        val kidLen: Int = kids.length
        for (i in 0 until kidLen) {
            val child: Node = kids.item(i)
            if (child.nodeName == "active") {
                // Only the first active child is changed.
                child.setTextContent("false")
                break
            }
        }
    }

    private fun setSection(node: Node, ax: Double, bx: Double, ay: Double, by: Double) {
        val kids: NodeList = node.getChildNodes()
        val kidLen: Int = kids.length
        for (i in 0 until kidLen) {
            val child: Node = kids.item(i)
            when (child.nodeName) {
                "ax" -> child.setTextContent(String.format(Locale.ENGLISH, "%.8f", ax))
                "ay" -> child.setTextContent(String.format(Locale.ENGLISH, "%.8f", ay))
                "bx" -> child.setTextContent(String.format(Locale.ENGLISH, "%.8f", bx))
                "by" -> child.setTextContent(String.format(Locale.ENGLISH, "%.8f", by))
                "active" -> child.setTextContent("true")
                else -> {}
            }
        }
    }

    companion object {
        private val CALIBRATION_ORDER: Array<String> = arrayOf(
            "generic",
            "SimpleUserCalibration",
            "FullUserCalibration"
        )
    }
}
