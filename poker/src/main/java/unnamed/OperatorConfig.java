package unnamed;

/**
 * The operator's "more games" menu label for each language (EN, ES, FR, IT, DE). Written from its
 * caller (GameController): an empty label means the JAD's Operator-Menu property is used.
 */
public final class OperatorConfig {
    public static final String[] menuNames = {"", "", "", "", ""};
}
