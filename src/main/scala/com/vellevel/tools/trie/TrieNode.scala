/*
 * Character trie whose nodes hold arrays of values: put creates or follows one child per key
 * character and appends the value at the last node, while the key "*" stores it on the receiving
 * node itself. takeMatching walks a string down from a node, collecting the filtered values of
 * each char-bearing node it passes, until input ends or no child matches. takeMatchings repeats
 * that walk from every suffix, so matches may start anywhere.
 */
package com.vellevel.tools.trie

import scala.annotation.tailrec
import scala.collection.mutable
import scala.collection.mutable.ListBuffer
import scala.reflect.ClassTag

object TrieNode extends Serializable {

  val anyString = "*"

  def apply(ar: Array[String]): TrieNode[String] = {

    val trie: TrieNode[String] = new TrieNode[String](None)

    ar.foreach(st => {
      trie.put(st, st)
    })

    trie
  }

  /**
   * Filter arguments are the candidate value, whether the walk began at position 0, and whether
   * input characters remain unconsumed at that node.
   */
  type TakeWhen[T] = (T, Boolean, Boolean) => Boolean

}

class TrieNode[T : ClassTag](val char: Option[Char] = None, var value: Option[Array[T]] = None) extends Serializable {

  import TrieNode._

  val nodes: mutable.Map[Char, TrieNode[T]] = new mutable.HashMap[Char, TrieNode[T]]

  def put(key: String, value: T, ignoreCase: Boolean = true): TrieNode[T] = {

    // walks down the key, creating missing nodes, and stores the value at the last one
    @tailrec
    def go(s: String, node: TrieNode[T]): TrieNode[T] = {
      s.headOption match {
        case Some(c) =>
          val char = if (ignoreCase) c.toUpper else c
          // Shared prefixes reuse existing children, so "AB" and "AC" branch only after A.
          val rt = node.nodes.getOrElseUpdate(char, new TrieNode(Some(char)))
          go(s.tail, rt)
        case None =>
          // Repeated keys append rather than overwrite: putting "ab"->1 then "AB"->2 leaves
          // Array(1, 2) on node B when case is ignored.
          node.value = node.value.map(_ :+ value).orElse(Some(Array(value)))
          node
      }
    }

    if (key == anyString) {
      this.value = this.value.map(_ :+ value).orElse(Some(Array(value)))
      this
    }
    else {
      go(key, this)
    }
  }

  override def toString: String = s"TrieNode(char=$char,info=${value.map(_.mkString(":"))})"

  def takeMatching(
                    str: String,
                    ignoreCase: Boolean = true,
                    takeWhen: Option[TakeWhen[T]] = None,
                    fromStart: Boolean = true,
                    verbose:Boolean = false
                  ):Option[List[Array[T]]] = {

    if(verbose) {
      println(s"* this: ${(char, value)} [$str]")
    }

    def go2(s: String, trie: TrieNode[T], ret:ListBuffer[Array[T]]): Option[ListBuffer[Array[T]]] = {

      var s_ = s
      var trie_ = trie
      var done = false

      while(!done) {

        val head = s_.headOption
        val more = head.isDefined

        // The root has no char, so wildcard values stored there are never collected by this walk.
        if(trie_.char.nonEmpty) {
          trie_.value.map(vs => {
            if(verbose) println(s"\t(fromStart, residual, count) = ${(fromStart,more,vs.length,s_)}")
            vs.filter(v => {
              // No filter means every value is kept. With "ab" stored and input "abc", node B sees
              // more = true because "c" remains.
              val take = takeWhen.forall(_(v, fromStart, more))
              if(verbose) println(s"\t\t(take, value) = $take : $v")
              take
            })
          }).filter(_.nonEmpty).foreach(v => ret.append(v))
        }

        head match {
          case Some(h) =>

            val ch = if (ignoreCase) h.toUpper else h
            val next = trie_.nodes.get(ch)
            if (verbose) println(s"\t\tnext = $next ")

            next match {
              case Some(node) =>

                trie_ = node
                s_ = s_.tail
              case None =>
                done = true
            }
          case None =>
            done = true

        }

      }

      // Returning None when nothing was collected lets callers' flatMap drop the empty suffix.
      if(ret.isEmpty) None else Some(ret)
    }

    go2(str, this, new ListBuffer).map(_.toList)
  }

  def takeMatchings(
                     takeWhen: Option[TakeWhen[T]] = None
                     , ignoreCase:Boolean = true
                   )(str: String): Iterator[List[Array[T]]] = {

    // only the first tail is matched from the start
    val tups = str.tails.zip(Iterator.iterate(true)(b => false))

    // Wildcard values come first and only once, and only for non-empty input on a root.
    val any = if(char.isEmpty && str.nonEmpty) value.map(ar1 => Iterator(List(ar1))) else None

    val matches = tups.flatMap{ case (s,fs) =>
      takeMatching(s, ignoreCase = ignoreCase, takeWhen = takeWhen, fromStart = fs)
    }

    any match {
      case Some(ar) => ar ++ matches
      case None => matches
    }

  }

  def takeMatchings2(
                      takeWhen: Option[TakeWhen[T]] = None
                      , ignoreCase:Boolean = true
                    )(str: String): Iterator[T] =
    // Flattens to single values, ordered by start position, then depth.
    takeMatchings(takeWhen,ignoreCase)(str).flatten.flatMap(_.toSeq)


}
