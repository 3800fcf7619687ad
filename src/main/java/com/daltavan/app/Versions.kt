package com.daltavan.app

/** Dotted-version comparison for the in-app updater. */
object Versions {
    private fun key(version: String): List<Int> = version.trim()
        .split('.', '-')
        .filter { it.isNotEmpty() }
        .map { it.toIntOrNull() ?: -1 }

    /** Compares dot- or dash-separated parts as numbers — `1.0.9999` < `1.0.10000`.
     *  A non-numeric part counts as -1, a missing one as 0. */
    fun newer(candidate: String?, current: String?): Boolean {
        if (candidate.isNullOrBlank() || current.isNullOrBlank()) return false
        val a = key(candidate)
        val b = key(current)
        val n = maxOf(a.size, b.size)
        for (i in 0 until n) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        return false
    }
}
