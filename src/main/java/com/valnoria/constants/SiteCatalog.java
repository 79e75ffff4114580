/*
 * Holds static tables of site names and start URLs, picks between English and Arabic name lists by
 * Toaster.isArabic(), and tests whether a search query is one of a fixed set of adult keywords.
 * siteNames, arabicSiteNames, arabicSiteUrls and siteNameResIds each have 37 entries in the same
 * order. One index therefore picks a site's name in either language, its URL and its string
 * resource. adultSiteNames and adultSiteUrls pair the same way, with 5 entries each.
 */
package com.valnoria.constants;

import cc.sailortech.browser.R;
import com.valnoria.util.Toaster;

import java.util.HashSet;
import java.util.Set;

public class SiteCatalog {

    /**
     * These 49 URLs are in an order of their own, so index i here is not the site at index i of
     * siteNames; for example, index 5 is kooora here and Yalla-Shoot there.
     */
    public static final String[] siteUrls = {
            "https://www.google.com/",
            "https://m.youtube.com/",
            "https://m.facebook.com/",
            "https://mobile.twitter.com/",
            "https://www.instagram.com/",
            "http://m.kooora.com/",
            "http://m.yallakora.com/",
            "https://m.wikipedia.org/",
            "https://maktoob.yahoo.com/",
            "http://m.youm7.com/",
            "http://www.yalla-shoot.com/mobile/",
            "https://translate.google.com/",
            "http://m.soundcloud.com/",
            "http://olx.com.eg/",
            "https://uae.souq.com/",
            "http://m.imdb.com/",
            "http://www.streaming-unlimited.com/",
            "http://myegy.tv/",
            "http://linkedin.com/",
            "http://www.bbc.com/arabic",
            "https://arabic.cnn.com/",
            "http://www.masrawy.com/",
            "https://www.alarabiya.net/mob/",
            "http://m.sm3na.com/",
            "http://cima4u.tv/",
            "http://m.movizland.com/",
            "https://shahid.mbc.net/ar/",
            "https://www.traidnt.net/vb/",
            "http://www.filgoal.com/",
            "https://arabic.rt.com",
            "http://www.aljazeera.net/",
            "https://m.hespress.com/",
            "http://www.akhbarak.net/",
            "http://www.almasryalyoum.com",
            "http://ahram.org.eg/",
            "http://www.dardarkom.com/",
            "https://m.almesryoon.com/",
            "http://misr5.com/",
            "https://www.nmisr.com/",
            "http://m.arabi21.com/",
            "http://m.masralarabia.com/",
            "https://m.alwafd.org/",
            "https://gmail.com/",
            "https://www.tech-wd.com/wd/",
            "http://www.christian-dogma.com/",
            "http://hawaaworld.com/",
            "https://m.aawsat.com/",
            "https://www.elmstba.com/",
            "http://m.akhbarelyom.com/"
    };

    /**
     * These are 37 English names. Index 28 (Weather) and index 29 (ExchangeRate) pair with Google
     * search URLs in arabicSiteUrls rather than with site home pages.
     */
    public static final String[] siteNames = {
            "Google",
            "Youtube",
            "Facebook",
            "Twitter",
            "Instagram",
            "Yalla-Shoot",
            "YallaKora",
            "Kooora",
            "Youm7",
            "Masrawy",
            "Filgoal",
            "Yahoo",
            "BBC",
            "CNN",
            "Alarabiya",
            "Aljazeera",
            "Akhbarak",
            "Almasryal",
            "Nmisr",
            "Arabi21",
            "Tech-wd",
            "AAwsat",
            "Misr5",
            "Alwafd",
            "Elmstba",
            "Hespress",
            "RT Arabic",
            "Translate",
            "Weather",
            "ExchangeRate",
            "Sm3na",
            "SoundCloud",
            "Dardarkom",
            "Cima4u",
            "Movizland",
            "Olx",
            "Souq"
    };

    /**
     * Lists the same 37 sites in the same order as siteNames, so getSiteNames can swap one list
     * for the other without changing indexes. Olx keeps its Latin name.
     */
    public static final String[] arabicSiteNames = {"قوقل",
            "يوتيوب",
            "فيسبوك",
            "تويتر",
            "انستاجرام ",
            "يلا شوت",
            "يلا كورة",
            "كووورة",
            "اليوم السابع",
            "مصراوي",
            "في الجول",
            "ياهوو",
            "عربي BBC",
            "بالعربية CNN",
            "العربية",
            "الجزيرة",
            "أخبارك",
            "المصري اليوم",
            "نجوم مصر",
            "العربي ٢١",
            "عالم التقنية",
            "الشرق الاوسط",
            "مصر فايف",
            "الوفد",
            "المصطبة",
            "هسبرس",
            "ار تي بالعربي",
            "ترجمة قوقل",
            "الطقس ",
            "تحويل العملة",
            "سمعنا",
            "ساوندكلاود",
            "دار دار كوم",
            "سينما فور يو",
            "موفيز لاند", "Olx", "سوق"};

