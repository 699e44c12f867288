/*
 * Fixed display tables for the car library, read through parallel indices. A reciter id is mapped
 * by reciterIndex to one index shared by IDS, RECITERS and RECITERS_EN. Surah number n reads AR[n
 * - 1] and EN[n - 1]. Nothing else is computed, and callers must handle the -1 from reciterIndex
 * before indexing any reciter table.
 */
package app.torvelix.fawz.auto;

/**
 * The names the car library shows: the 114 surahs in Arabic and English, and the reciters by the
 * audio host's numeric ids. Which recitation each id is lives with the web page, so the reciters
 * carry plain numbered names.
 */
final class QuranCatalog {
    /**
     * Only static tables and one lookup, so no instances are made.
     */
    private QuranCatalog() {}

    /** Reciter ids as the audio paths use them (/quran/audio/&lt;id&gt;/...); 7 is the default. */
    static final int[] IDS = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
    /** Names parallel to IDS. */
    static final String[] RECITERS = {"القارئ ١", "القارئ ٢", "القارئ ٣", "القارئ ٤", "القارئ ٥",
            "القارئ ٦", "القارئ ٧", "القارئ ٨", "القارئ ٩", "القارئ ١٠"};
    /**
     * Same order as RECITERS, so one index from reciterIndex serves either language. Adding an id
     * means adding an entry at the same position in IDS, RECITERS and RECITERS_EN, or names
     * mismatch or go out of bounds.
     */
    static final String[] RECITERS_EN = {"Reciter 1", "Reciter 2", "Reciter 3", "Reciter 4",
            "Reciter 5", "Reciter 6", "Reciter 7", "Reciter 8", "Reciter 9", "Reciter 10"};

    /** Surah names, surah n at n - 1. */
    static final String[] AR = {
            "الفاتحة", "البقرة", "آل عمران", "النساء", "المائدة", "الأنعام", "الأعراف", "الأنفال",
            "التوبة", "يونس", "هود", "يوسف", "الرعد", "إبراهيم", "الحجر", "النحل", "الإسراء",
            "الكهف", "مريم", "طه", "الأنبياء", "الحج", "المؤمنون", "النور", "الفرقان", "الشعراء",
            "النمل", "القصص", "العنكبوت", "الروم", "لقمان", "السجدة", "الأحزاب", "سبأ", "فاطر",
            "يس", "الصافات", "ص", "الزمر", "غافر", "فصلت", "الشورى", "الزخرف", "الدخان",
            "الجاثية", "الأحقاف", "محمد", "الفتح", "الحجرات", "ق", "الذاريات", "الطور", "النجم",
            "القمر", "الرحمن", "الواقعة", "الحديد", "المجادلة", "الحشر", "الممتحنة", "الصف",
            "الجمعة", "المنافقون", "التغابن", "الطلاق", "التحريم", "الملك", "القلم", "الحاقة",
            "المعارج", "نوح", "الجن", "المزمل", "المدثر", "القيامة", "الإنسان", "المرسلات",
            "النبأ", "النازعات", "عبس", "التكوير", "الانفطار", "المطففين", "الانشقاق", "البروج",
            "الطارق", "الأعلى", "الغاشية", "الفجر", "البلد", "الشمس", "الليل", "الضحى", "الشرح",
            "التين", "العلق", "القدر", "البينة", "الزلزلة", "العاديات", "القارعة", "التكاثر",
            "العصر", "الهمزة", "الفيل", "قريش", "الماعون", "الكوثر", "الكافرون", "النصر", "المسد",
            "الإخلاص", "الفلق", "الناس"};
    /**
     * Same order and length as AR, 114 entries: surah 2 is AR[1] and EN[1], "Al-Baqarah".
     */
    static final String[] EN = {
            "Al-Fatihah", "Al-Baqarah", "Al-Imran", "An-Nisa", "Al-Ma'idah", "Al-An'am",
            "Al-A'raf", "Al-Anfal", "At-Tawbah", "Yunus", "Hud", "Yusuf", "Ar-Ra'd", "Ibrahim",
            "Al-Hijr", "An-Nahl", "Al-Isra", "Al-Kahf", "Maryam", "Taha", "Al-Anbiya", "Al-Hajj",
            "Al-Mu'minun", "An-Nur", "Al-Furqan", "Ash-Shu'ara", "An-Naml", "Al-Qasas",
            "Al-Ankabut", "Ar-Rum", "Luqman", "As-Sajdah", "Al-Ahzab", "Saba", "Fatir", "Ya-Sin",
            "As-Saffat", "Sad", "Az-Zumar", "Ghafir", "Fussilat", "Ash-Shura", "Az-Zukhruf",
            "Ad-Dukhan", "Al-Jathiyah", "Al-Ahqaf", "Muhammad", "Al-Fath", "Al-Hujurat", "Qaf",
            "Adh-Dhariyat", "At-Tur", "An-Najm", "Al-Qamar", "Ar-Rahman", "Al-Waqi'ah",
            "Al-Hadid", "Al-Mujadilah", "Al-Hashr", "Al-Mumtahanah", "As-Saff", "Al-Jumu'ah",
            "Al-Munafiqun", "At-Taghabun", "At-Talaq", "At-Tahrim", "Al-Mulk", "Al-Qalam",
            "Al-Haqqah", "Al-Ma'arij", "Nuh", "Al-Jinn", "Al-Muzzammil", "Al-Muddaththir",
            "Al-Qiyamah", "Al-Insan", "Al-Mursalat", "An-Naba", "An-Nazi'at", "Abasa",
            "At-Takwir", "Al-Infitar", "Al-Mutaffifin", "Al-Inshiqaq", "Al-Buruj", "At-Tariq",
            "Al-A'la", "Al-Ghashiyah", "Al-Fajr", "Al-Balad", "Ash-Shams", "Al-Layl", "Ad-Duha",
            "Ash-Sharh", "At-Tin", "Al-Alaq", "Al-Qadr", "Al-Bayyinah", "Az-Zalzalah",
            "Al-Adiyat", "Al-Qari'ah", "At-Takathur", "Al-Asr", "Al-Humazah", "Al-Fil", "Quraysh",
            "Al-Ma'un", "Al-Kawthar", "Al-Kafirun", "An-Nasr", "Al-Masad", "Al-Ikhlas",
            "Al-Falaq", "An-Nas"};

    /** The index of a reciter id in IDS, or -1 for an unknown id. */
    static int reciterIndex(int id) {
        // A linear scan that assumes no order in IDS and returns the first match. With the current
        // table, id 7 gives index 6.
        for (int i = 0; i < IDS.length; i++) if (IDS[i] == id) return i;
        // An id not in the table, such as 0 or 11, gives -1. Indexing RECITERS with that would
        // throw, so callers must test for it first.
        return -1;
    }
}
