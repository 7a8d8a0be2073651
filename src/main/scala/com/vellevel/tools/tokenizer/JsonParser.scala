/*
 * Turns path-style rule strings into a tree of Instruction values and runs them against json4s
 * JSON to pull out one string per rule. JParserRule.apply splits a rule on ">>" and builds nested
 * instructions one segment at a time, with a regex on each segment choosing the instruction kind.
 * JsonParser.getValue walks that tree over a list of current JSON nodes, descending by key or
 * index or by flattening, until a terminal instruction turns the nodes into strings. jParse runs
 * each rule from the document root and maps the rule text to its first non-empty value, and Jtest
 * runs this on a sample document.
 */
package com.vellevel.tools.tokenizer

import org.json4s.{DefaultFormats, _}
import org.json4s.jackson.JsonMethods._
import com.vellevel.tools.utils.May

import scala.annotation.tailrec

/**
 * The key is the full rule text, and jParse uses it as the key of the output map.
 */
case class JParserRule(key:String, rule:JsonParser.Instruction) {
  def getKey:String = key
}

object JParserRule {
  private val SEP   = ">>"
  private val TAKE_L = """(\S+)\[([*])]""".r
  private val TAKE_N = """(^[^\[](?:[^\[]*))\[(\d+)[]]$""".r
  private val GET_N = """^\[(\d+)]$""".r
  private val TAKE_O = """(\S+)""".r
  private val TAKE_S = """(\S+)[(]"(\S+)"[)]""".r
  private val TAKE   = """(\S+)""".r

  /**
   * No segments gives Gets, and a single segment is built as a leaf. Otherwise the head segment is
   * built and the recursion on rs.tail inside make handles the rest, so "batters>>batter0>>id"
   * becomes TakeO(batters, TakeO(batter0, TakeO(id, Gets))).
   */
  private def go(rs:Array[String]):JsonParser.Instruction =   {
    // builds the instruction for the head segment; the rest of the path is parsed recursively
    def make(h:String, isLeaf:Boolean=false):JsonParser.Instruction =   {
      // Scala regex patterns must match the whole segment, so TAKE_N and TAKE_S must be tried
      // before TAKE_O, which accepts any segment without spaces.
      h match {
        case TAKE_L(key, _) => JsonParser.TakeL(key, go(rs.tail))
        case TAKE_N(key, n) => isLeaf match {
          // As a leaf, key[n] flattens the selected node one level and renders each part.
          case true  => JsonParser.TakeN(key, n.toInt, JsonParser.Flatten(None))
          case false => JsonParser.TakeN(key, n.toInt, go(rs.tail))
        }
        case GET_N(n)  => isLeaf match {
          case true  => JsonParser.Select(n.toInt, JsonParser.Gets)
          // Before the rest of the path is applied, the picked node is flattened, so later
          // segments act on its children.
          case false => JsonParser.Select(n.toInt, JsonParser.Flatten(Some(go(rs.tail))))
        }
        // Takes is terminal, so no segment after it is turned into an instruction.
        case TAKE_S(key, s) => JsonParser.Takes(key, s)
        case TAKE_O(key)    => JsonParser.TakeO(key, go(rs.tail))
        // Segments that are empty or contain spaces end the chain here; "a>>>>b" splits into "a",
        // "" and "b", so it yields TakeO(a, Gets).
        case _              => JsonParser.Gets
      }
    }

    rs.length match {
      case 0 => JsonParser.Gets
      case 1 => make(rs.head, true)
      case _ => make(rs.head)
    }
  }

  def apply(rule:String) : JParserRule =   {
    val r =  go(rule.split(SEP))
    JParserRule(rule, r)
  }
}

object JsonParser {
  sealed trait Instruction
  case class Flatten(inst:Option[Instruction])              extends Instruction
  case object Get                                           extends Instruction
  case object Gets                                          extends Instruction
  case class Take(key:String)                               extends Instruction
  case class Takes(key:String, sep:String)                  extends Instruction
  case class TakeO(key:String, inst:Instruction)            extends Instruction
  case class TakeN(key:String, n:Int, inst:Instruction)     extends Instruction // take array of jvalues and get nth of it
  case class TakeL(key:String, inst:Instruction)            extends Instruction // take array of jvalues and iterate over
  case class Select(n:Int, inst:Instruction)                extends Instruction // take array of jvalues and get nth of it
  case class Gets2(n:Int)                                   extends Instruction // flatten and get Nth element

  /**
   * Lifts one level only: List(JObject(a->1, b->2), JInt(3)) becomes the values 1, 2 and 3.
   */
  private def flatten(js:List[JValue]):List[JValue] = {
    js.flatMap {
      case JObject(xs) => xs.map(_._2)
      case JArray(xs)  => xs
      case x           => List(x)
    }
  }

  /**
   * Missing and null values become null so that jParse's filter drops them. Scalars go through
   * values, so 0.55 renders as "0.55".
   */
  private def getEdge(j:JValue):String = {
    j match {
      case JObject(xs) => s"Object : $xs"
      case JArray(xs)  => s"Array : $xs"
      case JNothing    => null
      case JNull       => null
      case _           => j.values.toString
    }
  }

