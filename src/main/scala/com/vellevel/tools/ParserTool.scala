/*
 * ParserTool turns one JSON config string into a JSON answer: it extracts a Config, checks the raw
 * record's header prefix and confirm rule, then tokenizes the raw text according to r_type. The
 * steps are chained in an Option for-comprehension, so the first step that yields None stops the
 * rest. Each step appends a message to one shared ListBuffer, and only the last message reaches
 * Normalized.msg. ParserToolExample feeds standard-input lines to run.
 */
package com.vellevel.tools

import com.vellevel.tools.tokenizer._
import com.vellevel.tools.trie.PatternString
import com.vellevel.tools.utils.May

import org.json4s.jackson.JsonMethods.parse
import org.json4s.jackson.Serialization.write
import org.json4s.{DefaultFormats, JValue}

import scala.collection.mutable.ListBuffer

/**
 * json4s fills these fields by name from the input object; toJson and toXml parse raw lazily,
 * once, on first use.
 */
case class Config(confirm   : String
                 ,prefix    : String
                 ,raw       : String
                 ,r_type    : String
                 ,tokenRule : String
                 ) {
  import javax.xml.parsers.SAXParserFactory
  import scala.xml.{Elem, XML}

  lazy val getRaw :String     = raw
  lazy val toJson : JValue    = parse(raw)
  lazy val toXml  : Elem      = {
    // external entities and DTDs are not resolved
    val factory = SAXParserFactory.newInstance()
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    XML.withSAXParser(factory.newSAXParser()).loadString(raw)
  }

}


case class Normalized(result:Boolean, parsed: Array[Map[String,String]], msg:String)

object ParserTool {

  /**
   * The extract call in getConfig and the write call in mkJsonStr both need these formats in
   * implicit scope.
   */
  implicit val format = DefaultFormats

  def run(args:String):String = Normalizer(args)(mkJsonStr)

  def run2: String = {

    "test"
  }

  def Normalizer(src:String)(f:Normalized => String):String = {

    // The log starts with an empty string, so log.last is defined even when no step appends a
    // message.
    val log    = ListBuffer[String]("")
    val config = getConfig(src,log)
    val rst = for {
        cf       <- config
        h_prefix <- validateHeaderPrefix(cf,log)
        h_confirm<- validateHeaderConfirm(cf,log)
        tk       <- parser(cf,log)
    } yield tk

    val tks         = rst.getOrElse(Array[Map[String,String]]())
    // result is true only when at least one key/value pair was parsed, so an empty token map also
    // counts as failure.
    f(Normalized(tks.nonEmpty,tks,log.last))

  }

  def mkJsonStr(s:Normalized):String = write(s)

  def getConfig(src:String, m:ListBuffer[String]) : Option[Config] = {

    // Malformed JSON or a missing field leaves conf empty here instead of throwing.
    val conf    = May.maybeWarn(parse(src).extract[Config])

    if(conf.isEmpty) m.append("[Check Input Values] Getting Config Fail")

    conf
  }

  def mkHeader(conf: Config) = {
    PatternString(conf.prefix,conf)
    val hr = HeaderRule(conf.prefix,conf.confirm)
    HeaderRule(hr)
  }

  def validateHeaderPrefix(conf:Config, m: ListBuffer[String]):Option[Iterable[HeaderRule]] = {

    val hr = mkHeader(conf)
    val rst = HeaderRule.confirmPrefix(conf.raw,hr)

    if(rst.isEmpty)
      { m.append("[Check Header Prefix] Validating Prefix Fail"); None }
    else
      Some(rst)
  }

  def validateHeaderConfirm(conf:Config, msg:ListBuffer[String]) = {

    // A raw that does not parse as JSON or XML fails the check rather than throwing.
    val rs = May.maybeWarn(conf.r_type match {
        case "json" =>
          val rules = HeaderRule.mkConfirmRules(conf.confirm).toMap
          val comp  = (parsed:Map[String,String]) => HeaderRule.confirmHeader(rules)(parsed)
          val jTok  = new JsonTokenizer(rules.keys.toArray)
          jTok.parse(conf.toJson)(jTok.jp).exists(comp)

        case "xml" =>
          val rules = HeaderRule.mkConfirmRules(conf.confirm).toMap
          val comp  = (parsed:Map[String,String]) => HeaderRule.confirmHeader(rules)(parsed)
          val xTok  = new XmlTokenizer(rules.keys.toArray)
          xTok.parse(conf.toXml)(xTok.xp).exists(comp)

        // For any other r_type, confirm is used as a regular expression and searched for only in
        // the first 256 characters of raw.
        case _ => conf.confirm.r.findFirstIn(conf.raw.take(256)).getOrElse("").nonEmpty
    }).getOrElse(false)
    if(!rs) { msg.append("[Check Header Rule] Confirming Header Rule Fail") ; None }
    else    Some(rs)

  }


  def parser(data:Config,m:ListBuffer[String]):Option[Array[Map[String,String]]] = {

    val SEP_TK = "\t"
    // The rule is split on tabs, but the reg, sep, regSep and regKey tokenizers take the whole
    // tokenRule string instead. For "key", the rule "a\tb\tc" gives KVTokenizer("a","c").
    val rule   = data.tokenRule.split(SEP_TK)
    val tokenizer : Tokenizer = data.r_type match {
      case "json"     => new JsonTokenizer(rule)
      case "xml"      => new XmlTokenizer(rule)
      case "reg"      => new RegexTokenizer(data.tokenRule.r)
      case "cef"      => new CEFTokenizer(rule)
      case "sep"      => new SepTokenizer(data.tokenRule)
      case "regSep"   => new RegexSepTokenizer(data.tokenRule.r)
      case "regKey"   => new RegexKVTokenizer(data.tokenRule.r)
      case "key" =>
        val (k,v) = rule.splitAt(2)
        new KVTokenizer(k.head,v.head)
    }

    val rs = tokenizer.parse(data)

    if(rs.isEmpty) m.append("[Check Tokenize Rule] Tokenizing Fail")
    else           m.append(s"[ Parsed Result ] Size : ${rs.get.size}")

    convert2Arr(rs)

  }

  def convert2Arr(p:Option[Map[String,String]]):Option[Array[Map[String,String]]] =
    May.maybeWarn {
      p.get.grouped(1).flatMap { e =>
        e.map { case (k, v) => Map("key" -> k, "value" -> v) }
      }.toArray
    }

}

/**
 * Reads one config JSON a line from standard input and prints ParserTool.run's answer for each.
 */
object ParserToolExample extends App {
  // Blank and whitespace-only lines are skipped, and each remaining line gets exactly one printed
  // answer.
  scala.io.Source.stdin.getLines().filter(_.trim.nonEmpty).foreach(line => println(ParserTool.run(line)))
}
