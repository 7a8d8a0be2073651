/*
 * Drives ParserTool.run end to end and checks the JSON answer it returns, decoded into a result
 * flag, a key-to-value map and a message. The run helper serialises five fields into a JSON
 * config, while runJson takes any text, so rejections can also pass input that is not JSON. Each
 * test covers one r_type, and rejections asserts the message expected for each failing stage.
 */
package com.vellevel.tools

import org.json4s.DefaultFormats
import org.json4s.jackson.JsonMethods.parse
import org.json4s.jackson.Serialization.write
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ParserToolTest {
  /**
   * Both write and extract need an implicit Formats, and DefaultFormats covers the plain maps,
   * strings and booleans used here.
   */
  implicit val formats: DefaultFormats.type = DefaultFormats

  /** Runs ParserTool.run on a config and gives back (result, parsed pairs, msg). */
  private def run(confirm: String, prefix: String, raw: String, rType: String, tokenRule: String) = {
    val config = Map("confirm" -> confirm, "prefix" -> prefix, "raw" -> raw, "r_type" -> rType, "tokenRule" -> tokenRule)
    runJson(write(config))
  }

  private def runJson(config: String) = {
    // The parsed list of key/value objects is folded into a Map, so pair order is not checked and
    // a repeated key would keep only its last value.
    val answer = parse(ParserTool.run(config))
    ((answer \ "result").extract[Boolean],
      (answer \ "parsed").extract[List[Map[String, String]]].map(m => m("key") -> m("value")).toMap,
      (answer \ "msg").extract[String])
  }

  /**
   * The expected message counts the pairs, e.g. three pairs give Size : 3.
   */
  private def parsed(pairs: (String, String)*) = (true, pairs.toMap, s"[ Parsed Result ] Size : ${pairs.size}")

  private def failed(msg: String) = (false, Map.empty[String, String], msg)

  private val acmeLog = """{"vendor":"acme","type":"logout","user":{"name":"bob"}}"""

  @Test def json(): Unit = {
    // The prefix text reads *"\"vendor\""*, so the raw must contain vendor in quotes; the
    // tab-separated tokenRule gives two paths; type is logout, which the || alternative accepts.
    assertEquals(parsed("vendor" -> "acme", "user>>name" -> "bob"),
      run("vendor=acme+>type=login || logout", "*\"\\\"vendor\\\"\"*", acmeLog, "json", "vendor\tuser>>name"))
    // An element that lacks the key doesn't hide the values of the others.
    assertEquals(parsed("a[*]>>x" -> "1"), run("vendor=acme", "*", """{"vendor":"acme","a":[{"y":2},{"x":1}]}""", "json", "a[*]>>x"))
  }

  @Test def xml(): Unit =
    assertEquals(parsed("root>>user" -> "bob", "root>>user:\"id\"" -> "7"),
      run("root>>type=login", "\"<root\"*", "<root><type>login</type><user id=\"7\">bob</user></root>", "xml",
        "root>>user\troot>>user:\"id\""))

  @Test def cef(): Unit =
    // Keys 1 and 5 pick pipe fields counted from CEF:0 as 0, while src and dst are read by name
    // from the extension.
    assertEquals(parsed("1" -> "Acme", "5" -> "blocked", "src" -> "1.2.3.4", "dst" -> "5.6.7.8"),
      run("CEF:0", "*\"CEF:\"*", "<134>Jan 1 host CEF:0|Acme|FW|1.0|100|blocked|5|src=1.2.3.4 dst=5.6.7.8", "cef",
        "1\t5\tsrc\tdst"))

  @Test def reg(): Unit =
    // Group numbers from 1 become the keys.
    assertEquals(parsed("1" -> "bob", "2" -> "10.0.0.1"),
      run("user", "\"user\"*", "user bob from 10.0.0.1", "reg", "user (\\w+) from (\\S+)"))

  @Test def sep(): Unit =
    // Fields are keyed by position from 0.
    assertEquals(parsed("0" -> "a", "1" -> "b", "2" -> "c"), run("a", "*\"a,\"*", "a,b,c", "sep", ","))

  @Test def regSep(): Unit =
    assertEquals(parsed("0" -> "a1", "1" -> "b2", "2" -> "c3"), run("a", "*", "a1 b2 c3", "regSep", "(\\w+)\\s?"))

  @Test def regKey(): Unit =
    // The first alternative needs a trailing space, so the last pair, dst, is taken from group 3.
    assertEquals(parsed("src" -> "1.2.3.4", "dst" -> "5.6.7.8"),
      run("src", "*", "src=1.2.3.4 dst=5.6.7.8", "regKey", "(\\w+)=(?:(\\S+)\\s|(\\S+))"))

  @Test def key(): Unit =
    assertEquals(parsed("a" -> "1", "b" -> "2"), run("a", "*", "a=1&b=2", "key", "=\tx\t&"))

  @Test def rejections(): Unit = {
    assertEquals(failed("[Check Input Values] Getting Config Fail"), runJson("not json"))
    assertEquals(failed("[Check Header Prefix] Validating Prefix Fail"), run("a", "\"b,\"*", "a,b,c", "sep", ","))
    assertEquals(failed("[Check Header Rule] Confirming Header Rule Fail"), run("z", "*", "a,b,c", "sep", ","))
    // type is logout, but +> makes type=login a further condition that must hold.
    assertEquals(failed("[Check Header Rule] Confirming Header Rule Fail"),
      run("vendor=acme+>type=login", "*", acmeLog, "json", "vendor"))
    // Truncated JSON passes the config and prefix checks but fails at the header rule.
    assertEquals(failed("[Check Header Rule] Confirming Header Rule Fail"),
      run("vendor=acme", "*", """{"vendor":"acme",""", "json", "vendor"))
    // (x) matches nothing in a,b,c.
    assertEquals(failed("[Check Tokenize Rule] Tokenizing Fail"), run("a", "*", "a,b,c", "reg", "(x)"))
  }
}
