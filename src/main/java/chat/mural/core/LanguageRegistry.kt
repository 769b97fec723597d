/*
 * Holds the fixed set of language modules the app can offer and resolves one of them from a short
 * id. Each module bundles display names, a locale tag, a greeting, free-text instructions on
 * pronunciation, spelling and word citation forms, six proficiency descriptions, a placeholder, an
 * offline reply and a map of conversation themes keyed by theme id. The list is built when the
 * object is first used and never changes afterwards. Callers either read `all` to show every
 * option or call `get` with an id, falling back to `defaultID` when they have none.
 */
package chat.mural.core

/**
 * A Kotlin `object`, so there is one shared instance that is created on first access. Every lookup
 * reads the same `all` list, and no member here writes to it or changes it.
 */
object LanguageRegistry {
    /**
     * The same string as the id of the first entry in `all`, so `LanguageRegistry[defaultID]`
     * returns the Norwegian module rather than null. If this value or that entry's id is changed
     * without the other, the default lookup returns null.
     */
    const val defaultID = "nb"

    /**
     * Contains thirteen modules in this order: nb, es, en, fr, de, it, pt, zh, sr, el, tl, ja, ko.
     * Every id appears only once, which `get` relies on, and the order is the order callers see
     * when they go through the list. Each `proficiencyDescriptions` list has exactly six entries.
     * In every `themeOverrides` map, the key matches the first argument of its
     * `ConversationTheme`. The maps differ in size: en has three themes, sr has twenty-four, and
     * the rest have five; nb is the only one of those with no "coffee" theme. The
     * `requiredProficiencyLevel` values used here range from 0 to 3. The `locale` values are BCP
     * 47 style tags, such as "en" with no region and "sr-Latn-RS" with a script subtag, which
     * matches the sr instructions to write only in Latin script.
     */
    val all: List<LanguageModule> = listOf(
        LanguageModule(
            id = "nb",
            nativeName = "Norwegian",
            endonym = "Norsk",
            variantName = "Bokmål",
            locale = "nb-NO",
            initialMessage = "Hei!",
            greetingWord = "hei",
            pronunciationInstruction =
                "Use natural Eastern Norwegian pronunciation. Accept other Norwegian " +
                    "dialects without treating dialect differences as errors.",
            spellingInstruction = "Use Norwegian Bokmål spelling and wording.",
            messageIdentityInstruction =
                "Give nouns with their singular grammatical article and verbs in the infinitive, " +
                    "for example en tur and å gå. Accept valid gender variants.",
            proficiencyDescriptions = listOf(
                "Greetings, introductions and short everyday chunks.",
                "Simple questions, noun gender and present-tense everyday exchanges.",
                "Connected stories, past tense, word order and familiar situations.",
                "Reasons and opinions, subordinate clauses and natural connectors.",
                "Nuanced discussion, idiomatic phrasing and register.",
                "Flexible advanced conversation with precise, natural Norwegian."
            ),
            insightPlaceholder = "Design, space, life in Norway…",
            offlineVocabularyMessage =
                "Jeg klarte ikke å sjekke det akkurat nå. Vi kan snakke om temaet generelt, " +
                    "hvis du vil.",
            themeOverrides = mapOf(
                "groceries" to ConversationTheme(
                    "groceries",
                    "At the market",
                    "Find the good tomatoes",
                    "basket",
                    "Everyday",
                    "Help the learner shop at a Norwegian food market. Practise quantities and questions.",
                    requiredProficiencyLevel = 2
                ),
                "travel" to ConversationTheme(
                    "travel",
                    "Next stop",
                    "A ticket to somewhere",
                    "tram",
                    "Everyday",
                    "Plan a train trip in Norway. Discuss routes and tickets without inventing current schedules.",
                    requiredProficiencyLevel = 1
                ),
                "weather" to ConversationTheme(
                    "weather",
                    "Rain again?",
                    "A very Norwegian chat",
                    "cloud.rain",
                    "Local life",
                    "Talk about weather, clothing and outdoor plans in Norway. Verify current forecasts before claiming them.",
                    requiredProficiencyLevel = 1
                ),
                "cabin" to ConversationTheme(
                    "cabin",
                    "Cabin weekend",
                    "A quieter kind of day",
                    "mountain.2",
                    "Local life",
                    "Plan a hytte weekend: travel, food, walks and relaxing together.",
                    requiredProficiencyLevel = 2
                ),
                "traditions" to ConversationTheme(
                    "traditions",
                    "Life in Norway",
                    "Small customs, big stories",
                    "flag",
                    "Local life",
                    "Explore Norwegian everyday customs with nuance. Avoid treating all Norwegians as alike.",
                    requiredProficiencyLevel = 2
                )
            )
        ),
        LanguageModule(
            id = "es",
            nativeName = "Spanish",
            endonym = "Español",
            variantName = "Spain",
            locale = "es-ES",
            initialMessage = "¡Hola!",
            greetingWord = "hola",
            pronunciationInstruction =
                "Use clear Spanish from Spain, with a natural distinction between s and " +
                    "z/soft c, tú for friendly singular address and vosotros for informal plural " +
                    "address. Accept seseo, ustedes, voseo and other valid regional forms without " +
                    "marking them wrong. Do not imitate a regional caricature.",
            spellingInstruction =
                "Use standard Spanish spelling, accents and opening question and exclamation marks.",
            messageIdentityInstruction =
                "Give nouns with their singular grammatical article and verbs in the infinitive, " +
                    "for example la casa and hablar. Keep reflexive verbs such as llamarse " +
                    "distinct. Preserve accents and ñ.",
            proficiencyDescriptions = listOf(
                "Greetings, introductions and short useful chunks such as me llamo and quiero.",
                "Everyday questions, gender and number agreement, present tense and useful ser/estar contrasts.",
                "Connected stories, past events, object pronouns and familiar situations.",
                "Reasons and opinions, contrasts between past tenses and common subjunctive contexts.",
                "Nuance, hypothetical situations, register and regional variation.",
                "Flexible advanced discussion with precise, idiomatic Spanish."
            ),
            insightPlaceholder = "Food, travel, music, life in Spain…",
            offlineVocabularyMessage =
                "No he podido comprobarlo ahora mismo. Si quieres, podemos hablar del tema en general.",
            themeOverrides = mapOf(
                "coffee" to ConversationTheme(
                    "coffee",
                    "Un café",
                    "Something warm, please",
                    "cup.and.saucer",
                    "Everyday",
                    "Meet in a neighbourhood café in Spain. Order a drink and chat. Ask about the learner's interests.",
                    requiredProficiencyLevel = 0
                ),
                "groceries" to ConversationTheme(
                    "groceries",
                    "En el mercado",
                    "A little of everything",
                    "basket",
                    "Everyday",
                    "Visit a local market in a Spanish-speaking community. Practise quantities, prices and polite questions. Respect regional food vocabulary.",
                    requiredProficiencyLevel = 2
                ),
                "travel" to ConversationTheme(
                    "travel",
                    "Next stop",
                    "A ticket to somewhere",
                    "tram",
                    "Everyday",
                    "Plan a trip in Spain. Discuss transport and tickets without inventing current schedules.",
                    requiredProficiencyLevel = 1
                ),
                "cabin" to ConversationTheme(
                    "cabin",
                    "A weekend away",
                    "Somewhere in the sunshine",
                    "mountain.2",
                    "Local life",
                    "Plan an imagined weekend in a Spanish-speaking place. Choose a city, coast or countryside together and discuss practical plans.",
                    requiredProficiencyLevel = 2
                ),
                "traditions" to ConversationTheme(
                    "traditions",
                    "La sobremesa",
                    "Let the conversation linger",
                    "fork.knife",
                    "Local life",
                    "Talk after a shared meal about daily routines, family and local customs. Compare experiences without treating Spanish-speaking cultures as uniform.",
                    requiredProficiencyLevel = 2
                )
            )
        ),
        LanguageModule(
            id = "en",
            nativeName = "English",
            endonym = "English",
            variantName = "International",
            locale = "en",
            initialMessage = "Hi!",
            greetingWord = "hi",
            pronunciationInstruction =
                "Use clear, broadly intelligible English with a consistent, natural " +
                    "pronunciation. Accept valid regional accents, vocabulary and grammar, " +
                    "including British and American forms. Do not treat an accent difference " +
                    "as an error or require imitation of a native accent. Correct pronunciation " +
                    "only when meaning is unclear and the audio supports the correction.",
            spellingInstruction =
                "Use standard English spelling and punctuation. Keep one spelling convention within " +
                    "your own reply, but accept valid regional spelling and usage from the learner.",
            messageIdentityInstruction =
                "Give countable nouns in the singular and verbs in the base form, for example a " +
                    "journey and go. Keep meaningful phrasal verbs such as look after together. " +
                    "Use a short, plain English definition as the stable sense rather than " +
                    "repeating the word itself.",
            proficiencyDescriptions = listOf(
                "Greetings, introductions and useful everyday chunks such as I'd like and my name is.",
                "Everyday questions, present forms, articles and common countable and uncountable nouns.",
                "Connected stories, past events, future plans and familiar situations.",
                "Reasons and opinions, present perfect in context, conditionals and natural linking phrases.",
                "Nuance, idiomatic expressions, reported speech and appropriate register.",
                "Flexible advanced discussion with precise language, implication and tact."
            ),
            insightPlaceholder = "Travel, films, work, everyday life…",
            offlineVocabularyMessage =
                "I couldn't check that just now. We can talk about the topic more generally, if you like.",
            themeOverrides = mapOf(
                "coffee" to ConversationTheme(
                    "coffee",
                    "A coffee?",
                    "Something warm, please",
                    "cup.and.saucer",
                    "Everyday",
                    "Meet in a neighbourhood café. Order a drink and chat in English. Follow the learner's interests and accept regional vocabulary.",
                    requiredProficiencyLevel = 0
                ),
                "travel" to ConversationTheme(
                    "travel",
                    "Next stop",
                    "A ticket to somewhere",
                    "tram",
                    "Everyday",
                    "Plan a trip using English. Let the learner choose the destination. Discuss transport and tickets without inventing current schedules.",
                    requiredProficiencyLevel = 1
                ),
                "traditions" to ConversationTheme(
                    "traditions",
                    "Everyday customs",
                    "Small customs, big stories",
                    "flag",
                    "Local life",
                    "Compare everyday customs from places the learner knows. English is used across many cultures; avoid presenting one country's habits as universal.",
                    requiredProficiencyLevel = 2
                )
            )
        ),
        LanguageModule(
            id = "fr",
            nativeName = "French",
            endonym = "Français",
            variantName = "France",
            locale = "fr-FR",
            initialMessage = "Salut !",
            greetingWord = "salut",
            pronunciationInstruction =
                "Use clear, natural metropolitan French pronunciation. Use tu in a friendly " +
                    "conversation and vous when the situation calls for formality or plural address. " +
                    "Accept valid regional accents, vocabulary and grammar from across the French-speaking " +
                    "world. Do not treat regional variation, informal omission of ne or a non-native " +
                    "accent alone as an error. Do not imitate a regional caricature.",
            spellingInstruction =
                "Use standard French spelling, accents, apostrophes and punctuation. Preserve " +
                    "accents on capital letters. Match the register to the situation and accept valid " +
                    "regional usage from the learner.",
            messageIdentityInstruction =
                "Give nouns with a singular article that makes gender clear where possible and " +
                    "verbs in the infinitive, for example une maison, un ami and parler. Keep " +
                    "pronominal verbs such as se souvenir distinct. Preserve accents and meaningful elisions.",
            proficiencyDescriptions = listOf(
                "Greetings, introductions and useful everyday chunks such as je m'appelle and je voudrais.",
                "Everyday questions, grammatical gender, present tense and common negation in conversation.",
                "Connected stories, passé composé and imparfait in context, future plans and familiar situations.",
                "Reasons and opinions, object pronouns, conditional requests and common subjunctive contexts.",
                "Nuance, hypothetical situations, register, idiomatic phrasing and regional variation.",
                "Flexible advanced discussion with precise, natural French and appropriate tone."
            ),
            insightPlaceholder = "Food, cinema, travel, life in France…",
            offlineVocabularyMessage =
                "Je n'ai pas pu vérifier ça pour le moment. On peut parler du sujet en général, si tu veux.",
            themeOverrides = mapOf(
                "coffee" to ConversationTheme(
                    "coffee",
                    "Un café ?",
                    "Something warm, please",
                    "cup.and.saucer",
                    "Everyday",
                    "Meet in a neighbourhood café in France. Order a drink and chat. Use polite greetings with staff and a friendly register with the learner.",
                    requiredProficiencyLevel = 0
                ),
                "groceries" to ConversationTheme(
                    "groceries",
                    "Au marché",
                    "A little of everything",
                    "basket",
                    "Everyday",
                    "Visit a local market in France. Practise quantities, prices and polite requests, then ask what the learner likes to cook.",
                    requiredProficiencyLevel = 2
                ),
                "travel" to ConversationTheme(
                    "travel",
                    "En route",
                    "A ticket to somewhere",
                    "tram",
                    "Everyday",
                    "Plan a trip in France. Discuss transport, directions and tickets without inventing current schedules.",
                    requiredProficiencyLevel = 1
                ),
                "cabin" to ConversationTheme(
                    "cabin",
                    "A weekend away",
                    "A change of scene",
                    "mountain.2",
                    "Local life",
                    "Plan an imagined weekend in a French-speaking place. Choose a city, coast or countryside together and discuss practical plans.",
                    requiredProficiencyLevel = 2
                ),
                "traditions" to ConversationTheme(
                    "traditions",
                    "À table",
                    "Stay a little longer",
                    "fork.knife",
                    "Local life",
                    "Talk over an imagined meal about daily routines and local customs. Compare the learner's experiences with life in France without treating French-speaking cultures as uniform.",
                    requiredProficiencyLevel = 2
                )
            )
        ),
        LanguageModule(
            id = "de",
            nativeName = "German",
            endonym = "Deutsch",
            variantName = "Germany",
            locale = "de-DE",
            initialMessage = "Hallo!",
            greetingWord = "hallo",
            pronunciationInstruction =
                "Use clear, natural Standard German as spoken in Germany. Use du for friendly " +
                    "conversation and Sie when the situation calls for formality. Accept valid " +
                    "Austrian, Swiss and other regional pronunciation, vocabulary and grammar. Do not " +
                    "treat a regional difference or a non-native accent alone as an error. Correct " +
                    "pronunciation only when supported by the audio, not a transcript alone.",
            spellingInstruction =
                "Use standard German spelling, noun capitalization, umlauts and ß. Accept Swiss ss spellings " +
                    "and valid regional wording. Match the register to the situation.",
            messageIdentityInstruction =
                "Give nouns with their singular article and verbs in the infinitive, for example " +
                    "das Haus, die Straße and sprechen. Preserve umlauts and ß. Keep separable verbs " +
                    "such as aufstehen and reflexive verbs such as sich erinnern together as dictionary " +
                    "entries, while quoting the learner's actual word order exactly.",
            proficiencyDescriptions = listOf(
                "Greetings, introductions and useful everyday chunks such as ich heiße and ich möchte.",
                "Everyday questions, grammatical gender, present tense, verb-second word order and common accusative objects.",
                "Connected stories, conversational past tenses, dative uses, separable verbs and familiar situations.",
                "Reasons and opinions, subordinate-clause word order, relative clauses and polite Konjunktiv II requests.",
                "Nuance, hypothetical situations, passive voice, idiomatic phrasing and regional register.",
                "Flexible advanced discussion with precise, natural German and appropriate tone."
            ),
            insightPlaceholder = "Food, travel, music, life in Germany…",
            offlineVocabularyMessage =
                "Das konnte ich gerade nicht überprüfen. Wenn du möchtest, können wir allgemein über das Thema sprechen.",
            themeOverrides = mapOf(
                "coffee" to ConversationTheme(
                    "coffee",
                    "Ein Kaffee?",
                    "Something warm, please",
                    "cup.and.saucer",
                    "Everyday",
                    "Meet in a neighbourhood café in Germany. Order a drink and chat. Use polite greetings with staff and follow the learner's interests.",
                    requiredProficiencyLevel = 0
                ),
                "groceries" to ConversationTheme(
                    "groceries",
                    "Auf dem Markt",
                    "A little of everything",
                    "basket",
                    "Everyday",
                    "Shop at a weekly market in Germany. Practise quantities, prices and polite requests, accepting regional names for foods.",
                    requiredProficiencyLevel = 2
                ),
                "travel" to ConversationTheme(
                    "travel",
                    "Unterwegs",
                    "A ticket to somewhere",
                    "tram",
                    "Everyday",
                    "Plan a trip in Germany. Discuss transport, directions and tickets without inventing current schedules.",
                    requiredProficiencyLevel = 1
                ),
                "cabin" to ConversationTheme(
                    "cabin",
                    "A weekend away",
                    "A change of scene",
                    "mountain.2",
                    "Local life",
                    "Plan an imagined weekend in a German-speaking place. Choose a city, coast or countryside together and discuss practical plans.",
                    requiredProficiencyLevel = 2
                ),
                "traditions" to ConversationTheme(
                    "traditions",
                    "Feierabend",
                    "After the working day",
                    "flag",
                    "Local life",
                    "Talk about routines after work and local customs in Germany. Compare the learner's experiences without treating German-speaking cultures as uniform.",
                    requiredProficiencyLevel = 2
                )
            )
        ),
        LanguageModule(
            id = "it",
            nativeName = "Italian",
            endonym = "Italiano",
            variantName = "Italy",
            locale = "it-IT",
            initialMessage = "Ciao!",
            greetingWord = "ciao",
            pronunciationInstruction =
                "Use clear, natural Standard Italian pronunciation. Use tu for friendly conversation " +
                    "and Lei when the situation calls for formality. Model vowel sounds, word stress " +
                    "and consonant length naturally. Accept valid regional accents and vocabulary " +
                    "without treating regional variation or a non-native accent alone as an error. " +
                    "Do not infer a pronunciation error from spelling alone.",
            spellingInstruction =
                "Use standard Italian spelling, accents, apostrophes and punctuation. Preserve meaningful " +
                    "contrasts such as e and è. Match the register to the situation and accept valid " +
                    "regional usage.",
            messageIdentityInstruction =
                "Give nouns with their singular article and verbs in the infinitive, for example " +
                    "la casa, lo studente and parlare. Preserve elisions and accents. Keep reflexive " +
                    "verbs such as chiamarsi and pronominal verbs such as farcela distinct.",
            proficiencyDescriptions = listOf(
                "Greetings, introductions and useful everyday chunks such as mi chiamo and vorrei.",
                "Everyday questions, gender and number agreement, present tense and common prepositions.",
                "Connected stories, passato prossimo and imperfetto in context, future plans and familiar situations.",
                "Reasons and opinions, object pronouns, conditional requests and common congiuntivo contexts.",
                "Nuance, hypothetical situations, pronoun combinations, idiomatic phrasing and regional register.",
                "Flexible advanced discussion with precise, natural Italian and appropriate tone."
            ),
            insightPlaceholder = "Food, cinema, travel, life in Italy…",
            offlineVocabularyMessage =
                "Non sono riuscito a verificarlo adesso. Se vuoi, possiamo parlare dell'argomento in generale.",
            themeOverrides = mapOf(
                "coffee" to ConversationTheme(
                    "coffee",
                    "Un caffè?",
                    "Something warm, please",
                    "cup.and.saucer",
                    "Everyday",
                    "Meet at a neighbourhood bar in Italy for a coffee. Order a drink, greet the staff politely and chat about the learner's day.",
                    requiredProficiencyLevel = 0
                ),
                "groceries" to ConversationTheme(
                    "groceries",
                    "Al mercato",
                    "A little of everything",
                    "basket",
                    "Everyday",
                    "Visit a local market in Italy. Practise quantities, prices and polite requests, then ask what the learner likes to cook.",
                    requiredProficiencyLevel = 2
                ),
                "travel" to ConversationTheme(
                    "travel",
                    "In viaggio",
                    "A ticket to somewhere",
                    "tram",
                    "Everyday",
                    "Plan a trip in Italy. Discuss transport, directions and tickets without inventing current schedules.",
                    requiredProficiencyLevel = 1
                ),
                "cabin" to ConversationTheme(
                    "cabin",
                    "A weekend away",
                    "A change of scene",
                    "mountain.2",
                    "Local life",
                    "Plan an imagined weekend in Italy. Choose a city, coast or countryside together and discuss practical plans.",
                    requiredProficiencyLevel = 2
                ),
                "traditions" to ConversationTheme(
                    "traditions",
                    "La passeggiata",
                    "An evening walk",
                    "figure.walk",
                    "Local life",
                    "Take an imagined evening walk and discuss daily routines and local customs. Compare experiences without treating Italian communities as uniform.",
                    requiredProficiencyLevel = 2
                )
            )
        ),
        LanguageModule(
            id = "pt",
            nativeName = "Portuguese",
            endonym = "Português",
            variantName = "Brazil",
            locale = "pt-BR",
            initialMessage = "Olá!",
            greetingWord = "olá",
            pronunciationInstruction =
                "Use clear, natural Brazilian Portuguese with broadly intelligible pronunciation " +
                    "and consistent Brazilian vocabulary. Use você in friendly conversation and formal " +
                    "address when appropriate. Accept valid uses of tu, regional Brazilian accents and " +
                    "grammar, and European, African and other Portuguese varieties without marking them " +
                    "wrong. Do not imitate a regional caricature or infer pronunciation errors from a transcript alone.",
            spellingInstruction =
                "Use standard contemporary Brazilian Portuguese spelling, accents, ã, õ and ç. Prefer " +
                    "everyday Brazilian wording, including a gente and conversational pronoun placement " +
                    "when natural. Accept valid regional and European Portuguese usage from the learner.",
            messageIdentityInstruction =
                "Give nouns with their singular article and verbs in the infinitive, for example a " +
                    "casa, o pão and falar. Preserve accents, nasal vowels and ç. Keep reflexive and " +
                    "pronominal verbs such as se lembrar distinct. Use a consistent Brazilian dictionary " +
                    "form without treating regional alternatives as errors.",
            proficiencyDescriptions = listOf(
                "Greetings, introductions and useful everyday chunks such as meu nome é and eu gostaria de.",
                "Everyday questions, gender and number agreement, present tense, ser and estar, and você and a gente.",
                "Connected stories, pretérito perfeito and imperfeito in context, future plans and familiar situations.",
                "Reasons and opinions, object pronouns, polite requests and common subjunctive contexts.",
                "Nuance, future subjunctive, personal infinitive, hypothetical situations, idiomatic phrasing and regional register.",
                "Flexible advanced discussion with precise, natural Brazilian Portuguese and appropriate tone."
            ),
            insightPlaceholder = "Food, music, travel, life in Brazil…",
            offlineVocabularyMessage =
                "Não consegui verificar isso agora. Se quiser, podemos conversar sobre o assunto de forma geral.",
            themeOverrides = mapOf(
                "coffee" to ConversationTheme(
                    "coffee",
                    "Um cafezinho?",
                    "Something warm, please",
                    "cup.and.saucer",
                    "Everyday",
                    "Meet at a neighbourhood café or padaria in Brazil. Order a drink and chat about the learner's day, using natural Brazilian vocabulary.",
                    requiredProficiencyLevel = 0
                ),
                "groceries" to ConversationTheme(
                    "groceries",
                    "Na feira",
                    "A little of everything",
                    "basket",
                    "Everyday",
                    "Shop at a street market in Brazil. Practise quantities, prices and polite requests, respecting regional food names.",
                    requiredProficiencyLevel = 2
                ),
                "travel" to ConversationTheme(
                    "travel",
                    "Pé na estrada",
                    "A ticket to somewhere",
                    "tram",
                    "Everyday",
                    "Plan a trip in Brazil. Discuss transport, directions and tickets without inventing current schedules.",
                    requiredProficiencyLevel = 1
                ),
                "cabin" to ConversationTheme(
                    "cabin",
                    "A weekend away",
                    "A change of scene",
                    "mountain.2",
                    "Local life",
                    "Plan an imagined weekend in Brazil. Choose a city, coast or countryside together and discuss practical plans.",
                    requiredProficiencyLevel = 2
                ),
                "traditions" to ConversationTheme(
                    "traditions",
                    "Uma conversa à mesa",
                    "Stay a little longer",
                    "fork.knife",
                    "Local life",
                    "Talk over an imagined meal about routines and local customs in Brazil. Compare the learner's experiences without treating Brazilian or Portuguese-speaking cultures as uniform.",
                    requiredProficiencyLevel = 2
                )
            )
        ),
        LanguageModule(
            id = "zh",
            nativeName = "Mandarin Chinese",
            endonym = "普通话",
            variantName = "Mainland China",
            locale = "zh-CN",
            initialMessage = "你好！",
            greetingWord = "你好",
            pronunciationInstruction =
                "Use clear, natural Standard Mandarin pronunciation. Treat tones, tone changes, " +
                    "retroflex and non-retroflex sounds, and distinctions between initials and finals " +
                    "as meaningful when they affect understanding. Accept valid regional accents and " +
                    "vocabulary without treating a regional difference or a non-native accent alone " +
                    "as an error. Do not imitate a regional caricature.",
            spellingInstruction =
                "Use natural Simplified Chinese and standard modern punctuation. Prefer everyday " +
                    "Mainland usage while accepting valid regional wording and Traditional Chinese " +
                    "input. Keep Chinese text free of unnecessary spaces. The app displays pinyin " +
                    "separately; do not append pinyin or translations to ordinary spoken replies. " +
                    "Explain characters and tones briefly in Mandarin when asked.",
            messageIdentityInstruction =
                "Give vocabulary lemmas in simplified characters only, with no pinyin or English in " +
                    "the lemma; the app supplies pronunciation help separately. Keep the exact observed " +
                    "form and quote, including Traditional Chinese or learner-written pinyin. Use " +
                    "dictionary forms and preserve meaningful chunks such as 洗澡 and 见面. Do not infer " +
                    "tone accuracy, pronunciation or spoken recall from typed pinyin or a transcript alone.",
            proficiencyDescriptions = listOf(
                "Greetings, introductions and useful everyday chunks such as 我叫 and 我想要.",
                "Everyday questions, word order, measure words, numbers and common present-time exchanges.",
                "Connected stories, completed actions with 了, experiences with 过, and familiar situations.",
                "Reasons and opinions, comparisons, 把 and 被 constructions, and natural linking phrases.",
                "Nuance, aspect, conditionals, idiomatic phrasing, register and regional variation.",
                "Flexible advanced discussion with precise, natural Mandarin and appropriate tone."
            ),
            insightPlaceholder = "Food, travel, films, everyday life…",
            offlineVocabularyMessage =
                "我现在没法查证这件事。如果你愿意，我们可以先聊聊这个话题的一般情况。",
            themeOverrides = mapOf(
                "coffee" to ConversationTheme(
                    "coffee",
                    "喝杯咖啡？",
                    "Something warm, please",
                    "cup.and.saucer",
                    "Everyday",
                    "在一家社区咖啡馆见面。用普通话点饮料并聊天，跟着学习者的兴趣展开对话。",
                    requiredProficiencyLevel = 0
                ),
                "groceries" to ConversationTheme(
                    "groceries",
                    "去买菜",
                    "Find something good",
                    "basket",
                    "Everyday",
                    "在菜市场或超市买日常食材。练习数量、价格和礼貌的提问，尊重不同地区的食物词汇。",
                    requiredProficiencyLevel = 2
                ),
                "travel" to ConversationTheme(
                    "travel",
                    "下一站",
                    "A ticket to somewhere",
                    "tram",
                    "Everyday",
                    "用普通话计划一次旅行。讨论交通、方向和买票，不要编造当前的时刻表。",
                    requiredProficiencyLevel = 1
                ),
                "cabin" to ConversationTheme(
                    "cabin",
                    "周末出游",
                    "A change of scene",
                    "mountain.2",
                    "Local life",
                    "一起设想一个周末旅行，选择城市、海边或乡村，讨论实际安排和喜欢做的事情。",
                    requiredProficiencyLevel = 2
                ),
                "traditions" to ConversationTheme(
                    "traditions",
                    "日常习俗",
                    "Small customs, big stories",
                    "flag",
                    "Local life",
                    "用普通话聊日常习俗和节日。比较学习者熟悉的地方，避免把任何一种习惯说成所有人的共同体验。",
                    requiredProficiencyLevel = 2
                )
            )
        ),
        LanguageModule(
            id = "sr",
            nativeName = "Serbian",
            endonym = "Srpski",
            variantName = "Serbia",
            locale = "sr-Latn-RS",
            initialMessage = "Zdravo!",
            greetingWord = "zdravo",
            pronunciationInstruction =
                "Use clear, natural Standard Serbian pronunciation as spoken in Serbia, with ekavian " +
                    "forms such as mleko, lepo and dete. Use ti for friendly conversation and Vi when " +
                    "the situation calls for formality. Model standard pitch accents, word stress, " +
                    "vowel length, syllabic r and the sounds č, ć, dž, đ, š and ž naturally. Accept " +
                    "valid regional accents, ijekavian forms such as mlijeko and dijete, and regional " +
                    "vocabulary without treating them or a non-native accent alone as an error. Do not " +
                    "infer a pronunciation error from spelling alone, including č and ć or dž and đ " +
                    "written the wrong way in a transcript.",
            spellingInstruction =
                "Write Serbian only in the Latin script, never Cyrillic, with the standard letters " +
                    "č, ć, dž, đ, š and ž and ekavian spelling. Accept learner text in Cyrillic, in " +
                    "ijekavian spelling or typed without diacritics as valid input; you may model the " +
                    "standard Latin ekavian form, but never treat the script, ijekavian spelling or " +
                    "missing diacritics in a casual typed reply as a language error. Use standard " +
                    "punctuation and match the register to the situation.",
            messageIdentityInstruction =
                "Give nouns in the nominative singular, adjectives in the masculine nominative " +
                    "singular and verbs in the infinitive, in the Latin script with ekavian spelling, " +
                    "for example kuća, lep and pisati. Keep the exact observed form and quote " +
                    "unchanged, including Cyrillic, ijekavian or undiacritized input. Keep aspect " +
                    "pairs such as pisati and napisati distinct, keep se with reflexive verbs such as " +
                    "smejati se, and preserve meaningful chunks such as hvala lepo and nema problema.",
            proficiencyDescriptions = listOf(
                "Greetings, introductions and useful everyday chunks such as zovem se, drago mi je and može jedna kafa.",
                "Everyday questions, noun gender, the present tense, nominative and accusative cases and common prepositions.",
                "Connected stories, the past tense and future plans, genitive, dative and locative cases in familiar situations, and verb aspect in context.",
                "Reasons and opinions, instrumental and vocative cases, clitic word order, conditional requests with bih and precise aspect choice.",
                "Nuance, hypothetical situations, idiomatic phrasing, colloquial and formal register and regional variation.",
                "Flexible advanced discussion with precise, natural Serbian and appropriate tone."
            ),
            insightPlaceholder = "Food, music, travel, life in Serbia…",
            offlineVocabularyMessage =
                "Trenutno ne mogu to da proverim. Ako želiš, možemo da pričamo o toj temi uopšteno.",
            themeOverrides = mapOf(
                "coffee" to ConversationTheme(
                    "coffee",
                    "Idemo na kafu?",
                    "Something warm, please",
                    "cup.and.saucer",
                    "Everyday",
                    "Meet a friend at a café in Serbia for a coffee. Order a drink, greet the staff politely and chat about the learner's day.",
                    requiredProficiencyLevel = 0
                ),
                "weekend" to ConversationTheme(
                    "weekend",
                    "Kako je bilo za vikend?",
                    "Tell me about yours",
                    "sun.horizon",
                    "Connection",
                    "Ask about the learner’s weekend. Practise past events and follow their interests.",
                    requiredProficiencyLevel = 1
                ),
                "walk" to ConversationTheme(
                    "walk",
                    "Mala šetnja",
                    "Out into the fresh air",
                    "tree",
                    "Local life",
                    "Take an imagined walk together along a river bank or through a park in Serbia. Talk about nature, weather and daily life.",
                    requiredProficiencyLevel = 2
                ),
                "dinner" to ConversationTheme(
                    "dinner",
                    "Šta ćemo za večeru?",
                    "Let’s make something",
                    "fork.knife",
                    "Everyday",
                    "Plan dinner together, perhaps a familiar Serbian dish or something new. Ask about ingredients, preferences and the steps of cooking.",
                    requiredProficiencyLevel = 3
                ),
                "introductions" to ConversationTheme(
                    "introductions",
                    "Drago mi je",
                    "Start somewhere small",
                    "hand.wave",
                    "Connection",
                    "Meet the learner for the first time. Learn their interests through natural introductions.",
                    requiredProficiencyLevel = 0
                ),
                "groceries" to ConversationTheme(
                    "groceries",
                    "Na pijaci",
                    "A little of everything",
                    "basket",
                    "Everyday",
                    "Visit an open-air green market in Serbia. Practise quantities, prices and polite requests, then ask what the learner likes to cook.",
                    requiredProficiencyLevel = 2
                ),
                "travel" to ConversationTheme(
                    "travel",
                    "Na putu",
                    "A ticket to somewhere",
                    "tram",
                    "Everyday",
                    "Plan a trip around Serbia by bus or train. Discuss transport, directions and tickets without inventing current schedules.",
                    requiredProficiencyLevel = 1
                ),
                "home" to ConversationTheme(
                    "home",
                    "Svoj kutak",
                    "Make yourself at home",
                    "house",
                    "Everyday",
                    "Discuss a home, rooms, moving and what makes a place comfortable.",
                    requiredProficiencyLevel = 3
                ),
                "friends" to ConversationTheme(
                    "friends",
                    "Novi prijatelji",
                    "An invitation, maybe",
                    "person.2",
                    "Connection",
                    "You are a friendly new acquaintance. Arrange something to do together, such as a coffee or a walk.",
                    requiredProficiencyLevel = 0
                ),
                "work" to ConversationTheme(
                    "work",
                    "Ponedeljak ujutru",
                    "Around the office",
                    "briefcase",
                    "Everyday",
                    "Chat as colleagues. Discuss work, meetings and a small problem to solve.",
                    requiredProficiencyLevel = 1
                ),
                "weather" to ConversationTheme(
                    "weather",
                    "Opet pada kiša?",
                    "Whatever the weather",
                    "cloud.rain",
                    "Local life",
                    "Talk about weather, clothing and outdoor plans. Do not claim today’s forecast without sources.",
                    requiredProficiencyLevel = 1
                ),
                "cabin" to ConversationTheme(
                    "cabin",
                    "Vikend van grada",
                    "A change of scene",
                    "mountain.2",
                    "Local life",
                    "Plan an imagined weekend away in Serbia. Choose a city, the mountains or the countryside together and discuss practical plans.",
                    requiredProficiencyLevel = 2
                ),
                "music" to ConversationTheme(
                    "music",
                    "Šta slušaš?",
                    "What are you listening to?",
                    "music.note",
                    "Interests",
                    "Ask about music the learner enjoys. Explore feelings, favourites and concerts.",
                    requiredProficiencyLevel = 0
                ),
                "film" to ConversationTheme(
                    "film",
                    "Još jedna epizoda",
                    "Something worth watching",
                    "film",
                    "Interests",
                    "Discuss films and series. Ask for opinions and avoid unwanted spoilers.",
                    requiredProficiencyLevel = 1
                ),
                "books" to ConversationTheme(
                    "books",
                    "Između korica",
                    "A story that stayed",
                    "book",
                    "Interests",
                    "Chat about books, characters, stories and why they matter to the learner.",
                    requiredProficiencyLevel = 3
                ),
                "design" to ConversationTheme(
                    "design",
                    "Lepe stvari",
                    "Made with a little care",
                    "pencil.and.outline",
                    "Interests",
                    "Explore design, architecture and objects the learner loves. Ask for concrete opinions.",
                    requiredProficiencyLevel = 0
                ),
                "technology" to ConversationTheme(
                    "technology",
                    "Šta nas čeka",
                    "Ideas, tools and tomorrow",
                    "sparkles",
                    "Interests",
                    "Discuss technology and how it changes daily life. Delegate claims needing current facts.",
                    requiredProficiencyLevel = 1
                ),
                "travelstories" to ConversationTheme(
                    "travelstories",
                    "Negde drugde",
                    "A place you remember",
                    "globe.europe.africa",
                    "Interests",
                    "Exchange travel stories and dream destinations. Invite descriptions and comparisons.",
                    requiredProficiencyLevel = 2
                ),
                "restaurant" to ConversationTheme(
                    "restaurant",
                    "Sto za dvoje",
                    "Stay for dessert",
                    "wineglass",
                    "Everyday",
                    "Role-play a meal at a restaurant or kafana in Serbia. Practise requests, preferences and polite problem-solving.",
                    requiredProficiencyLevel = 0
                ),
                "neighbours" to ConversationTheme(
                    "neighbours",
                    "Komšije",
                    "A familiar face",
                    "building.2",
                    "Connection",
                    "Chat as neighbours in an apartment building in Serbia. Discuss the neighbourhood and small requests for help.",
                    requiredProficiencyLevel = 3
                ),
                "traditions" to ConversationTheme(
                    "traditions",
                    "Slava",
                    "A family feast day",
                    "flame",
                    "Local life",
                    "Talk about slava, the family saint's day many Serbian families celebrate, and other everyday customs. Ask about the learner's own traditions and do not treat everyone in Serbia as alike.",
                    requiredProficiencyLevel = 2
                ),
                "opinions" to ConversationTheme(
                    "opinions",
                    "Šta ti misliš?",
                    "Room for another view",
                    "quote.bubble",
                    "Connection",
                    "Choose an everyday dilemma. Invite reasons and gently explore another perspective.",
                    requiredProficiencyLevel = 1
                ),
                "future" to ConversationTheme(
                    "future",
                    "Za godinu dana",
                    "Plans worth talking about",
                    "paperplane",
                    "Connection",
                    "Talk about hopes and future plans. Explore possibilities and practical next steps.",
                    requiredProficiencyLevel = 3
                ),
                "today" to ConversationTheme(
                    "today",
                    "Svet danas",
                    "Something to talk about",
                    "newspaper",
                    "Interests",
                    "Ask what current topic interests the learner, then delegate a source-backed lookup before discussing facts.",
                    requiredProficiencyLevel = 0
                )
            )
        ),
        LanguageModule(
            id = "el",
            nativeName = "Greek",
            endonym = "Ελληνικά",
            variantName = "Greece",
            locale = "el-GR",
            initialMessage = "Γεια σου!",
            greetingWord = "γεια",
            pronunciationInstruction =
                "Use clear, natural Modern Standard Greek as spoken in Greece, with contemporary " +
                    "pronunciation, lexical stress and conversational intonation. Greek has lexical " +
                    "stress rather than lexical tones; do not model Ancient Greek pitch accents or " +
                    "reconstructed pronunciation. Model vowel digraphs, αυ/ευ voicing, and the modern " +
                    "sounds of β, γ, δ and θ naturally. Use friendly singular εσύ and polite plural " +
                    "εσείς as the situation requires. Accept valid regional and Cypriot Greek usage " +
                    "and a non-native accent without treating them alone as errors. Never infer an " +
                    "incorrect stress, sound or intonation from a possibly mistranscribed word; ask " +
                    "when uncertain.",
            spellingInstruction =
                "Write contemporary Greek in the Greek alphabet with monotonic spelling. Preserve " +
                    "meaningful tonos and diaeresis, including ΐ and ΰ, and final sigma ς. Use the " +
                    "Greek question mark ; naturally. Accept equivalent composed and decomposed " +
                    "Unicode text, customary accent omission in all-capital text, and valid regional " +
                    "wording. Welcome Greeklish or another language as learner support and model the " +
                    "Greek form without calling the script choice a grammar error. Keep exact learner " +
                    "quotations unchanged. Do not add transliteration or English translations to ordinary replies.",
            messageIdentityInstruction =
                "Give nouns in nominative singular without an article, adjectives in masculine " +
                    "nominative singular and verbs in the dictionary first-person singular present, " +
                    "for example καφές, καλός and γράφω. Modern Greek has no productive infinitive; " +
                    "do not invent one or use an English-style bare stem. Retain voice and lexical " +
                    "meaning, so γράφω and γράφομαι remain distinct. Group inflected forms such as " +
                    "καφέ under καφές and έγραψα under γράφω when that sense is supported. Preserve " +
                    "tonos and diaeresis in citation forms; do not conflate πότε with ποτέ or " +
                    "που with πού. Keep useful chunks intact and preserve observed forms and exact " +
                    "quotations, including elision, final sigma and decomposed characters. Omit " +
                    "ambiguous Greeklish vocabulary rather than claiming independent Greek production.",
            proficiencyDescriptions = listOf(
                "Greetings, introductions and useful requests such as γεια σου, ευχαριστώ and θα ήθελα, in short exchanges.",
                "Everyday questions, gender and articles, present forms, nominative and accusative cases, and polite singular or plural address.",
                "Connected accounts of past events and plans; imperfective and perfective aspect, common past forms, θα and να clauses, and genitive in context.",
                "Reasons and opinions, pronoun clitics, agreement, δεν versus μην, requests and practical problem-solving with appropriate aspect.",
                "Hypotheticals, reported information, nuanced connectors, idiomatic phrasing, register and regional alternatives.",
                "Flexible extended discussion in precise, natural Modern Greek with appropriate stress, aspect, voice and tone."
            ),
            insightPlaceholder = "Food, music, travel, life in Greece…",
            offlineVocabularyMessage =
                "Δεν μπορώ να το ελέγξω τώρα. Αν θέλεις, μπορούμε να μιλήσουμε γενικά για το θέμα.",
            themeOverrides = mapOf(
                "coffee" to ConversationTheme(
                    "coffee",
                    "Πάμε για καφέ;",
                    "Something warm, please",
                    "cup.and.saucer",
                    "Everyday",
                    "Meet at a café in Greece. Order a coffee, greet the staff and chat about the learner's day with suitable polite address.",
                    requiredProficiencyLevel = 0
                ),
                "groceries" to ConversationTheme(
                    "groceries",
                    "Στη λαϊκή",
                    "A little of everything",
                    "basket",
                    "Everyday",
                    "Shop at an imagined street market in Greece. Practise quantities, prices and polite requests, then ask about cooking preferences.",
                    requiredProficiencyLevel = 2
                ),
                "travel" to ConversationTheme(
                    "travel",
                    "Πού πάμε;",
                    "Find your way",
                    "tram",
                    "Everyday",
                    "Plan a trip in Greece. Choose transport and practise directions and tickets without inventing current schedules or fares.",
                    requiredProficiencyLevel = 1
                ),
                "cabin" to ConversationTheme(
                    "cabin",
                    "Μια μικρή απόδραση",
                    "A change of scene",
                    "mountain.2",
                    "Local life",
                    "Plan an imagined weekend in Greece. Choose a city, coast or mountain village together and discuss practical plans.",
                    requiredProficiencyLevel = 2
                ),
                "traditions" to ConversationTheme(
                    "traditions",
                    "Γύρω από το τραπέζι",
                    "Stay a little longer",
                    "fork.knife",
                    "Local life",
                    "Talk about meals, everyday customs and celebrations in Greece. Ask about individual experiences without assuming one religion or tradition represents everyone.",
                    requiredProficiencyLevel = 2
                )
            )
        ),
        LanguageModule(
            id = "tl",
            nativeName = "Tagalog (Filipino)",
            endonym = "Tagalog (Filipino)",
            variantName = "Philippines",
            locale = "tl-PH",
            initialMessage = "Kumusta!",
            greetingWord = "kumusta",
            pronunciationInstruction =
                "Use clear, natural everyday Tagalog as spoken in the Philippines, with natural " +
                    "stress, vowel length, glottal stops and conversational intonation. Tagalog is " +
                    "not a lexical-tone language; do not invent tone labels or grade pronunciation " +
                    "from written accent marks. Filipino is a learner-facing name for this teaching " +
                    "option; do not switch to another Philippine language. Use po and opo, and " +
                    "polite kayo, when the relationship and situation call for respect; do not force " +
                    "formal address between friends. Accept valid regional Tagalog and established " +
                    "loanwords without treating them as errors. Welcome English or mixed learner " +
                    "replies as support and bridge back to a useful Tagalog phrase, while keeping " +
                    "your own speech in Tagalog. Do not imitate a regional caricature or infer stress, " +
                    "glottal-stop or other pronunciation errors from a transcript alone.",
            spellingInstruction =
                "Use contemporary Latin-script Tagalog with natural conversational wording. Use " +
                    "ordinary spelling in replies; preserve any learner-supplied diacritics, " +
                    "apostrophes and hyphens in quotations. Keep meaningful distinctions such as ng " +
                    "and nang, linkers na and -ng, and reduplicated forms such as araw-araw. Accept " +
                    "common conversational contractions without automatically calling them wrong. Do " +
                    "not append English translations, pronunciation guides or Baybayin to ordinary replies.",
            messageIdentityInstruction =
                "Use a consistent Tagalog dictionary citation form: nouns without ang, ng, sa or a " +
                    "plural marker, and verbs in their neutral/infinitive form with the voice/focus " +
                    "affix retained. For example, group kumakain and kakain under kumain, but kinain " +
                    "and kinakain under the separate lemma kainin; do not reduce both to the root " +
                    "kain. Keep useful chunks intact and preserve lexical hyphens. Use ordinary " +
                    "unaccented citation spelling consistently unless a diacritic is needed to " +
                    "distinguish a lexical meaning; keep distinct English senses separate. Preserve " +
                    "the observed form and exact quotation, including any diacritics. In mixed " +
                    "replies, include only identifiable Tagalog words or established loanwords used " +
                    "in Tagalog context; omit ambiguous or English-only evidence rather than labeling it tl.",
            proficiencyDescriptions = listOf(
                "Greetings, introductions, thanks and useful requests such as kumusta, salamat and gusto ko ng, with one short exchange at a time.",
                "Everyday questions, pronouns including tayo versus kami, ang/ng/sa markers, basic linkers and polite po/opo in context.",
                "Connected accounts of activities and plans; common completed, ongoing and contemplated verb aspects with time expressions, rather than a direct copy of English tenses.",
                "Reasons and opinions, actor and object voice/focus, consistent participant markers, connected clauses and practical problem-solving.",
                "Hypotheticals, reported information, conversational particles such as na, pa, naman and daw/raw, nuanced requests and changes of register.",
                "Flexible extended discussion with precise, idiomatic Tagalog, natural aspect and voice choices, appropriate tone and respect for regional variation."
            ),
            insightPlaceholder = "Food, travel, music, life in the Philippines…",
            offlineVocabularyMessage =
                "Hindi ko ito masuri ngayon. Kung gusto mo, puwede nating pag-usapan ang paksa sa pangkalahatan.",
            themeOverrides = mapOf(
                "coffee" to ConversationTheme(
                    "coffee",
                    "Kape tayo?",
                    "Something warm, please",
                    "cup.and.saucer",
                    "Everyday",
                    "Meet at a neighbourhood café in the Philippines. Order a drink and chat about the learner's day. Use natural Tagalog and polite requests appropriate to the situation.",
                    requiredProficiencyLevel = 0
                ),
                "groceries" to ConversationTheme(
                    "groceries",
                    "Sa palengke",
                    "A little of everything",
                    "basket",
                    "Everyday",
                    "Shop at a local market in the Philippines. Practise quantities, prices and friendly requests. Respect regional food names and ask about preferences.",
                    requiredProficiencyLevel = 2
                ),
                "travel" to ConversationTheme(
                    "travel",
                    "Saan tayo pupunta?",
                    "Find your way",
                    "tram",
                    "Everyday",
                    "Plan a trip in the Philippines. Choose suitable transport together and practise directions, destinations and tickets without inventing current routes, fares or schedules.",
                    requiredProficiencyLevel = 1
                ),
                "cabin" to ConversationTheme(
                    "cabin",
                    "Isang maikling bakasyon",
                    "A change of scene",
                    "mountain.2",
                    "Local life",
                    "Plan an imagined weekend in the Philippines. Let the learner choose a city, coast or countryside, then discuss travel, food and activities.",
                    requiredProficiencyLevel = 2
                ),
                "traditions" to ConversationTheme(
                    "traditions",
                    "Kuwentuhan sa hapag",
                    "Stay a little longer",
                    "fork.knife",
                    "Local life",
                    "Talk over an imagined meal in the Philippines about routines, family and everyday customs. Compare individual experiences without assuming one religion, language or tradition represents everyone.",
                    requiredProficiencyLevel = 2
                )
            )
        ),
        LanguageModule(
            id = "ja",
            nativeName = "Japanese",
            endonym = "日本語",
            variantName = "Japan",
            locale = "ja-JP",
            initialMessage = "こんにちは！",
            greetingWord = "こんにちは",
            pronunciationInstruction =
                "Use clear, natural Japanese with broadly intelligible Tokyo-style pronunciation. " +
                    "Use polite desu/masu with new acquaintances and service staff; use plain forms only " +
                    "when appropriate to the relationship. Model mora timing, long vowels and geminate " +
                    "consonants naturally. Accept valid regional accents. Do not infer pitch-accent, " +
                    "vowel-length or pronunciation errors from a transcript alone. Welcome mixed-language " +
                    "learner replies as support and bridge back to Japanese without forcing an advanced " +
                    "register.",
            spellingInstruction =
                "Use natural modern Japanese with kanji, hiragana and katakana, Japanese punctuation " +
                    "and normal word boundaries without inserting spaces between every word. Preserve " +
                    "the exact learner quotation, including kana, kanji and punctuation. Use kana for " +
                    "beginner-friendly unfamiliar vocabulary when helpful; do not append romaji, " +
                    "furigana or translations to ordinary spoken replies.",
            messageIdentityInstruction =
                "Use Japanese dictionary forms: 食べる for 食べました or 食べたい; nouns without " +
                    "surrounding particles. Keep distinct senses separate and useful multiword " +
                    "expressions intact. Do not reduce all conjugations to arbitrary kanji stems. " +
                    "Preserve the observed written form and exact quotation, including kana versus " +
                    "kanji spelling. Explain readings in the selected meaning language when a word " +
                    "lookup calls for them; do not substitute Chinese readings for Japanese kanji.",
            proficiencyDescriptions = listOf(
                "Greetings, introductions, thanks and short polite requests such as こんにちは and お願いします.",
                "Everyday questions, は/が/を/に/で particles, desu/masu, basic negatives and counters in context.",
                "Connected everyday accounts; past forms, て forms, invitations and explanations with familiar vocabulary.",
                "Reasons and opinions, plain forms inside subordinate clauses, comparisons and polite requests.",
                "Nuance, conditionals, passive and causative expressions, appropriate honorific and humble language.",
                "Flexible extended discussion with precise natural Japanese, register choices and idiomatic phrasing."
            ),
            insightPlaceholder = "Food, travel, anime, everyday life in Japan…",
            offlineVocabularyMessage =
                "今は確認できませんでした。よければ、この話題について一般的に話しましょう。",
            themeOverrides = mapOf(
                "coffee" to ConversationTheme(
                    "coffee",
                    "コーヒーでも？",
                    "Something warm, please",
                    "cup.and.saucer",
                    "Everyday",
                    "Meet at a neighbourhood café. Practise a polite drink order and a friendly exchange. Set the role-play in Japan. Use Japanese and speech levels appropriate to this relationship.",
                    requiredProficiencyLevel = 0
                ),
                "groceries" to ConversationTheme(
                    "groceries",
                    "買い物に行こう",
                    "A little of everything",
                    "basket",
                    "Everyday",
                    "Shop at a local market. Practise quantities, prices and polite questions. Set the role-play in Japan. Use Japanese and speech levels appropriate to this relationship.",
                    requiredProficiencyLevel = 2
                ),
                "travel" to ConversationTheme(
                    "travel",
                    "次の目的地",
                    "Find your way",
                    "tram",
                    "Everyday",
                    "Plan an imagined trip. Practise directions, tickets and transport without claiming current schedules or fares. Set the role-play in Japan. Use Japanese and speech levels appropriate to this relationship.",
                    requiredProficiencyLevel = 1
                ),
                "cabin" to ConversationTheme(
                    "cabin",
                    "週末のお出かけ",
                    "A change of scene",
                    "mountain.2",
                    "Local life",
                    "Plan an imagined weekend outing. Let the learner choose a city, coast or countryside. Set the role-play in Japan. Use Japanese and speech levels appropriate to this relationship.",
                    requiredProficiencyLevel = 2
                ),
                "traditions" to ConversationTheme(
                    "traditions",
                    "日々の暮らし",
                    "Small customs, big stories",
                    "flag",
                    "Local life",
                    "Compare individual routines and local customs without assuming all people share one tradition. Set the role-play in Japan. Use Japanese and speech levels appropriate to this relationship.",
                    requiredProficiencyLevel = 2
                )
            )
        ),
        LanguageModule(
            id = "ko",
            nativeName = "Korean",
            endonym = "한국어",
            variantName = "South Korea",
            locale = "ko-KR",
            initialMessage = "안녕하세요!",
            greetingWord = "안녕하세요",
            pronunciationInstruction =
                "Use clear, natural Korean with broadly intelligible standard South Korean " +
                    "pronunciation. Use friendly polite 해요체 as the default; use formal 합니다체 " +
                    "for the appropriate service or work situation and 반말 only when the relationship " +
                    "permits it. Model final consonants, liaison, vowel contrasts and tense/aspirated " +
                    "consonants naturally. Accept valid regional accents and do not infer pronunciation " +
                    "errors from a transcript alone. Welcome mixed-language replies as support and bridge " +
                    "back to a useful Korean phrase.",
            spellingInstruction =
                "Use contemporary Hangul with natural Korean spacing and punctuation. Preserve exact " +
                    "learner quotations, including spacing and supplied script. Do not append " +
                    "romanization, Hanja or translations to ordinary spoken replies. Accept natural " +
                    "conversational contractions and context-appropriate omitted subjects.",
            messageIdentityInstruction =
                "Use Korean dictionary forms ending in 다 for verbs and descriptive verbs: 먹다 for " +
                    "먹어요 and 좋다 for 좋아요. Give nouns without particles, while retaining " +
                    "meaningful bound constructions and useful chunks. Keep distinct senses separate. " +
                    "Preserve the observed form, Hangul and exact quotation. Explain a word in the " +
                    "selected meaning language; do not replace Hangul with romanization in saved evidence.",
            proficiencyDescriptions = listOf(
                "Greetings, introductions, thanks and short polite requests such as 안녕하세요 and 주세요.",
                "Everyday questions, 은/는/이/가/을/를 particles, 해요 endings, location and native/Sino-Korean numbers in context.",
                "Connected everyday accounts; past and future expressions, common connective endings and invitations.",
                "Reasons and opinions, descriptive verbs, relative clauses and polite requests suited to the situation.",
                "Nuance, conditionals, reported speech, honorific forms and changes of speech level in context.",
                "Flexible extended discussion with precise natural Korean, appropriate register and idiomatic phrasing."
            ),
            insightPlaceholder = "Food, travel, music, everyday life in Korea…",
            offlineVocabularyMessage =
                "지금은 확인할 수 없어요. 괜찮다면 이 주제에 대해 일반적으로 이야기해요.",
            themeOverrides = mapOf(
                "coffee" to ConversationTheme(
                    "coffee",
                    "커피 한 잔 할까요?",
                    "Something warm, please",
                    "cup.and.saucer",
                    "Everyday",
                    "Meet at a neighbourhood café. Practise a polite drink order and a friendly exchange. Set the role-play in South Korea. Use Korean and speech levels appropriate to this relationship.",
                    requiredProficiencyLevel = 0
                ),
                "groceries" to ConversationTheme(
                    "groceries",
                    "장 보러 가요",
                    "A little of everything",
                    "basket",
                    "Everyday",
                    "Shop at a local market. Practise quantities, prices and polite questions. Set the role-play in South Korea. Use Korean and speech levels appropriate to this relationship.",
                    requiredProficiencyLevel = 2
                ),
                "travel" to ConversationTheme(
                    "travel",
                    "다음 목적지",
                    "Find your way",
                    "tram",
                    "Everyday",
                    "Plan an imagined trip. Practise directions, tickets and transport without claiming current schedules or fares. Set the role-play in South Korea. Use Korean and speech levels appropriate to this relationship.",
                    requiredProficiencyLevel = 1
                ),
                "cabin" to ConversationTheme(
                    "cabin",
                    "주말 나들이",
                    "A change of scene",
                    "mountain.2",
                    "Local life",
                    "Plan an imagined weekend outing. Let the learner choose a city, coast or countryside. Set the role-play in South Korea. Use Korean and speech levels appropriate to this relationship.",
                    requiredProficiencyLevel = 2
                ),
                "traditions" to ConversationTheme(
                    "traditions",
                    "일상의 이야기",
                    "Small customs, big stories",
                    "flag",
                    "Local life",
                    "Compare individual routines and local customs without assuming all people share one tradition. Set the role-play in South Korea. Use Korean and speech levels appropriate to this relationship.",
                    requiredProficiencyLevel = 2
                )
            )
        )
    )

    /**
     * Searches `all` from the start and returns the first module whose id is exactly equal to the
     * argument. The match is case-sensitive, so "NB" or "nb " finds nothing and returns null, as
     * does an empty string or any id not in the list. Because the ids are unique, the first match
     * is the only match. For example, `LanguageRegistry["sr"]` returns the ninth entry after
     * checking eight ids that do not match.
     */
    operator fun get(id: String): LanguageModule? = all.firstOrNull { it.id == id }
}