  /**
   * Joins the direct children of the value at k, so items ["apple","gold"] with sep "," gives
   * "apple,gold".
   */
  private def getEdges(k:String, j:JValue, sep:String=":"):String = {
    j \ k match {
      case JObject(xs) => xs.map(_._2.values.toString).mkString(sep)
      case JArray(xs)  => xs.map(_.values.toString).mkString(sep)
      case JNothing    => null
      case JNull       => null
      case jv          => jv.values.toString
    }
  }

  /**
   * Every recursive call is in tail position. The list j holds the current nodes, and each
   * descending step maps over all of them.
   */
  @tailrec def getValue(inst:Instruction,j:List[JValue]):List[String] ={
    inst match {
      case Gets              => flatten(j).map(getEdge(_))
      case Gets2(n)          => flatten(j).map(getEdge(_)).lift(n).toList
      case Flatten(None)     => flatten(j).map(getEdge(_))
      case Flatten(Some(i))  => getValue(i,flatten(j))
      case Take(k)           => j.map {j=> getEdge(j \ k)}
      case Takes(k, sep)     => j.map {j=> getEdges(k, j, sep)}
      case TakeO(k,i)        => getValue(i, j.map (v => v\k))
      case TakeN(k,n,i)      => getValue(i, j.map (v => (v\k)(n)))
      case TakeL(k,i)        => getValue(i, flatten(j.map (_\k)))
      // Indexes the list of current nodes rather than a JSON array. List.apply throws
      // IndexOutOfBoundsException when n is past the end.
      case Select(n,i)       => getValue(i, List(j(n)))
      case Get               => j.map(getEdge(_))
    }
  }

  def jParse(rules:Array[JParserRule])(j:JValue):Map[String,String] = {
    implicit val formats = DefaultFormats
    // With takeHead true, each rule keeps only its first surviving value.
    val takeHead = true

    rules.map {
      jp=>
        val k = jp.key
        // Empty strings and the nulls of missing or null fields are dropped, so a blank field counts
        // the same as a missing one.
        val vs = May.warn2(getValue(jp.rule,List(j)).filter(v => v != null && v.nonEmpty), s"Invalid Json parse rule or empty value : Key => ${jp.key} ")

        val ret = vs.map { ls=>
          if (takeHead) ls.headOption.getOrElse("")
          else ls.mkString(" ")
        }.getOrElse("")

        // Because of toMap, rules with the same text collapse into one entry.
        k->ret
    }.toMap
  }

}

object Jtest extends App {

  val rawJson3 =
    """
      |{
      |	"id": "0001",
      |	"type": "",
      |	"name": null,
      |	"ppu": 0.55,
      |	"batters":
      |		{
      |     "test": null,
      |     "batter0":
      |       [
      |         { "id":1, "items":[ "apple" , "gold"] },
      |         { "id":2, "items":[ "orange", "gold"] }
      |       ],
      |			"batter":
      |				[
      |					{ "id": ["a" , "1001", "type", "Regular"] },
      |					{ "id": ["a" , "1002", "type", "Chocolate"] },
      |					{ "id": ["a" , "1003", "type", "Blueberry"] },
      |					{ "id": ["a" , "1004", "type", "Devil's Food"] }
      |				],
      |			"batter2":
      |				[
      |					{ "id": {"a" : "b21001", "type" : "Regular"} },
      |					{ "id": {"a" : "b21002", "type" : "Chocolate"} },
      |					{ "id": {"a" : "b21003", "type" : "Blueberry"} },
      |					{ "id": {"a" : "b21004", "type" : "Devil's Food"} }
      |				],
      |      "batter3":
      |				[
      |					[
      |           {"a" : "a31001", "type" : "Regular"} ,
      |					  {"a" : "a31002", "type" : "Chocolate"} ,
      |					  {"a" : "a31003", "type" : "Blueberry"} ,
      |					  {"a" : "a31004", "type" : "Devil's Food"}
      |         ],
      |         [
      |           {"b" : "b31001", "type" : "Regular"} ,
      |					  {"b" : "", "type" : "Chocolate"} ,
      |					  {"b" : "b31003", "type" : "Blueberry"} ,
      |					  {"b" : "b31004", "type" : "Devil's Food"}
      |         ]
      |				]
      |   },
      |	"topping":
      |		[
      |			[ "id", "5001", "type", "None" ],
      |			[ "id", "5002", "type", "Glazed" ],
      |			[ "id", "5005", "type", "Sugar" ],
      |			[ "id", "5007", "type", "Powdered Sugar" ],
      |			[ "id", "5006", "type", "Chocolate with Sprinkles" ],
      |			[ "id", "5003", "type", "Chocolate" ],
      |			[ "id", "5004", "type", "Maple" ]
      |		],
      | "List" :
      |   [ "id", "5001", "type", "None" ]
      |}
      |""".stripMargin

  /**
   * With the sample, "id" gives "0001". "type" is an empty string and "name" is null, so the
   * filter drops both. "unknown" finds JNothing, which renders as null and is dropped too.
   */
  val rs = Array("id", "type", "name","batters>>batter0>>id","unknown")

  val rule = rs.map(rule => JParserRule(rule))
  val parsed = JsonParser.jParse(rule)(parse(rawJson3))

  parsed.map(m=>println(s"KEY: ${m._1} VS: ${m._2}"))
}
