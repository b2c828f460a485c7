package fetch;

/**
 * The language of the error texts that a meta names: its id, name, language code, direction
 * (1 for right to left) and the hash of its catalog.
 */
public class SpecMeta {
    private final String id;
    private final String name;
    private final String language;
    private final int direction;
    private final String hash;

    public SpecMeta() {
        // Empty strings everywhere and direction 0, so not right to left.
        this("", "", "", 0, "");
    }

    public SpecMeta(String id, String name, String language, int direction, String hash) {
        this.id = id;
        this.name = name;
        this.language = language;
        this.direction = direction;
        this.hash = hash;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLanguage() {
        return language;
    }

    public int getDirection() {
        return direction;
    }

    public String getHash() {
        return hash;
    }

    /** The catalog is fetched by language code, or by id where the meta gives no code. */
    public String getLanguageKey() {
        // A null or empty code falls back to the id; e.g. id "7" with no code fetches by "7".
        return language == null || language.isEmpty() ? id : language;
    }
}
