package renbedor.LiJson;

/**
 * Checked exception thrown by {@link LiJSONObject} and {@link LiJSONArray}.
 */
public class LiJSONException extends Exception {

    public LiJSONException(String message) {
        super(message);
    }
}
