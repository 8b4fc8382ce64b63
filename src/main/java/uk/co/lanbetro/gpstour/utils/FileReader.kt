/*
 * Reads a whole file into one string, decoding it with the platform's default charset.
 */
package uk.co.lanbetro.gpstour.utils

import java.io.File
import java.nio.charset.Charset

object FileReader {


    fun readFile(file: File): String {
        return file.readText(Charset.defaultCharset())
    }

}
