/*
 * Extracts strings from an XML document by path rules: each rule string is parsed into an
 * Instruction tree, the document is flattened into a map from '>>'-joined element paths to each
 * element's trimmed text and attributes, and each instruction is evaluated against that map.
 * xParse returns one string per rule, keyed by the rule text: the first non-empty result, or ""
 * when there is none. XmlTest runs sample rules on an inline document and prints them.
 */
package com.vellevel.tools.tokenizer

import scala.xml.{Elem, Group, Node, SpecialNode, XML}
import scala.collection.mutable.ListBuffer

case class  XMLParserRule(key : String, rule : XMLParser.Instruction)
object XMLParserRule {
  import XMLParser._

  /**
   * make tries these from most to least specific, since TAKE accepts any non-blank token and would
   * otherwise swallow name[1] or "at".
   */
  private val TAKES = "(\\S+)\\(\"(\\S+)\"\\)".r
  private val TAKEN = "(\\S+)\\[(\\d+)]".r
  private val TAKEA = "\"(\\S+)\"".r
  private val TAKE  = "(\\S+)".r

  /**
   * One ':'-part is parsed as a leaf; two parts make the first an outer step whose inner
   * instruction is the second part parsed as a leaf; any other count gives Get. For example,
   * name[1]:"type" becomes TakeN(name, 1, TakeA(type)), while a lone name[0] gets Get inside
   * because go on the empty tail yields Get.
   */
  private def go (rs : Array[String]) : XMLParser.Instruction = {
    def make(h : String , isLeaf : Boolean = false) : XMLParser.Instruction = h match {
      case TAKEN(k,n) =>
        TakeN(k, n.toInt, go(rs.tail))

      case TAKES(k,s) =>
        Takes(k,s)

      case TAKEA(k) =>
        TakeA(k)

      // A plain key with a second part becomes TakeO, so that part is applied to the key's nodes.
      case TAKE(k) =>
        if (isLeaf) Take(k) else TakeO(k ,go(rs.tail))

      // Tokens matching nothing, such as the empty string from an empty rule, become Get, which
      // getValue turns into an empty list at top level.
      case _ =>
        Get
    }

    rs.length match {
      case 1 => make(rs.head, true)
      case 2 => make(rs.head)
      case _ => Get
    }
  }

  def apply(rule : String): XMLParserRule = {
    val r = go(rule.split(":"))
    XMLParserRule(rule, r)
  }
}

object XMLParser {
  sealed trait Instruction
  case object   Get extends Instruction                                   // node value
  case class    Take(key : String) extends Instruction                    // node values for the key
  case class    TakeA(key : String) extends Instruction                   // value of the attribute named by the key
  case class    Takes(key : String, sep : String) extends Instruction     // get nodes value only for the key and seperate them with sep
  case class    TakeN(key : String,n : Int,i : Instruction) extends Instruction   // n-th node for the key, then apply i
  case class    TakeO(key : String, i : Instruction) extends Instruction          // nodes for the key, then apply i

  /**
   * Pairs an element path with the element's own text and its attribute map.
   */
  type XmlValue = (String,(String,Map[String,String]))

  private def getAttr(k : String, x : XmlValue) : Option[String] = x._2._2.get(k)

  private def getEdge(x : XmlValue) : String = x._2._1
  private def getEdges(xs : List[XmlValue],sep : String = ":") : String = xs.map(_._2._1).mkString(sep)

  private def getValue(inst : Instruction, xm : Map[String,List[XmlValue]]) : List[String] = {
    // sub works on nodes already selected by the outer key; Take here keeps only entries whose
    // path equals its own key.
    def sub(i : Instruction)(x : List[XmlValue]) : List[String] = i match {
      case Get =>
        x.map(getEdge)

      case TakeA(k) =>
        x.flatMap(getAttr(k, _))

      case Take(k) =>
        x.filter(_._1 == k).map(getEdge)

      case _ =>
        List.empty[String]
    }

    inst match {
      case Take(k) =>
        xm.getOrElse(k,List.empty).map(getEdge)

      case Takes(k,s) =>
        // Always yields one string, empty when the key is absent; name("#") gives Belgian
        // Waffles#Strawberry Waffles.
        List(getEdges(xm.getOrElse(k,List.empty),sep = s))

      case TakeO(k,i) =>
        xm.get(k).map(sub(i)).getOrElse(List.empty)

      case TakeN(k,n,i) =>
        // The index is zero-based in document order; lift makes an out-of-range index such as
        // food[9] give an empty list instead of throwing.
        xm.get(k).flatMap(_.lift(n).map(s => sub(i)(List(s)))).getOrElse(List.empty)

      case _ =>
        List.empty[String]
    }
  }

