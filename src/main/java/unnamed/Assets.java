package unnamed;

/**
 * Choices kept for the whole run; firstChosen is the answer to the sound question.
 */
public final class Assets {

    /**
     * Stays false until something sets it.
     */
    public boolean firstChosen;
}
