/*
 * Matches an event field against rule patterns held in a trie. A pattern text is split on ` || `
 * into alternatives, and each alternative is split on ` && ` into terms, each of which can be
 * negated by a leading `!`. PatString parses each term into an unescaped quoted string plus flags
 * that anchor it to the field's start and/or end, and the term is stored in the trie under that
 * string. A lookup keeps only the trie matches that takeIf accepts. foldResult then returns a rule
 * when every term of one of its alternatives was matched, or was not matched if the term is
 * negated.
 */
package com.vellevel.tools.trie

import com.vellevel.tools.utils.StringUtil

case class PatternString[T](pat: PatString, all: Array[(PatString, Boolean)], rule: T) {
}

case class PatString(str: String, hash: Int, fromStart: Boolean, endWith: Boolean) {
}

object TrieField {

    object Pat {
        // Regexes for: exact, *item, item*, *item*, item*item, and a lone mark
        def makeRegex(item: String, mark: String) = {
            (("^" + item + "$").r,
              ("^" + mark + item + "$").r,
              ("^" + item + mark + "$").r,
              ("^" + mark + item + mark + "$").r,
              ("^" + item + mark + item + "$").r,
              ("^" + mark + "$").r)
        }
    }

    // A leading `not` char negates the term; a lone `not` char is dropped
    def ANDs(str: String, not: Char): Array[(String, Boolean)] = str.split("\\s+\\&\\&\\s+").map(_.trim)
      .flatMap(s => s.headOption match {
          case h if h.contains(not) => if (s.isDefinedAt(1)) Some(s.drop(1), false) else None
          case _ => Some(s, true)
      })

    def ORs(str: String): Array[String] = str.split("\\s+\\|\\|\\s+").map(_.trim)

    case class FieldString[T](trie: TrieNode[PatternString[T]]) {
        def confirm(eventField: String): Boolean = {
            findAll(eventField).nonEmpty
        }

        def findAll(eventField: String): Iterable[T] = {
            // takeIf is handed to the trie search as the filter applied to each candidate pattern.
            val matches = trie.takeMatchings2(Some(PatternString.takeIf[T] _))(eventField)
            PatternString.foldResult(matches.toArray)
        }

        def put(str: String, rule: T) = {
            val patterns = TrieField.ORs(str).map(PatternString[T](_, rule))
            // Every term of every alternative is inserted under its own string, so one alternative
            // fills several trie entries that share a rule; returning this allows chaining.
            patterns.map(_.map(p => trie.put(p.pat.str, p)))
            this
        }

    }

    object FieldString {
        def apply[T]() = {
            new FieldString[T](new TrieNode[PatternString[T]]())
        }
    }

}

object PatternString {
    val strNot = '!'

    def takeIf[T](node: PatternString[T], fromStart: Boolean, more: Boolean): Boolean = {
        PatString.takeIf(node.pat, fromStart, more)
    }

    def apply[T](str: String, rule: T) = {
        val pts = TrieField.ANDs(str, strNot).map(t => {
            (PatString.apply(t._1), t._2)
        })
        pts.map(t => {
            // All terms of one alternative share the same pts array, which foldResult uses as the
            // group key.
            new PatternString(t._1, pts, rule)
        })
    }

    def existsIn[T](ar: Array[PatternString[T]])(pat: PatString, exist: Boolean): Boolean = {
        (ar.exists(_.pat.hash == pat.hash) == exist)
    }

    // Keeps the rules whose every AND term is present (or absent, when negated) among the matches
    def foldResult[T](matched: Array[PatternString[T]]): Iterable[T] = {
        // Arrays compare by identity on the JVM, so this groups the matched terms by the
        // alternative they came from. Example: for `"a" && !"b"` with only a matched, a exists ==
        // true and b exists == false, so the rule is kept. An alternative made only of negated
        // terms never forms a group and so never matches.
        matched.groupBy(_.all).filter {
            case (all, ps) =>
                all.forall { case (all_pat, exist) => existsIn(ps)(all_pat, exist) }
        }.flatMap(_._2.headOption.map(_.rule))
    }
}

object PatString {

    def apply(str: String): PatString = {
        val anyString = "*"
        // `"ab"` must equal the field, `*"ab"` must end it, `"ab"*` must start it, `*"ab"*` may
        // appear anywhere, and a lone `*` becomes the term `*` anchored at both ends.
        val (term, fromStart, endWith) = str match {
            case exact(st) => (StringUtil.unescapeString(st), true, true)
            case start(st) => (StringUtil.unescapeString(st), true, false)
            case end(st) => (StringUtil.unescapeString(st), false, true)
            case slice(st) => (StringUtil.unescapeString(st), false, false)
            case any() => (anyString, true, true)
            case _ => throw new Exception(syntax + str)
        }
        new PatString(term, term.hashCode(), fromStart, endWith)
    }

    private val string = "\\s*\\\"(.*)\\\"\\s*"
    private val mark = "\\*"

    /**
     * Rejects the match only when the pattern needs the start and fromStart is false, or needs the
     * end and more is true.
     */
    def takeIf(pat: PatString, fromStart: Boolean, more: Boolean): Boolean = {
        (!pat.fromStart || fromStart) && (!pat.endWith || !more)
    }

    /**
     * The regex with `*` before the string binds to end and the one with `*` after it binds to
     * start, because the star marks the open side.
     */
    private val (exact, end, start, slice, any) = {
        val (no, pre, post, both, between, any) = TrieField.Pat.makeRegex(string, mark)
        (no, pre, post, both, any)
    }
    private val syntax = "Check syntax: Pattern Should start_with *\" or \" and end_with \" or \"* =>"
}
