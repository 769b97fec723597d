/*
 * Exception with a fixed message, reporting that a translation came back empty.
 */
package chat.mural.core

class EmptyMeaningException : Exception("The translation came back empty.")
