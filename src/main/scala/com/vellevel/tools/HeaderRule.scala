package com.vellevel.tools

import scala.util.matching.Regex

case class HeaderRule(prefix: String, confirm: String)
object HeaderRule{
  import com.vellevel.tools.trie.TrieField._

  /**
   * Escaped because split takes a regex and a bare "+" is a quantifier.
   */
  val Sep = "\\+>"
  val KvRegex: Regex = "([^=]*)=(.+)".r // like a '([^=]*)=(.+)' in '@OBS@dvc@+>@dvc@@OBS@type@+>@type=Server||Network'
  val ORSep = " \\|\\| "

  def apply(hr: HeaderRule): FieldString[HeaderRule] = FieldString[HeaderRule]().put(hr.prefix, hr)

  def mkConfirmRules(confirm_str: String): Array[(String, String)] = {
    // A piece without '=' or with an empty value throws MatchError.
    confirm_str.split(Sep).map{ case KvRegex(k, v) => (k, v) }
  }

  // Sizes must match and every parsed value found must equal one of the OR-separated confirm values, or "*"
  def confirmHeader(confirm: Map[String, String])(parsed: Map[String, String]): Boolean = {
      // Keys absent from parsed add no entry, so an empty result passes forall.
      val ret = for (
        (k, v) <- confirm;
        b <- parsed.get(k)
      ) yield v.split(ORSep).exists(x => x == b || x == "*")
      confirm.size == parsed.size && ret.forall(_ == true)
  }

  def confirmPrefix(raw: String, trie: FieldString[HeaderRule]): Iterable[HeaderRule] = trie.findAll(raw)

}
