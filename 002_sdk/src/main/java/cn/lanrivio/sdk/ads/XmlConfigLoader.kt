/*
 * Reads an XML file from the app's assets and turns each param element's key and value attributes
 * into a map entry. loadXmlConfig first checks that the asset opens, then reads the whole text and
 * parses it with XmlPullParser. A missing file, a read failure or an exception gives null. A parse
 * error gives only the entries collected before it.
 */
package cn.lanrivio.sdk.ads

import android.content.Context
import cn.lanrivio.sdk.util.LogHelper
import java.io.StringReader
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * XML 配置加载器
 * 从 assets 文件读取 XML 配置
 */
internal object XmlConfigLoader {

    fun loadXmlConfig(context: Context, fileName: String): Map<String, String>? {
        try {
            // assetExists opens the asset only to test it, so a present file is opened twice.
            if (assetExists(context, fileName)) {
                val xml = readAssetText(context, fileName) ?: return null
                val xmlMap = parseParams(xml)
                LogHelper.i("loadXmlConfig: $fileName, map: $xmlMap")
                return xmlMap
            } else {
                LogHelper.e("Load asset, File not found: $fileName")
            }
        } catch (e: Exception) {
            LogHelper.e("loadXmlConfig error: $fileName, ${e.message}")
        }
        return null
    }

    fun assetExists(context: Context, fileName: String): Boolean =
        try {
            // use closes the stream at once, and any exception, including a missing file, turns
            // into false.
            context.assets.open(fileName).use { true }
        } catch (e: Exception) {
            LogHelper.e("isFileExits error: $fileName, ${e.message}")
            false
        }

    fun readAssetText(context: Context, fileName: String): String? {
        return try {
            // Reads the whole asset into memory. Any error yields null, so loadXmlConfig returns
            // null too.
            context.assets.open(fileName).bufferedReader().use { reader ->
                reader.readText()
            }
        } catch (e: Exception) {
            LogHelper.e("getContentFromFile error: $fileName, ${e.message}")
            null
        }
    }

    private fun parseParams(xml: String): Map<String, String> {
        val result = mutableMapOf<String, String>()
        try {
            val parser = XmlPullParserFactory.newInstance().newPullParser()
            parser.setInput(StringReader(xml))
            var eventType = parser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Only start tags named param are read, at any nesting depth; other elements and
                // text are skipped.
                if (eventType == XmlPullParser.START_TAG && parser.name == "param") {
                    val key = parser.getAttributeValue(null, "key")
                    val value = parser.getAttributeValue(null, "value")
                    // A repeated key is overwritten. For example, params a=1 then a=2 leave a=2 in
                    // the map.
                    if (key != null && value != null) {
                        result[key] = value
                    } else {
                        LogHelper.e("parseXmlContent: Missing key or value in param tag")
                    }
                }
                eventType = parser.next()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }
}
