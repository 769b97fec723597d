package chat.mural.core

/** Thrown when a caption is too long to translate in one request. */
class MeaningInputLimitException :
    Exception("This caption is too long to translate in one request.")
