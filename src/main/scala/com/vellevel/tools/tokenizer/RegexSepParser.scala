/*
 * Collects capture group 1 of each regex match into a map keyed by match index.
 */
package com.vellevel.tools.tokenizer

import com.vellevel.tools.utils.May._

import scala.util.matching.Regex

/**
  ** For Key-Value pair sep by Regex
  */
object RegexSepParser{
  /**
   * For example, rule (\w+)= on "a=1 b=2" gives Map("0"->"a", "1"->"b").
   */
  def parse(rule: Regex)(str: String): Map[String, String] = {
    val ret = warn2{
      (for ((g, i) <- rule.findAllIn(str).matchData.zipWithIndex) yield (i.toString, g.group(1))).toMap
    }{ s"Invalid Regex format : Regex=[${rule.regex}] => "+ str }
    // An empty result from warn2 becomes an empty map.
    ret.getOrElse(Map.empty[String, String])
  }
}
