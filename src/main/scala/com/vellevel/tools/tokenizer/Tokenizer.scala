/*
 * Turns a Config message into a map of string fields by one of several parsing strategies. Each
 * case class builds its parsing function once, at construction, from its rules, regex or
 * separators. Its parse then takes the message form it needs (JSON, XML or raw text) and passes it
 * to the trait's generic parse, which discards empty values.
 */
package com.vellevel.tools.tokenizer

import com.vellevel.tools.Config
import org.json4s.JValue

import scala.util.matching.Regex
import scala.xml.Elem

trait Tokenizer {
  // Entries with an empty value are dropped; None when nothing is left
  def parse[A](v: => A)(parse: (A) => Map[String, String]): Option[Map[String, String]] = {
    // Here parse names the function parameter, which shadows the method, so this applies the
    // caller's parser to v; v is by-name and is evaluated only at this point.
    val ret = parse(v).filter(_._2 != "")
    if (ret.nonEmpty) Some(ret) else None
  }

  def parse(msg: Config): Option[Map[String, String]]
}

case class JsonTokenizer(rules: Array[String]) extends Tokenizer {
  /**
   * Rules become JParserRule values once per instance, so repeated parse calls reuse the same
   * function.
   */
  val jp: (JValue) => Map[String, String] = {
    val rules1 = rules map { rule => JParserRule(rule) }
    JsonParser.jParse(rules1)
  }

  override def parse(msg: Config): Option[Map[String, String]] = parse(msg.toJson)(jp)
}

case class XmlTokenizer(rules: Array[String]) extends Tokenizer {
  val xp: (Elem) => Map[String, String] = {
    val rules1 = rules map { rule => XMLParserRule(rule) }
    XMLParser.xParse(rules1)
  }

  override def parse(msg: Config): Option[Map[String, String]] = parse(msg.toXml)(xp)
}

case class CEFTokenizer(rules: Array[String]) extends Tokenizer {
  val cp: (String) => Map[String, String] = CEFParser.cParse(rules)

  /**
   * The CEF, regex, separator and key-value tokenizers all parse the raw text from getRaw, not a
   * structured form.
   */
  override def parse(msg: Config): Option[Map[String, String]] = parse(msg.getRaw)(cp)
}

case class RegexTokenizer(rule: Regex) extends Tokenizer {
  val rp: (String) => Map[String, String] = RegexParser.parse(rule)

  override def parse(msg: Config): Option[Map[String, String]] = parse(msg.getRaw)(rp)
}

case class RegexSepTokenizer(rule: Regex) extends Tokenizer {
  val rsp: (String) => Map[String, String] = RegexSepParser.parse(rule)

  override def parse(msg: Config): Option[Map[String, String]] = parse(msg.getRaw)(rsp)
}

case class RegexKVTokenizer(rule: Regex) extends Tokenizer {
  val rkp: (String) => Map[String, String] = RegexKVParser.parse(rule)

  override def parse(msg: Config): Option[Map[String, String]] = parse(msg.getRaw)(rkp)
}

case class SepTokenizer(sep: String) extends Tokenizer {
  val sp: (String) => Map[String, String] = SepParser.parse(sep)

  override def parse(msg: Config): Option[Map[String, String]] = parse(msg.getRaw)(sp)
}

case class KVTokenizer(keySep: String, valueSep: String) extends Tokenizer {
  val kvp: (String) => Map[String, String] = KVParser.parse(keySep, valueSep)

  override def parse(msg: Config): Option[Map[String, String]] = parse(msg.getRaw)(kvp)
}
