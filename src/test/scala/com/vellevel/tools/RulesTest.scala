/*
 * Tests HeaderRule and the JSON and XML path rules directly, without ParserTool.run. prefixFinds
 * wraps one prefix string in a HeaderRule and counts any non-empty confirmPrefix result as a
 * match. The cases fix the pattern meaning: quoted literals match regardless of case, a side is
 * open only where * stands, and ||, && and ! combine patterns, while missing paths give empty
 * strings.
 */
package com.vellevel.tools

import com.vellevel.tools.tokenizer.{JParserRule, JsonParser, XMLParser, XMLParserRule}
import org.json4s.jackson.JsonMethods.parse
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.xml.XML

class RulesTest {

  /** Whether the prefix pattern finds raw, as ParserTool.validateHeaderPrefix asks. */
  private def prefixFinds(prefix: String, raw: String) =
    HeaderRule.confirmPrefix(raw, HeaderRule(HeaderRule(prefix, ""))).nonEmpty

  @Test def prefixPatterns(): Unit = {
    // Case is ignored, yet the literal must span the whole string, as the abcd case shows.
    assertTrue(prefixFinds("\"abc\"", "aBc"))
    assertFalse(prefixFinds("\"abc\"", "abcd"))
    assertTrue(prefixFinds("\"ab\"*", "abc"))
    assertFalse(prefixFinds("\"ab\"*", "zabc"))
    assertTrue(prefixFinds("*\"bc\"", "abc"))
    assertFalse(prefixFinds("*\"bc\"", "abcd"))
    assertTrue(prefixFinds("*\"b\"*", "abc"))
    assertFalse(prefixFinds("*\"b\"*", "xyz"))
    assertTrue(prefixFinds("*", "xyz"))
    assertTrue(prefixFinds("\"x\" || \"abc\"", "abc"))
    assertTrue(prefixFinds("\"a\"* && *\"c\"", "abc"))
    assertFalse(prefixFinds("\"a\"* && *\"c\"", "abd"))
    // The ! negates the next pattern, so any b after the leading a rejects.
    assertTrue(prefixFinds("\"a\"* && !*\"b\"*", "acc"))
    assertFalse(prefixFinds("\"a\"* && !*\"b\"*", "abc"))
    // Inside the quotes \" stands for a literal quote, so id must appear quoted.
    assertTrue(prefixFinds("*\"\\\"id\\\"\"*", "{\"id\":1}"))
    assertFalse(prefixFinds("*\"\\\"id\\\"\"*", "{id:1}"))
  }

  @Test def confirmHeader(): Unit = {
    // The +> joins conditions on different keys, and || lists accepted values for one key.
    val rules = HeaderRule.mkConfirmRules("vendor=acme+>type=login || logout").toMap
    assertTrue(HeaderRule.confirmHeader(rules)(Map("vendor" -> "acme", "type" -> "logout")))
    assertFalse(HeaderRule.confirmHeader(rules)(Map("vendor" -> "acme", "type" -> "other")))
    // A key absent from the header fails the rule.
    assertFalse(HeaderRule.confirmHeader(rules)(Map("vendor" -> "acme")))
    // A value of * accepts anything.
    assertTrue(HeaderRule.confirmHeader(Map("vendor" -> "*"))(Map("vendor" -> "any")))
  }

  @Test def jsonRules(): Unit = {
    val json = parse(
      """{"id":"0001","name":null,"user":{"name":"bob"},"batter":[{"id":1},{"id":2}],
        |"topping":[["5001","None"],["5002","Glazed"]],"list":["a","b"]}""".stripMargin)
    val rules = Array("id", "user>>name", "batter[*]>>id", "batter[1]>>id", "topping[1]", "topping[*]>>[1]",
      "list(\"#\")", "name", "unknown")
    // A null value and an unknown path both give an empty string, batter[1] counts from 0, and
    // ("#") joins every list item with #.
    assertEquals(Map("id" -> "0001", "user>>name" -> "bob", "batter[*]>>id" -> "1", "batter[1]>>id" -> "2",
      "topping[1]" -> "5002", "topping[*]>>[1]" -> "5002", "list(\"#\")" -> "a#b", "name" -> "", "unknown" -> ""),
      JsonParser.jParse(rules.map(JParserRule(_)))(json))
  }

  @Test def xmlRules(): Unit = {
    val xml = XML.loadString("""<root><user id="7">bob</user><user id="8">ann</user></root>""")
    // An index past the last user gives an empty string, :"id" reads the attribute, and a bare
    // path takes the first match.
    val rules = Array("root>>user", "root>>user:\"id\"", "root>>user(\"#\")", "root>>user[1]", "root>>user[5]")
    assertEquals(Map("root>>user" -> "bob", "root>>user:\"id\"" -> "7", "root>>user(\"#\")" -> "bob#ann",
      "root>>user[1]" -> "ann", "root>>user[5]" -> ""),
      XMLParser.xParse(rules.map(XMLParserRule(_)))(xml))
  }
}
