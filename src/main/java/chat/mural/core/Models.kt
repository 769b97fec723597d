package chat.mural.core

import java.text.Normalizer

/** Apple epoch: 2001-01-01T00:00:00Z as seconds since Unix epoch. */
const val APPLE_EPOCH_UNIX_SECONDS = 978_307_200.0

/**
 * Seconds since 2001-01-01 UTC; Unix time 978307260 s gives 60.0.
 */
fun nowSeconds(): Double = System.currentTimeMillis() / 1000.0 - APPLE_EPOCH_UNIX_SECONDS

/**
 * NFC-normalize so decomposed and precomposed forms of a string compare equal.
 */
fun String.canonical(): String = Normalizer.normalize(this, Normalizer.Form.NFC)

/** Case-insensitive containment after NFC normalization. */
fun String.containsCanonical(other: String): Boolean =
    canonical().contains(other.canonical(), ignoreCase = true)
