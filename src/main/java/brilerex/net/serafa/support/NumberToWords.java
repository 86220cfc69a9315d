/*
 * Spells a long in Arabic words. convert takes billions, millions and thousands in turn, picks
 * each group's noun form from scales by its count, and spells the count itself by recursion.
 * Whatever is left below 1000 goes to belowThousand, and join links the non-empty parts.
 */
package brilerex.net.serafa.support;

public class NumberToWords {
    private static final String[] ones = {"", "واحد", "اثنان", "ثلاثة", "أربعة", "خمسة", "ستة", "سبعة", "ثمانية", "تسعة",
            "عشرة", "أحد عشر", "اثنا عشر", "ثلاثة عشر", "أربعة عشر", "خمسة عشر", "ستة عشر", "سبعة عشر", "ثمانية عشر", "تسعة عشر"};
    private static final String[] tens = {"", "", "عشرون", "ثلاثون", "أربعون", "خمسون", "ستون", "سبعون", "ثمانون", "تسعون"};
    private static final String[] hundreds = {"", "مائة", "مائتان", "ثلاثمائة", "أربعمائة", "خمسمائة", "ستمائة", "سبعمائة", "ثمانمائة", "تسعمائة"};
    // {one, two, three to ten, eleven and more} for thousands, millions, billions
    private static final String[][] scales = {
            {"ألف", "ألفان", "آلاف", "ألف"},
            {"مليون", "مليونان", "ملايين", "مليون"},
            {"مليار", "ملياران", "مليارات", "مليار"}};

    public static String convert(long number) {
        if (number == 0) return "صفر";
        // A negative number is spelled as its magnitude after a prefix word.
        if (number < 0) return "سالب " + convert(-number);
        String words = "";
        long rest = number;
        long[] units = {1000000000L, 1000000L, 1000L};
        for (int i = 0; i < units.length; i++) {
            long count = rest / units[i];
            rest = rest % units[i];
            if (count == 0) continue;
            // units runs largest first, so scales rows are read in reverse: billions use row 2 and
            // thousands use row 0.
            String[] scale = scales[units.length - 1 - i];
            String part;
            if (count == 1) part = scale[0];
            else if (count == 2) part = scale[1];
            else if (count % 100 >= 3 && count % 100 <= 10) part = convert(count) + " " + scale[2];
            else part = convert(count).replaceAll("مائتان$", "مائتا") + " " + scale[3];
            words = join(words, part);
        }
        return join(words, belowThousand((int) rest));
    }

    private static String belowThousand(int n) {
        String words = hundreds[n / 100];
        int rest = n % 100;
        if (rest < 20) return join(words, ones[rest]);
        // For 45, the word for 5 comes first, then " و", then the word for 40.
        String tensWords = rest % 10 == 0 ? tens[rest / 10] : ones[rest % 10] + " و" + tens[rest / 10];
        return join(words, tensWords);
    }

    private static String join(String words, String part) {
        // Empty parts such as ones[0] for 500 are dropped, so no stray " و" is added.
        if (part.isEmpty()) return words;
        return words.isEmpty() ? part : words + " و" + part;
    }
}
