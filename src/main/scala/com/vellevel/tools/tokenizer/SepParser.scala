/*
 * Splits a string on a regex into a map keyed by piece index, else an empty map.
 */
package com.vellevel.tools.tokenizer

import com.vellevel.tools.utils.May

object SepParser {

  def parse(sep: String)(str: String): Map[String,String] = {

    val ret = May.warn2(str.split(sep).zipWithIndex.map {
      case (m, i) => i.toString -> m
    }.toMap, s"Invalid SepToken : Sep=[$sep] => $str")

    ret.getOrElse(Map.empty)

  }

}