    /**
     * These URLs follow siteNames order and serve both name lists. For example, index 5 is the
     * Yalla-Shoot page and index 29 is a Google search for egp usd.
     */
    public static final String[] arabicSiteUrls = {
            "https://www.google.com/",
            "https://m.youtube.com/",
            "https://m.facebook.com/",
            "https://mobile.twitter.com/",
            "https://www.instagram.com/",
            "http://www.yalla-shoot.com/mobile/",
            "http://m.yallakora.com/",
            "http://m.kooora.com/",
            "http://m.youm7.com/",
            "http://www.masrawy.com/",
            "http://www.filgoal.com/",
            "https://maktoob.yahoo.com/",
            "http://www.bbc.com/arabic",
            "https://arabic.cnn.com/",
            "https://www.alarabiya.net/mob/",
            "http://www.aljazeera.net/",
            "http://www.akhbarak.net/",
            "http://www.almasryalyoum.com",
            "https://www.nmisr.com/",
            "http://m.arabi21.com/",
            "https://www.tech-wd.com/wd/",
            "https://m.aawsat.com/",
            "http://misr5.com/",
            "https://m.alwafd.org/",
            "https://www.elmstba.com/",
            "https://m.hespress.com/",
            "https://arabic.rt.com",
            "https://translate.google.com/",
            "https://www.google.com/search?newwindow=1&q=weather",
            "https://www.google.com/search?newwindow=1&q=egp+usd",
            "http://m.sm3na.com/",
            "http://m.soundcloud.com/",
            "http://www.dardarkom.com/",
            "http://cima4u.tv/",
            "http://m.movizland.com/", "http://olx.com.eg/", "https://uae.souq.com/"
    };

    /**
     * Holds one string resource id per entry of the 37-entry arrays, and several sites share the
     * same id.
     */
    public static final int[] siteNameResIds = {
            R.string.gm,
            R.string.gn,
            R.string.gk,
            R.string.gk,
            R.string.gk,
            R.string.gl,
            R.string.gl,
            R.string.gl,
            R.string.gg,
            R.string.gg,
            R.string.gl,
            R.string.gg,
            R.string.gg,
            R.string.gg,
            R.string.gg,
            R.string.gg,
            R.string.gg,
            R.string.gg,
            R.string.gg,
            R.string.gg,
            R.string.gg,
            R.string.gg,
            R.string.gg,
            R.string.gg,
            R.string.gg,
            R.string.gg,
            R.string.gg,
            R.string.gm,
            R.string.gm,
            R.string.gm,
            R.string.gf,
            R.string.gf,
            R.string.ge,
            R.string.ge,
            R.string.ge,
            R.string.gj,
            R.string.gj
    };

    /**
     * Pairs by index with adultSiteUrls.
     */
    public static final String[] adultSiteNames = {
            "ArabySexy",
            "XNXX",
            "XVideos",
            "XHamster",
            "PornHub"
    };
    public static final String[] adultSiteUrls = {
            "https://arabysexy.com",
            "http://www.xnxx.com/",
            "http://www.xvideos.com/",
            "http://m.xhamster.com/",
            "http://www.pornhub.com/"
    };

    // True only when the trimmed query exactly matches one of the keywords
    public static boolean isAdultQuery(String query) {
        // Starts false, so a null query returns false.
        boolean isAdult = false;
        if (query != null) {
            query = query.trim();
            // The keyword set is rebuilt on every call.
            Set<String> keywords = new HashSet<>();
            keywords.add("sexy");
            keywords.add("مُثير");
            keywords.add("جَذّاب");
            keywords.add("xn");
            keywords.add("xnx");
            keywords.add("xnxx");
            keywords.add("xxoo");
            keywords.add("sex");
            keywords.add("جِنْس");
            keywords.add("porn");
            keywords.add("إباحِيّة");
            keywords.add("xvideo");
            keywords.add("xxarxx");
            // Matching is exact and case-sensitive: "  porn " trims to porn and returns true,
            // while "Porn" or "porn video" return false. The Arabic keywords must match their
            // diacritics too. The length check rejects one-character queries, though every keyword
            // is already longer than that.
            isAdult = (query.length() > 1 && keywords.contains(query));
        }
        return isAdult;
    }

    public static String[] getSiteNames() {
        // Both lists hold 37 entries in one order, so the index a caller picks still matches
        // arabicSiteUrls and siteNameResIds whichever list is returned.
        return Toaster.isArabic() ? SiteCatalog.arabicSiteNames : SiteCatalog.siteNames;
    }
}
