/*
 * Paging counters mapped from a response's outputPage field.
 */
package net.torberex.library.api

data class OutputPage(
    val currentPage: Int,
    val currentResult: Int,
    val showCount: Int,
    val totalPage: Int,
    val totalResult: Int
)
