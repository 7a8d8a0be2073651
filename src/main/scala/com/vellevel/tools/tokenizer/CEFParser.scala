/*
 * Splits a CEF or LEEF line into header fields and a key=value body, merges them, and keeps only
 * the keys listed in rules.
 */
package com.vellevel.tools.tokenizer

/**
 ** For CEF, LEEF Format (like syslog)
 */
object CEFParser {
  private val CEF = """.*((?:CEF|LEEF):\d[^=]*\|)(.*)""".r
  private val headerRegex = """([^|]*)\|""".r
  private val bodyRegex = """([^=]*)=(?:([^=]*)\s|([^=]*))""".r

  def cParse(rules: Array[String])(str: String): Map[String, String] = {
    val (header, body) = str match {
      // Both parts are parsed only when the whole line matches; otherwise neither is.
      case CEF(h, b) => (Some(RegexSepParser.parse(headerRegex)(h)), Some(RegexKVParser.parse(bodyRegex)(b)))
      case _ => (None, None)
    }
    // On a duplicate key, the body value replaces the header value.
    val parsed = for (h <- header; b <- body) yield h ++ b
    val ret = for (pMap <- parsed) yield {
      (for (k <- rules; v <- pMap get k) yield (k, v)).toMap
    }
    // A line that does not match gives an empty map.
    ret.getOrElse(Map.empty[String, String])
  }
}
