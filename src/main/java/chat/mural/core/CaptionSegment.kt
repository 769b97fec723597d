package chat.mural.core

/** A piece of caption text; [lookup] is the form to look up, or null where there is no word. */
data class CaptionSegment(val text: String, val lookup: String?)
