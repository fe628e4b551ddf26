// Stands in for the app's own API server (which cannot be had here): the tables it starts with.
package geegserver;

/**
 * The chooser tables (work times, languages, countries), the shared logos and the pictures the
 * server hands out before anybody uploaded anything.
 */
class Seed {

    /** id, name */
    static final String[][] WORKTIMES = {
            {"1", "Full time"}, {"2", "Part time"}, {"3", "Shift work"}, {"4", "Weekends"},
            {"5", "Flexible hours"}, {"6", "Internship"}, {"7", "Temporary"},
    };

    /** id, language_code, language_name; the first is the main language. */
    static final String[][] LANGUAGES = {
            {"1", "en", "English"}, {"2", "hu", "Magyar"}, {"3", "de", "Deutsch"}, {"4", "fr", "Français"},
            {"5", "es", "Español"}, {"6", "sk", "Slovenčina"}, {"7", "sl", "Slovenščina"},
    };

    /** id (ISO code), name */
    static final String[][] COUNTRIES = {
            {"AT", "Austria"}, {"BE", "Belgium"}, {"BG", "Bulgaria"}, {"CA", "Canada"}, {"HR", "Croatia"},
            {"CZ", "Czech Republic"}, {"DK", "Denmark"}, {"FI", "Finland"}, {"FR", "France"}, {"DE", "Germany"},
            {"GR", "Greece"}, {"HU", "Hungary"}, {"IE", "Ireland"}, {"IT", "Italy"}, {"NL", "Netherlands"},
            {"NO", "Norway"}, {"PL", "Poland"}, {"PT", "Portugal"}, {"RO", "Romania"}, {"RS", "Serbia"},
            {"SK", "Slovakia"}, {"SI", "Slovenia"}, {"ES", "Spain"}, {"SE", "Sweden"}, {"CH", "Switzerland"},
            {"UA", "Ukraine"}, {"GB", "United Kingdom"}, {"US", "United States"},
    };

    /** Colours of the shared logos (300x300, as the app uploads its own). */
    static final int[] LOGO_COLOURS = {0x1E88E5, 0x43A047, 0xFB8C00, 0x8E24AA, 0xE53935, 0x00897B};

    static String find(String[][] table, String id) {
        for (String[] row : table) {
            if (row[0].equals(id)) return row[1];
        }
        return null;
    }

    static void load(ApiServer server) {
        Store store = server.store;
        for (int colour : LOGO_COLOURS) {
            Store.Logo logo = new Store.Logo();
            logo.id = String.valueOf(store.nextId());
            logo.url = server.storeFile(ApiServer.png(300, 300, colour), "image/png", ".png");
            logo.created = store.now();
            store.logos.put(logo.id, logo);
        }
        store.noLogoUrl = server.storeFile(ApiServer.png(300, 300, 0xBDBDBD), "image/png", ".png");
        store.commercialUrl = server.storeFile(ApiServer.png(640, 360, 0xFDD835), "image/png", ".png");
    }
}
