package com.vellevel.tools.tokenizer

import scala.util.matching.Regex

/**
  ** Div of Regex Parser
  * 1. Not result with null
  * 2. subgroup to map with continuous index
  */
object RegexParser {
  def parse(rule: Regex)(str: String): Map[String, String] = {
    // Numbering from 1 matches the regex group numbers. Only the first match is used.
    val subs = rule findFirstMatchIn str map {_.subgroups.zip(Stream from 1)}
    val ret = for (g <- subs) yield {
      val rs = for ((v, k) <- g) yield (k.toString, v)
      // Unmatched optional groups are null and dropped, so keys can skip numbers.
      rs.filter(_._2 != null).toMap
    }
    ret.getOrElse(Map.empty[String, String])
  }
}
