/*
 * Collects content items and renders them as one HTML page string, placing each item's fragment,
 * in the order added, between a fixed head that links a bundled stylesheet and a closing body tag.
 */
package uk.co.lanbetro.gpstour.ui.content

import android.text.TextUtils
import uk.co.lanbetro.gpstour.localisation.Localiser
import uk.co.lanbetro.gpstour.model.ContentItem
import uk.co.lanbetro.gpstour.model.ContentType

class ContentHtmlBuilder {
    var items: MutableList<ContentItem> = mutableListOf()

    fun add(items: List<ContentItem>) {
        this.items.addAll(items)
    }

    fun add(item: ContentItem) {
        items.add(item)
    }

    fun build(): String {
        return buildList {
            add("""
            <html>
            <head>
            <link href="file:///android_asset/info/style.css" rel="stylesheet" type="text/css" />
            <meta name="viewport" content="width=device-width, shrink-to-fit=YES">
            </head>
            <body>
        """)
            // Items are mapped in list order. An empty list still gives a valid page made of just
            // the header and the footer.
            addAll(items.map { generateHtml(it) })
            add("</body></html>")
        }.joinToString(separator = "\n")
    }

    private fun generateHtml(item: ContentItem): String {
        return when (item.type) {
            ContentType.AUDIO -> "<audio controls src='${item.data}'></audio>"
            ContentType.VIDEO -> "<video controls src='${item.data}'></video>"
            // HTML data is translated and inserted without escaping. A non-null style wraps it in
            // a div of that class; otherwise the translated markup stands alone.
            ContentType.HTML -> Localiser.translate(item.data).let { text ->
                item.style?.let {
                    "<div class='$it'>$text</div>"
                } ?: text
            }
            // Each newline starts a new paragraph, and each line is HTML-encoded. For example,
            // "a\nb<" with a null style gives two p elements with class '', the second holding
            // "b&lt;".
            ContentType.TEXT -> Localiser.translate(item.data).split("\n")
                .map { TextUtils.htmlEncode(it) }
                .joinToString("\n") { "<p class='${item.style ?: ""}'>$it</p>" }
        }
    }

}