  /**
   * Walks the tree one depth level at a time. Elements sharing a path lie at the same depth, and
   * each level keeps document order, so each list in the result is in document order.
   */
  private def xml2Map(xml : Elem) : Map[String,List[XmlValue]] = {
    val buf = ListBuffer[XmlValue]()

    def go(nodes : (Seq[(Node,String)])) : Unit = {
      def get(np : (Node,String)) : Option[Seq[(Node,String)]] = np match {
        // Non-element nodes that reach the queue, such as comments, are logged and dropped.
        case (s : SpecialNode, pre) =>
          println("Oops... i don't want this.. " + s.isAtom + " " + pre + " " + s.toString().trim) ;
          None

        case (s : Group,pre) =>
          println("Oops... i don't want this.. " + s.isAtom + " " + pre + " " + s.toString().trim) ;
          None

        case (n : Elem,pre) =>
          val p = pre + n.label
          // Atom children form the element's value, trimmed and concatenated, so indentation-only
          // text gives "". The rest are queued with the path plus '>>'.
          val g = n.child.groupBy(_.isAtom)
          val v = g.getOrElse(true,Seq.empty[Node]).map(_.toString().trim).mkString("")
          buf.append( (p,(v,n.attributes.asAttrMap) ) )

          g.get(false).map(_.map((_,p+ ">>") ) )
      }

      // Recursion stops once a level yields no child nodes.
      val ns = nodes.flatMap (np =>  get (np) ).flatten
      if (ns.nonEmpty) {
        go(ns)
      }
    }

    go(Seq( (xml,"") ))
    buf.toList.groupBy(_._1)
  }

  def xParse(rules : Array[XMLParserRule])(xml : Elem) : Map[String,String] = {
    val takeHead : Boolean = true
    rules.map{xp =>
      // The map is rebuilt for each rule. Empty strings are dropped so a container's blank text
      // never becomes the answer.
      val (k,v) = (xp.key,getValue(xp.rule, xml2Map(xml)).filter(_.nonEmpty))
      val ret = if (takeHead) {
        v.headOption.getOrElse("")
      } else {
        v.mkString(" ")
      }

      (k -> ret)
    }.toMap
  }
}

object XmlTest extends App {

val xmlStr = """
      |<breakfast_menu>
      |    <test>
      |       <ar at="x">kkk</ar>
      |    </test>
      |    <food cat="a">
      |        <name type="wf">Belgian Waffles</name>
      |        <price>$5.95</price>
      |        <description>Two of our famous</description>
      |        <calories>650</calories>
      |    </food>
      |    <food cat="b">
      |        <name>Strawberry Waffles</name>
      |        <price>$7.95</price>
      |        <description>Light Belgian</description>
      |        <calories>900</calories>
      |    </food>
      |        <person gender="female">
      |        <firstname>Anna</firstname>
      |        <lastname>Smith</lastname>
      |    </person>
      |    <bookstore>
      |        <book category="children" cat2="comic">
      |            <title>Harry Potter</title>
      |            <author>J K. Rowling</author>
      |            <year>2005</year>
      |            <price>29.99</price>
      |            <codes>
      |                <code>33</code>
      |                <code>22</code>
      |                <code>10</code>
      |            </codes>
      |        </book>
      |        <book category="web" cat2="novel" cat3="history">
      |            <title size="large">Learning XML</title>
      |            <author>Erik T. Ray</author>
      |            <year>2003</year>
      |            <price>39.95</price>
      |            <codes>
      |                <code>3</code>
      |                <code>2</code>
      |                <code>1</code>
      |            </codes>
      |        </book>
      |    </bookstore>
      |</breakfast_menu>""".stripMargin

  // Against the document above these give kkk, x, Belgian Waffles, Belgian Waffles#Strawberry
  // Waffles, Belgian Waffles, then "" (no type attribute on the second name), "" (no tenth food)
  // and "" for the empty rule.
  val rs = Array(
    "breakfast_menu>>test>>ar",
    "breakfast_menu>>test>>ar:\"at\"",
    "breakfast_menu>>food>>name",
    "breakfast_menu>>food>>name(\"#\")",
    "breakfast_menu>>food>>name[0]",
    "breakfast_menu>>food>>name[1]:\"type\"",
    "breakfast_menu>>food[9]:\"cat\"",
    ""
  )
  
  val xps = rs.map(XMLParserRule(_))
  
  val eml = XML.loadString(xmlStr)
  
  val res = XMLParser.xParse(xps)(eml)
  
  // Output follows the map's order, not the rule order.
  res map(k => println("Key:" + k._1 + "   V:" + k._2))
  
}
