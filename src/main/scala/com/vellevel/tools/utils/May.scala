package com.vellevel.tools.utils

import scala.util.control.NonFatal

/**
 * Evaluates an expression and turns a failure, or a null, into None after a warning on standard
 * error, so that standard output carries only results.
 */
object May {

  private def warn(msg: String): Unit = System.err.println(s"[WARN] $msg")

  def warn2[T](expr: => T)(msg: => String): Option[T] =
    try Some(expr) catch { case NonFatal(e) => warn(s"$msg ($e)"); None }

  def warn2[T](expr: => T, msg: String): Option[T] = warn2(expr)(msg)

  def maybeWarn[T](expr: => T): Option[T] = warn2(expr)("Evaluation failed")

  def maybeNull[T](expr: => T)(msg: => String): Option[T] =
    Option(expr).orElse { warn(msg); None }
}
