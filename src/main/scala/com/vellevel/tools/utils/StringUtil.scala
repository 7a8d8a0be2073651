package com.vellevel.tools.utils

object StringUtil {

  /**
   * Resolves backslash escapes as a Scala string literal does, e.g. \" gives ".
   */
  def unescapeString(s: String): String = StringContext.processEscapes(s)
}
