/*
 * Splits on valueSep, then on keySep, pairing pieces as key and value; gives an empty map when
 * warn2 yields nothing.
 */
package com.vellevel.tools.tokenizer

import com.vellevel.tools.utils.May._

/**
  ** For
  * 1. simple key-value format
  * 2. delimeter separated value (like csv)
  */
object KVParser{
  def parse(keySep: String, valueSep: String)(str: String): Map[String, String] = {
    val ret = warn2{
      // An odd piece count, as in "a=1=2", leaves a one-piece group, so i(1) throws.
      str.split(valueSep).flatMap{ _.split(keySep).grouped(2).map{ i => i(0) -> i(1) } }.toMap
    }{ s"Invalid Key-Value format : keySep=[${keySep}], fieldSep=[${valueSep}] => " + str }
    ret.getOrElse(Map.empty[String, String])
  }
}
