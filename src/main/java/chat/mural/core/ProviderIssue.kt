package chat.mural.core

/** Why the personal key's provider refused a talk, as settings names it. */
enum class ProviderIssue { KEY, QUOTA, CREDIT, SPEND, USAGE, OTHER }
