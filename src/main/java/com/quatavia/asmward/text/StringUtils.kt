/*
 * Answers true when part occurs anywhere in text, matching case exactly; an empty part always
 * matches.
 */
package com.quatavia.asmward.text

object StringUtils {
    fun check(text: String, part: String): Boolean = text.contains(part)
}
