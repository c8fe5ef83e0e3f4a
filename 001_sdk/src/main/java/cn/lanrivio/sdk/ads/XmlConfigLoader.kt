/*
 * Reads an XML file from the app's assets and turns its param elements into a key-value map.
 * loadXmlConfig checks that the asset opens, reads it as text and parses it. Each step logs and
 * absorbs its own exceptions instead of throwing.
 */
package cn.lanrivio.sdk.ads

import android.content.Context
import cn.lanrivio.sdk.util.LogHelper
import java.io.StringReader
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

object XmlConfigLoader {

    /**
     * Every param start tag at any depth stores its key and value attributes, and a tag missing
     * either one is skipped. A later duplicate key wins, so value 1 then value 2 for the same key
     * leaves 2. A parse error ends the walk, but the pairs read before it are still returned.
     */
    private fun parseXmlParams(xmlContent: String): Map<String, String> {
        val configMap = mutableMapOf<String, String>()

        try {
            val factory = XmlPullParserFactory.newInstance()
            val parser = factory.newPullParser()

            parser.setInput(StringReader(xmlContent))

            var eventType = parser.eventType

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && parser.name == "param") {
                    val key = parser.getAttributeValue(null, "key")
                    val value = parser.getAttributeValue(null, "value")

                    if (key != null && value != null) {
                        configMap[key] = value
                    } else {
                        LogHelper.e("parseXmlContent: Missing key or value in param tag")
                    }
                }

                eventType = parser.next()
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return configMap
    }

    /**
     * Returns null only when the asset cannot be opened or an exception escapes. A failed read
     * gives "" and therefore an empty map.
     */
    fun loadXmlConfig(context: Context, fileName: String): Map<String, String>? {
        try {
            if (assetFileExists(context, fileName)) {
                val fileContent = readAssetFile(context, fileName)
                val configMap = parseXmlParams(fileContent)

                LogHelper.i("loadXmlConfig: $fileName, map: $configMap")
                return configMap
            } else {
                LogHelper.e("Load asset, File not found: $fileName")
            }
        } catch (e: Exception) {
            LogHelper.e("loadXmlConfig error: $fileName, ${e.message}")
        }

        return null
    }

    fun readAssetFile(context: Context, fileName: String): String {
        try {
            // use closes the stream even if readText throws. Kotlin's bufferedReader defaults to
            // UTF-8.
            return context.assets.open(fileName).bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            LogHelper.e("getContentFromFile error: $fileName, ${e.message}")
        }

        return ""
    }

    fun assetFileExists(context: Context, fileName: String): Boolean {
        return try {
            // Opening the asset is the existence test, and use closes it at once. Any failure, not
            // only a missing file, gives false.
            context.assets.open(fileName).use { true }
        } catch (e: Exception) {
            LogHelper.e("isFileExits error: $fileName, ${e.message}")
            false
        }
    }
}
