/*
 * Collects every regex match as a key from group 1 and a value from group 2 or group 3; gives an
 * empty map when warn2 yields nothing.
 */
package com.vellevel.tools.tokenizer

import com.vellevel.tools.utils.May._

import scala.util.matching.Regex

/**
  ** For irregular separator of Key-Value pair
  */
object RegexKVParser{
  def parse(rule: Regex)(str: String): Map[String, String] = {
    val ret = warn2{
      val mi = for (g <- rule.findAllIn(str).matchData) yield {
        val k = g.group(1)
        // Group 3 is used only when group 2 did not take part in the match.
        val v = maybeNull{ g.group(2) }{"RegexKV : Matched group is null, try to next group"}.getOrElse(g.group(3))
        (k, v)
      }
      // If a key repeats, its last match wins.
      mi.toMap
    }{ s"Invalid Regex format : Regex=[${rule.regex}] => " + str }
    ret.getOrElse(Map.empty[String, String])
  }
}
